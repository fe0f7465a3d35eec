package com.talromex.hqh

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start command (see README): not a test, surefire's default pattern skips it. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RunningApp()
        println("MainActivity started; engine channels: ${app.flutter.channels}")
        app.close()
    }
}
