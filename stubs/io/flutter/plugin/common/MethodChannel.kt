// Stand-in for the Flutter embedding's MethodChannel (the host program, not served here): calls go
// to, and handlers are reached from, the Flutter side that BinaryMessenger plays.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    init {
        messenger.channels.add(name)
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sent.add(BinaryMessenger.SentCall(name, method, arguments))
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }
}
