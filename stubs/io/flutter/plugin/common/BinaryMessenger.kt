// Stand-in for the Flutter embedding's BinaryMessenger (the host program, not served here). It plays
// the Flutter side of every channel made on it: it records each call sent to Flutter, in order, and
// lets the Flutter side call a channel's handler by name.
package io.flutter.plugin.common

class BinaryMessenger {
    data class SentCall(val channel: String, val method: String, val arguments: Any?)

    /** Names of the channels made on this messenger, in the order they were made. */
    val channels = linkedSetOf<String>()

    /** Every call sent to Flutter, in order. */
    val sent = mutableListOf<SentCall>()

    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Flutter calls [method] on [channel]: returns the handler's answer, or [NOT_IMPLEMENTED]. */
    fun callFromFlutter(channel: String, method: String, arguments: Any? = null): Any? {
        var answer: Any? = NOT_IMPLEMENTED
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer = result
            }

            override fun notImplemented() {
                answer = NOT_IMPLEMENTED
            }
        })
        return answer
    }

    companion object {
        val NOT_IMPLEMENTED = Any()
    }
}
