package com.talromex.hqh

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.media.session.MediaSession
import android.os.Process
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** Jobs 2 and 3: Flutter drives AudioPlaybackService on audio_service, and its controls reach Flutter. */
@RunWith(RobolectricTestRunner::class)
class AudioPlaybackServiceTest {
    private val running = RunningApp()
    private val service = running.service.get()
    private val audioManager = shadowOf(service.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
    private val notifications = shadowOf(service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @After
    fun tearDown() = running.close()

    private fun update(playing: Boolean, title: String = "", artist: String = "") =
        running.flutter.callFromFlutter(AUDIO, "updatePlaybackState", mapOf("playing" to playing, "title" to title, "artist" to artist))

    private fun session(): MediaSessionCompat =
        AudioPlaybackService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }.get(service) as MediaSessionCompat

    /** What the session last published to controllers; Robolectric's controllers do not read it back. */
    private fun metadata(): MediaMetadataCompat {
        val impl = MediaSessionCompat::class.java.getDeclaredField("mImpl").apply { isAccessible = true }.get(session())
        return Class.forName("android.support.v4.media.session.MediaSessionCompat\$MediaSessionImplApi21")
            .getDeclaredField("mMetadata").apply { isAccessible = true }.get(impl) as MediaMetadataCompat
    }

    private fun Notification.actionTitles() = actions.map { it.title.toString() }

    @Test
    fun playingAndPausedStateFromFlutter() {
        update(true, "赛事直播", "主播")
        val playing = shadowOf(service).lastForegroundNotification
        assertEquals("赛事直播", playing.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("主播", playing.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("停止"), playing.actionTitles())
        assertTrue(playing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session().controller.playbackState.state)
        assertEquals("赛事直播", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("主播", metadata().getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        assertNotNull(audioManager.lastAudioFocusRequest)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        update(false)
        val paused = notifications.getNotification(1001)
        assertEquals("赛事直播", paused.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("播放"), paused.actionTitles())
        assertEquals(0, paused.flags and Notification.FLAG_ONGOING_EVENT)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertFalse(shadowOf(service).notificationShouldRemoved)
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session().controller.playbackState.state)
        assertNotNull(audioManager.lastAbandonedAudioFocusRequest)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun notificationStopReachesFlutterOnlyWhilePlaying() {
        update(false, "赛事直播")
        val pausedStop = shadowOf(notifications.getNotification(1001).deleteIntent).savedIntent
        service.onStartCommand(pausedStop, 0, 1)
        assertFalse(running.methods(AUDIO).contains("onStop"))
        assertFalse(shadowOf(service).isStoppedBySelf)

        update(true)
        val stop = shadowOf(shadowOf(service).lastForegroundNotification.actions[0].actionIntent).savedIntent
        service.onStartCommand(stop, 0, 2)
        assertEquals(listOf("onStop"), running.methods(AUDIO))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    /** The host's part: the system hands a controller's transport command to the session's callback stub. */
    private fun hostSendsTransportCommand(command: String) {
        val stub = MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }
            .get(session().mediaSession)
        stub.javaClass.methods.first { it.name == command && it.parameterCount == 3 }
            .invoke(stub, service.packageName, 0, Process.myUid())
    }

    @Test
    fun transportControlsReachFlutter() {
        listOf("onPlay", "onPause", "onNext", "onPrevious").forEach { hostSendsTransportCommand(it) }
        running.idle()
        assertEquals(listOf("onPlay", "onPause", "onNext", "onPrevious"), running.methods(AUDIO))
    }

    @Test
    fun audioFocusLossStopsPlaybackButTransientLossOnlyReports() {
        update(true)
        val listener = audioManager.lastAudioFocusRequest.listener
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(listOf("onAudioFocusLossTransient"), running.methods(AUDIO))
        assertFalse(shadowOf(service).isStoppedBySelf)

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(listOf("onAudioFocusLossTransient", "onAudioFocusLoss", "onStop"), running.methods(AUDIO))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
