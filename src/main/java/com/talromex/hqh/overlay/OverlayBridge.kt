package com.talromex.hqh.overlay

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

/**
 * 将原生逻辑的回调事件转发至当前注册的 Flutter 通道上。
 */
object OverlayBridge {
    /**
     * Volatile so a channel set or cleared on one thread is seen by emitEvent on any other thread.
     */
    @Volatile
    private var methodChannel: MethodChannel? = null
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Only one channel is held; registering again replaces the previous one.
     */
    fun registerChannel(channel: MethodChannel) {
        methodChannel = channel
    }

    fun unregisterChannel() {
        methodChannel = null
    }

    fun emitEvent(action: String, payload: Map<String, Any?> = emptyMap()) {
        // Read once into a local so a concurrent unregister cannot null it mid-call; events are
        // dropped while no channel is registered.
        val channel = methodChannel ?: return
        // "action" is written before putAll, so a payload with its own "action" key overrides it.
        val eventMap = HashMap<String, Any?>(payload.size + 1).apply {
            put("action", action)
            putAll(payload)
        }
        // Off the main thread the call is posted to the main looper, using the channel captured at
        // emit time.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            channel.invokeMethod("onOverlayAction", eventMap)
        } else {
            mainHandler.post {
                channel.invokeMethod("onOverlayAction", eventMap)
            }
        }
    }
}
