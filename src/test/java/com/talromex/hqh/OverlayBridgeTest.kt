package com.talromex.hqh

import com.talromex.hqh.overlay.OverlayBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 8: overlay events reach Flutter on the main thread. */
@RunWith(RobolectricTestRunner::class)
class OverlayBridgeTest {
    private val running = RunningApp()

    private fun emitFromBackground(action: String) {
        Thread { OverlayBridge.emitEvent(action, mapOf("id" to 7)) }.apply { start() }.join()
    }

    @Test
    fun backgroundEventReachesFlutterOnceTheMainLooperRuns() {
        emitFromBackground("close")
        assertTrue(running.methods(NATIVE).none { it == "onOverlayAction" })
        running.idle()
        val event = running.flutter.sent.single { it.method == "onOverlayAction" }
        assertEquals(mapOf("action" to "close", "id" to 7), event.arguments)
        running.close()
    }

    @Test
    fun nothingIsSentWithoutARegisteredChannel() {
        running.close()
        val before = running.flutter.sent.size
        emitFromBackground("close")
        OverlayBridge.emitEvent("open")
        running.idle()
        assertEquals(before, running.flutter.sent.size)
    }
}
