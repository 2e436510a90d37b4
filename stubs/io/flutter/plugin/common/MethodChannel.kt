// Stand-in for Flutter's method channels, which no reachable registry serves. Values pass as the
// Dart codec delivers them (Int, String, Boolean, ByteArray, List, Map); send is the Dart side's
// way in.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Calls [method] on [channel] as the Dart side does; the reply goes to [result]. */
    fun send(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    /** A value of the argument map; a call whose arguments are no map has none to read. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    /**
     * Requires a handler here, whereas Flutter also accepts null, which removes the channel's
     * handler.
     */
    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}
