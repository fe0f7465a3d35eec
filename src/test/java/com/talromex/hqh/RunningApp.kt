package com.talromex.hqh

import android.content.ComponentName
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val NATIVE = "com.talromex.hqh/native"
const val AUDIO = "audio_service"

/**
 * Starts the app from its launcher intent. The host's part of binding is done here: the service's
 * binder is handed to the shadow application, so MainActivity's bindService reaches it.
 */
class RunningApp {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.buildService(AudioPlaybackService::class.java).create()
    val activity = run {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AudioPlaybackService::class.java), service.get().onBind(null)
        )
        Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            .setup()
    }
    val flutter: BinaryMessenger = activity.get().flutterEngine!!.dartExecutor.binaryMessenger

    init {
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun methods(channel: String) = flutter.sent.filter { it.channel == channel }.map { it.method }

    /** Ends the activity, which leaves the process-wide bridges detached. */
    fun close() {
        activity.destroy()
    }
}
