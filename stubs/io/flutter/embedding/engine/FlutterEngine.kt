/*
 * Stand-in for Flutter's engine: one in-process messenger for the Dart side, and the plugin
 * registry that attaches plugins to it and to the hosting activity.
 */
package io.flutter.embedding.engine

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    class DartExecutor(val binaryMessenger: BinaryMessenger)

    val dartExecutor = DartExecutor(BinaryMessenger())
    val plugins = Plugins()

    inner class Plugins {
        private val added = ArrayList<FlutterPlugin>()
        private val pluginBinding = FlutterPlugin.FlutterPluginBinding(dartExecutor.binaryMessenger)
        private var activityBinding: ActivityPluginBinding? = null

        fun add(plugin: FlutterPlugin) {
            added.add(plugin)
            plugin.onAttachedToEngine(pluginBinding)
            activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }

        internal fun attachToActivity(binding: ActivityPluginBinding) {
            activityBinding = binding
            added.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(binding) }
        }

        internal fun removeAll() {
            if (activityBinding != null) added.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
            activityBinding = null
            added.forEach { it.onDetachedFromEngine(pluginBinding) }
            added.clear()
        }
    }

    fun destroy() = plugins.removeAll()
}
