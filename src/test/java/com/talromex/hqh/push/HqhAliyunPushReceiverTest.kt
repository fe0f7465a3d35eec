package com.talromex.hqh.push

import android.content.Intent
import android.os.Looper
import com.alibaba.sdk.android.push.MessageReceiver
import com.aliyun.ams.push.AliyunPushPlugin
import com.talromex.hqh.NATIVE
import com.talromex.hqh.RunningApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Job 4: the push SDK's callbacks reach Flutter through the push plugin's channel. */
@RunWith(RobolectricTestRunner::class)
class HqhAliyunPushReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun broadcast(action: String, vararg extras: Pair<String, String>) {
        val intent = Intent(action).setPackage(app.packageName)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        app.sendBroadcast(intent)
    }

    @Test
    fun everyCallbackReachesFlutterAndClicksAreStored() {
        val running = RunningApp()
        val push = arrayOf("title" to "进球", "summary" to "1:0", "extraMap" to """{"hqh":"m1"}""")
        broadcast(MessageReceiver.ACTION_NOTIFICATION, *push)
        broadcast(MessageReceiver.ACTION_NOTIFICATION_IN_APP, *push, "openUrl" to "https://example.com")
        broadcast(MessageReceiver.ACTION_MESSAGE, "title" to "t", "content" to "c", "messageId" to "m", "appId" to "a")
        broadcast(MessageReceiver.ACTION_NOTIFICATION_CLICKED_WITH_NO_ACTION, "title" to "first", "extraMap" to "{}")
        broadcast(MessageReceiver.ACTION_NOTIFICATION_OPENED, *push)
        broadcast(MessageReceiver.ACTION_NOTIFICATION_REMOVED, "messageId" to "m9")
        running.idle()

        val calls = running.flutter.sent.filter { it.channel == "aliyun_push" }.associate { it.method to it.arguments }
        val map = mapOf("hqh" to "m1")
        assertEquals(mapOf("title" to "进球", "summary" to "1:0", "extraMap" to map), calls["onNotification"])
        assertEquals(
            mapOf("title" to "进球", "summary" to "1:0", "extraMap" to map, "openType" to 0, "openActivity" to "", "openUrl" to "https://example.com"),
            calls["onNotificationReceivedInApp"]
        )
        assertEquals(mapOf("title" to "t", "content" to "c", "msgId" to "m", "appId" to "a", "traceInfo" to ""), calls["onMessage"])
        assertEquals(mapOf("title" to "first", "summary" to "", "extraMap" to "{}"), calls["onNotificationClickedWithNoAction"])
        assertEquals(mapOf("title" to "进球", "summary" to "1:0", "extraMap" to """{"hqh":"m1"}"""), calls["onNotificationOpened"])
        assertEquals(mapOf("msgId" to "m9"), calls["onNotificationRemoved"])

        // The last click is the stored cold-start payload.
        val stored = running.flutter.callFromFlutter(NATIVE, "readAndClear") as Map<*, *>
        assertEquals(listOf("进球", """{"hqh":"m1"}""", "onNotificationOpened"), listOf(stored["title"], stored["extraMap"], stored["source"]))
        running.close()
    }

    @Test
    fun callbackWithoutPluginIsLoggedAndDoesNotThrow() {
        AliyunPushPlugin.sInstance = null
        broadcast(MessageReceiver.ACTION_NOTIFICATION_REMOVED, "messageId" to "m9")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowLog.getLogsForTag("PushColdStart").any { it.msg.startsWith("Flutter channel unavailable for onNotificationRemoved") })
    }
}
