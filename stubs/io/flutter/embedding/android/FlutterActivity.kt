/*
 * Stand-in for Flutter's FlutterActivity (the engine is a host program no registry serves): it makes
 * a FlutterEngine in onCreate, lets the subclass configure it, attaches the engine's plugins to
 * itself, forwards activity results to their listeners, and detaches everything in onDestroy.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

open class FlutterActivity : Activity() {
    /** The engine this activity hosts; the Dart side's stand-in reaches its messenger through it. */
    var flutterEngine: FlutterEngine? = null
        private set
    private var binding: ActivityPluginBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
        binding = ActivityPluginBinding(this).also { engine.plugins.attachToActivity(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        binding?.listeners?.toList()?.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun onDestroy() {
        flutterEngine?.destroy()
        flutterEngine = null
        binding = null
        super.onDestroy()
    }
}
