package com.talromex.hqh

import com.aliyun.ams.push.AliyunPushPlugin
import com.talromex.hqh.overlay.OverlayBridge
import com.talromex.hqh.push.NativePushLogBridge
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the app's start configures the engine. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val running = RunningApp()

    @After
    fun tearDown() = running.close()

    @Test
    fun startJoinsTheNativePartsToTheEngine() {
        assertEquals(setOf("aliyun_push", AUDIO, NATIVE), running.flutter.channels)

        OverlayBridge.emitEvent("open")
        NativePushLogBridge.log("start", "hello")
        AliyunPushPlugin.sInstance.callFlutterMethod("onMessage", null)
        val sent = running.flutter.sent.takeLast(3).map { it.channel to it.method }
        assertEquals(listOf(NATIVE to "onOverlayAction", NATIVE to "pushLog", "aliyun_push" to "onMessage"), sent)
    }

    @Test
    fun unknownNativeMethodIsNotImplemented() {
        assertSame(BinaryMessenger.NOT_IMPLEMENTED, running.flutter.callFromFlutter(NATIVE, "missing"))
    }
}
