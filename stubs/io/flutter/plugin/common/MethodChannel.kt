// Stand-in for Flutter's platform channels (not served here); BinaryMessenger.send plays the Dart side.
package io.flutter.plugin.common

class MethodCall(val method: String, private val arguments: Map<String, Any?>? = null) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String) = arguments?.get(key) as T?
}

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /**
     * This stub runs the handler at once with the call object, unlike Flutter, which exchanges
     * encoded bytes.
     */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) =
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}
