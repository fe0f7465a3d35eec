package com.talromex.hqh.push

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alibaba.sdk.android.push.MessageReceiver
import com.talromex.hqh.NATIVE
import com.talromex.hqh.RunningApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 6: the cold-start payload, and the rules of persistFromIntent. */
@RunWith(RobolectricTestRunner::class)
class HqhPushPayloadStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun persist(vararg extras: Pair<String, Any>): Map<String, Any?>? {
        val intent = Intent()
        extras.forEach { (key, value) ->
            when (value) {
                is Bundle -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value.toString())
            }
        }
        return HqhPushPayloadStore.persistFromIntent(app, intent, "test")
    }

    private fun extraMapOf(vararg extras: Pair<String, Any>) = persist(*extras)!!["extraMap"]

    @Test
    fun flutterReadsTheClickPayloadOnce() {
        val running = RunningApp()
        app.sendBroadcast(
            Intent(MessageReceiver.ACTION_NOTIFICATION_OPENED).setPackage(app.packageName)
                .putExtra("title", "开赛").putExtra("summary", "A vs B").putExtra("extraMap", """{"hqh":"m1"}""")
        )
        running.idle()
        val payload = running.flutter.callFromFlutter(NATIVE, "readAndClear") as Map<*, *>
        assertEquals(listOf("开赛", "A vs B", """{"hqh":"m1"}"""), listOf(payload["title"], payload["summary"], payload["extraMap"]))
        assertNull(running.flutter.callFromFlutter(NATIVE, "readAndClear"))
        running.close()
    }

    @Test
    fun titleAndSummaryFallBackToDescriptionAndContent() {
        val payload = persist("description" to "描述", "content" to "内容")!!
        assertEquals("描述", payload["title"])
        assertEquals("内容", payload["summary"])
    }

    @Test
    fun extraMapIsBuiltFromHqhAndroidExtParametersOrExtra() {
        assertEquals("""{"path":"\/r"}""", extraMapOf("extraMap" to Bundle().apply { putString("path", "/r") }))
        assertEquals("""{"hqh":"m1"}""", extraMapOf("hqh" to "m1"))
        assertEquals("""{"hqh":"m2"}""", extraMapOf("AndroidExtParameters" to """{"hqh":"m2","x":1}"""))
        assertEquals("""{"path":"\/p"}""", extraMapOf("AndroidExtParameters" to """{"path":"/p"}"""))
        assertEquals("""{"hqh":"m3"}""", extraMapOf("extra" to Bundle().apply { putString("hqh", "m3") }))
        assertEquals("""{"path":"\/q"}""", extraMapOf("extra" to Bundle().apply { putString("path", "/q") }))
    }

    @Test
    fun aFreshStoredPayloadFillsWhatTheIntentLacksAndAnOldOneIsIgnored() {
        persist("title" to "开赛", "hqh" to "m1")
        val filled = persist("other" to "x")!!
        assertEquals(listOf("开赛", """{"hqh":"m1"}"""), listOf(filled["title"], filled["extraMap"]))

        app.getSharedPreferences("hqh_push_receiver", Context.MODE_PRIVATE).edit()
            .putLong("cold_start_timestamp", System.currentTimeMillis() - 16_000).commit()
        val ignored = persist("other" to "x")!!
        assertEquals(listOf("", ""), listOf(ignored["title"], ignored["extraMap"]))
    }

    @Test
    fun anIntentWithoutExtrasGivesNull() {
        assertNull(HqhPushPayloadStore.persistFromIntent(app, Intent(Intent.ACTION_VIEW), "test"))
        assertNull(HqhPushPayloadStore.persistFromIntent(app, null, "test"))
    }
}
