/* Stand-in for Flutter's MethodChannel: a named channel on the in-process messenger. */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    /** Hands a call from the Android side to whatever the Dart side listens with on this channel. */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.dartListeners[name]?.invoke(MethodCall(method, arguments))
    }
}
