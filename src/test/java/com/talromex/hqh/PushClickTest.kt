package com.talromex.hqh

import android.app.Activity
import android.content.Intent
import com.alibaba.sdk.android.push.AndroidPopupActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 5: a vendor notification click goes through PushPopupActivity and HqhPushManagerActivity to MainActivity. */
@RunWith(RobolectricTestRunner::class)
class PushClickTest {
    private val running = RunningApp()

    @After
    fun tearDown() = running.close()

    private fun <T : Activity> open(activity: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(activity, intent).setup().get()

    @Test
    fun clickIsForwardedStoredAndNormalized() {
        val ext = """{"path":"/match/9"}"""
        val push = JSONObject().put("title", "开赛").put("summary", "A vs B")
            .put("ext", JSONObject().put("AndroidExtParameters", ext))
        val popup = open(PushPopupActivity::class.java, Intent().putExtra(AndroidPopupActivity.EXTRA_PUSH, push.toString()))
        val toManager = shadowOf(popup).nextStartedActivity
        assertTrue(popup.isFinishing)
        assertEquals(HqhPushManagerActivity::class.java.name, toManager.component?.className)
        assertEquals("开赛", toManager.getStringExtra("title"))
        assertEquals("A vs B", toManager.getStringExtra("summary"))
        assertEquals(mapOf("AndroidExtParameters" to ext), JSONObject(toManager.getStringExtra("extraMap")!!).toMap())
        assertEquals(ext, toManager.getStringExtra("AndroidExtParameters"))

        val manager = open(HqhPushManagerActivity::class.java, toManager)
        val toMain = shadowOf(manager).nextStartedActivity
        assertTrue(manager.isFinishing)
        assertEquals(MainActivity::class.java.name, toMain.component?.className)
        val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        assertEquals(flags, toMain.flags and flags)
        assertEquals("开赛", toMain.getStringExtra("title"))
        assertEquals(toManager.getStringExtra("extraMap"), toMain.getStringExtra("extraMap"))

        val stored = running.flutter.callFromFlutter(NATIVE, "readAndClear") as Map<*, *>
        assertEquals(listOf("开赛", "A vs B"), listOf(stored["title"], stored["summary"]))
    }

    @Test
    fun nonPushAndUnparsableIntentsAreLoggedAndClosed() {
        val notPush = open(PushPopupActivity::class.java, Intent())
        val broken = open(PushPopupActivity::class.java, Intent().putExtra(AndroidPopupActivity.EXTRA_PUSH, "{broken"))
        assertTrue(notPush.isFinishing && broken.isFinishing)
        val stages = running.flutter.sent.filter { it.method == "pushLog" }.map { (it.arguments as Map<*, *>)["stage"] }
        assertEquals(listOf("PushPopupActivity.onNotPushData", "PushPopupActivity.onParseFailed"), stages.takeLast(2))
    }

    private fun JSONObject.toMap() = keys().asSequence().associateWith { getString(it) }
}
