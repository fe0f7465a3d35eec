package com.talromex.hqh

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 9: Flutter opens an in-app web page. */
@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val running = RunningApp()

    @After
    fun tearDown() = running.close()

    private fun open(arguments: Map<String, String>): WebViewActivity {
        running.flutter.callFromFlutter(NATIVE, "openWebView", arguments)
        val started: Intent = shadowOf(running.activity.get()).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component?.className)
        return Robolectric.buildActivity(WebViewActivity::class.java, started).setup().get()
    }

    @Test
    fun pageAndTitleShowAndBackStepsThroughHistory() {
        val page = open(mapOf("url" to "https://example.com/a", "title" to "赛程"))
        val webView = page.findViewById<WebView>(R.id.webView)
        assertEquals("https://example.com/a", shadowOf(webView).lastLoadedUrl)
        assertEquals("赛程", page.findViewById<TextView>(R.id.title_text).text.toString())

        shadowOf(webView).pushEntryToHistory("https://example.com/a")
        shadowOf(webView).pushEntryToHistory("https://example.com/b")
        page.findViewById<View>(R.id.btn_back).performClick()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(page.isFinishing)

        page.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun missingTitleKeepsTheLayoutText() {
        val page = open(mapOf("url" to "https://example.com/a"))
        assertEquals("", page.findViewById<TextView>(R.id.title_text).text.toString())
    }
}
