/* Stand-in for Flutter's ActivityPluginBinding: the hosting activity and its result listeners. */
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    internal val listeners = ArrayList<PluginRegistry.ActivityResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) { listeners.add(listener) }

    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) { listeners.remove(listener) }
}
