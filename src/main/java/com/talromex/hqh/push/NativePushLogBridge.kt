/*
 * Forwards native push log entries to a Flutter method channel, queuing them while no channel is
 * attached and replaying the queue once one is. Every public method is synchronized on the object,
 * so calls from any thread share one ordered queue.
 */
package com.talromex.hqh.push

import io.flutter.plugin.common.MethodChannel

object NativePushLogBridge {
    private const val METHOD_PUSH_LOG = "pushLog"
    private var channel: MethodChannel? = null
    /**
     * Entries wait here until they are sent over the channel or drained by consumePendingLogs.
     */
    private val pendingLogs = mutableListOf<HashMap<String, Any?>>()

    @Synchronized
    fun attachChannel(methodChannel: MethodChannel) {
        channel = methodChannel
        flushPendingLogs()
    }

    @Synchronized
    fun detachChannel() {
        channel = null
    }

    @Synchronized
    fun log(source: String, message: String, fields: Map<String, Any?>? = null) {
        val payload = hashMapOf<String, Any?>(
            "stage" to source,
            "message" to message,
            "data" to fields,
            "timestamp" to System.currentTimeMillis(),
        )

        // Queued first, so the new entry is sent only after all older entries.
        pendingLogs.add(payload)
        flushPendingLogs()
    }

    @Synchronized
    fun consumePendingLogs(): List<HashMap<String, Any?>> {
        val snapshot = pendingLogs.toList()
        pendingLogs.clear()
        return snapshot
    }

    @Synchronized
    private fun flushPendingLogs() {
        val currentChannel = channel ?: return
        if (pendingLogs.isEmpty()) {
            return
        }

        // Delivery stops at the first throw, leaving that entry and later ones queued in order for
        // the next attempt.
        val iterator = pendingLogs.iterator()
        while (iterator.hasNext()) {
            val payload = iterator.next()
            try {
                currentChannel.invokeMethod(METHOD_PUSH_LOG, payload)
                iterator.remove()
            } catch (_: Throwable) {
                break
            }
        }
    }
}
