/*
 * Stand-in for Flutter's messenger: an in-process router between the Dart side's stand-in and the
 * Android channels, with no codec. The Dart side calls a channel's handler with call() and listens
 * for what the Android side invokes through dartListeners.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val dartListeners = HashMap<String, (MethodCall) -> Unit>()

    /** What the Dart side gets back from one call; a pending one has done false until answered. */
    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var errorCode: String? = null
        var notImplemented = false

        override fun success(result: Any?) { done = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { done = true; this.errorCode = errorCode }
        override fun notImplemented() { done = true; notImplemented = true }

        override fun toString() = if (!done) "pending" else if (errorCode != null) "error $errorCode" else if (notImplemented) "not implemented" else "$value"
    }

    /** Calls [method] on [channel] as the Dart side would; no handler there answers not implemented. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), reply) ?: reply.notImplemented()
        return reply
    }
}
