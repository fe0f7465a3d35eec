package com.talromex.hqh.push

import com.talromex.hqh.NATIVE
import com.talromex.hqh.RunningApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7: native push logs reach Flutter in order, or wait for it to pull them. */
@RunWith(RobolectricTestRunner::class)
class NativePushLogBridgeTest {
    private fun stages(logs: Any?) = (logs as List<*>).map { (it as Map<*, *>)["stage"] }

    @Test
    fun logsWaitForTheChannelThenArriveInOrder() {
        NativePushLogBridge.consumePendingLogs()
        NativePushLogBridge.log("first", "a")
        NativePushLogBridge.log("second", "b", mapOf("k" to 1))
        val running = RunningApp()
        val pushLogs = running.flutter.sent.filter { it.channel == NATIVE && it.method == "pushLog" }
        assertEquals(listOf("first", "second"), stages(pushLogs.map { it.arguments }))
        assertEquals(mapOf("k" to 1), (pushLogs[1].arguments as Map<*, *>)["data"])
        running.close()
    }

    @Test
    fun flutterPullsTheLogsStillWaiting() {
        val running = RunningApp()
        running.close()
        NativePushLogBridge.log("waiting", "c")
        assertEquals(listOf("waiting"), stages(running.flutter.callFromFlutter(NATIVE, "consumePendingLogs")).takeLast(1))
        assertEquals(emptyList<Any>(), running.flutter.callFromFlutter(NATIVE, "consumePendingLogs"))
    }
}
