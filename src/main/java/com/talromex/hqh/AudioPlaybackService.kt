/*
 * Runs a bound Android service that plays no audio itself but mirrors the playback state reported
 * by Dart into a media session, a media-style notification, audio focus and a partial wake lock.
 * Dart pushes state in through updatePlaybackState, reached via LocalBinder, and every push
 * refreshes the session metadata, the playback state and the notification from the shared fields
 * isPlaying, currentTitle and currentArtist. Control flows the other way: notification buttons,
 * media buttons and focus changes arrive as start commands or session callbacks and are forwarded
 * to Dart as "on..." method calls. setFlutterEngine must be called first, because until then the
 * channel is null and every such call is skipped.
 */
package com.talromex.hqh

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.session.MediaButtonReceiver

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * 原生音频播放服务
 * 负责后台音频播放、媒体会话管理、通知栏控制
 */
class AudioPlaybackService : Service() {

    /**
     * Gives a client bound in the same process the service instance itself, which is how
     * setFlutterEngine and updatePlaybackState get called.
     */
    inner class LocalBinder : Binder() {
        fun getService(): AudioPlaybackService = this@AudioPlaybackService
    }

    private val binder = LocalBinder()

    private var audioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    private var mediaSession: MediaSessionCompat? = null
    private var wakeLock: PowerManager.WakeLock? = null

    private var flutterEngine: FlutterEngine? = null
    private var methodChannel: MethodChannel? = null

    /**
     * Changed only by updatePlaybackState. The play, pause, next and previous handlers leave it
     * alone and wait for Dart to report back.
     */
    private var isPlaying = false
    /**
     * This default and the artist default below stay in place until Dart passes a non-empty value,
     * because empty arguments never overwrite them.
     */
    private var currentTitle: String = "直播音频"
    private var currentArtist: String = "红球会"
    private var currentStreamUrl: String = ""

    companion object {
        private const val TAG = "AudioPlaybackService"
        private const val CHANNEL_ID = "audio_playback_channel"
        private const val NOTIFICATION_ID = 1001

        private const val ACTION_PLAY = "action_play"
        private const val ACTION_PAUSE = "action_pause"
        private const val ACTION_STOP = "action_stop"
        private const val ACTION_NEXT = "action_next"
        private const val ACTION_PREVIOUS = "action_previous"
        const val FLUTTER_CHANNEL = "audio_service"
    }

    // 音频焦点变化监听
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        Log.i(TAG, "audioFocusChange=$focusChange isPlaying=$isPlaying currentTitle=$currentTitle")
        // On a permanent loss Dart is told first, and then stop() ends the service, but only while
        // isPlaying. Transient losses and gains are only reported, so Dart decides whether to
        // pause or duck.
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                methodChannel?.invokeMethod("onAudioFocusLoss", null)
                if (isPlaying) {
                    stop()
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                methodChannel?.invokeMethod("onAudioFocusLossTransient", null)
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                methodChannel?.invokeMethod("onAudioFocusLossTransientCanDuck", null)
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                methodChannel?.invokeMethod("onAudioFocusGain", null)
            }
        }
    }

    /**
     * Every bind gets the same binder instance.
     */
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * The channel must exist before any notification is posted, and the media session is
     * initialised with the default title and artist.
     */
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        initializeAudioManager()
        initializeMediaSession()
        initializeWakeLock()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Media-button intents are routed to the session callback. The custom actions carried by
        // the notification PendingIntents are then dispatched by the when below.
        MediaButtonReceiver.handleIntent(mediaSession, intent)

        when (intent?.action) {
            ACTION_PLAY -> play()
            ACTION_PAUSE -> pause()
            ACTION_STOP -> stop()
            ACTION_NEXT -> next()
            ACTION_PREVIOUS -> previous()
        }

        // The system will not recreate the service after killing it, so onStartCommand never has
        // to cope with a restart that carries a null intent.
        return START_NOT_STICKY
    }

    /**
     * Replaces any earlier channel, so callbacks go to whichever engine was set last.
     */
    fun setFlutterEngine(engine: FlutterEngine) {
        flutterEngine = engine
        methodChannel = MethodChannel(engine.dartExecutor.binaryMessenger, FLUTTER_CHANNEL)
    }

    /**
     * 从Dart端更新播放状态
     */
    fun updatePlaybackState(playing: Boolean, title: String = "", artist: String = "", streamUrl: String = "") {
        Log.i(TAG, "updatePlaybackState playing=$playing titleEmpty=${title.isEmpty()} artistEmpty=${artist.isEmpty()} streamUrlEmpty=${streamUrl.isEmpty()} isServiceRunning=$isPlaying")
        // For example, updatePlaybackState(true, "", "X") keeps the current title, sets the artist
        // to X and marks the state as playing.
        isPlaying = playing
        if (title.isNotEmpty()) currentTitle = title
        if (artist.isNotEmpty()) currentArtist = artist
        if (streamUrl.isNotEmpty()) currentStreamUrl = streamUrl

        // The session metadata, playback state and notification are refreshed here.
        updateMediaSessionMetadata()
        updateMediaSessionPlaybackState()
        updateNotification()

        // Focus and the wake lock follow the flag: any true update requests both, and any false
        // update gives both back. The result of the focus request is not checked here.
        if (playing) {
            requestAudioFocus()
            acquireWakeLock()
        } else {
            abandonAudioFocus()
            releaseWakeLock()
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. IMPORTANCE_LOW keeps the notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "音频播放",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "后台音频播放通知"
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    private fun initializeAudioManager() {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Below API 26 audioFocusRequest stays null, and the focus helpers use the deprecated
        // listener overloads instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()

            // Because delayed gain is accepted, a request can return AUDIOFOCUS_REQUEST_DELAYED.
            // requestAudioFocus then reports granted=false, and the listener receives
            // AUDIOFOCUS_GAIN later.
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setOnAudioFocusChangeListener(audioFocusChangeListener)
                .setAcceptsDelayedFocusGain(true)
                .build()
        }
    }

    private fun initializeMediaSession() {
        mediaSession = MediaSessionCompat(this, "AudioPlaybackService").apply {
            setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
            )

            // Each callback only forwards to the matching private handler, which messages Dart.
            // None of them changes the session state directly.
            setCallback(object : MediaSessionCompat.Callback() {
                override fun onPlay() {
                    play()
                }

                override fun onPause() {
                    pause()
                }

                override fun onStop() {
                    stop()
                }

                override fun onSkipToNext() {
                    next()
                }

                override fun onSkipToPrevious() {
                    previous()
                }
            })

            // The session has to be active to receive media-button and transport-control events.
            isActive = true
        }

        // Publishes the default metadata and a paused state as soon as the service is created.
        updateMediaSessionMetadata()
        updateMediaSessionPlaybackState()
    }

    private fun initializeWakeLock() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "AudioPlaybackService::WakeLock"
        )
    }

    private fun updateMediaSessionMetadata() {
        val metadata = MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "直播")
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1L)  // Live stream, unknown duration
            .build()

        mediaSession?.setMetadata(metadata)
    }

    private fun updateMediaSessionPlaybackState() {
        // Only two states are ever reported, so a stopped player also shows as paused.
        val state = if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED

        // The position is unknown and the speed is 1.0. The same full action set is advertised in
        // both states.
        val playbackState = PlaybackStateCompat.Builder()
            .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)
            .setActions(
                PlaybackStateCompat.ACTION_PLAY or
                PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_STOP or
                PlaybackStateCompat.ACTION_PLAY_PAUSE or
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            )
            .build()

        mediaSession?.setPlaybackState(playbackState)
    }

    private fun updateNotification() {
        // Stop action while playing, play action otherwise
        val playPauseAction = if (isPlaying) {
            // Every service PendingIntent here uses request code 0. They stay distinct because
            // their intents differ in action. FLAG_IMMUTABLE is required on API 31 and above.
            NotificationCompat.Action(
                R.drawable.ic_stop_notification,
                "停止",
                PendingIntent.getService(
                    this,
                    0,
                    Intent(this, AudioPlaybackService::class.java).apply { action = ACTION_STOP },
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        } else {
            NotificationCompat.Action(
                R.drawable.ic_play_notification,
                "播放",
                PendingIntent.getService(
                    this,
                    0,
                    Intent(this, AudioPlaybackService::class.java).apply { action = ACTION_PLAY },
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        }

        // Tapping the notification body opens the app's own launcher activity.
        val contentPendingIntent = PendingIntent.getActivity(
            this, 0, packageManager.getLaunchIntentForPackage(packageName), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(currentTitle)
            .setContentText(currentArtist)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(contentPendingIntent)
            .setDeleteIntent(  // When user swipes notification, stop playback
                PendingIntent.getService(
                    this,
                    0,
                    Intent(this, AudioPlaybackService::class.java).apply { action = ACTION_STOP },
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(isPlaying)  // Not ongoing when paused so user can swipe to dismiss
            .addAction(playPauseAction)

        // Compact view index 0 is the single play/stop action added above. The cancel button sends
        // the same ACTION_STOP as the delete intent.
        val mediaStyle = androidx.media.app.NotificationCompat.MediaStyle()
            .setMediaSession(mediaSession?.sessionToken)
            .setShowActionsInCompactView(0)
            .setShowCancelButton(true)
            .setCancelButtonIntent(
                PendingIntent.getService(
                    this,
                    0,
                    Intent(this, AudioPlaybackService::class.java).apply { action = ACTION_STOP },
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )

        val notification = notificationBuilder.setStyle(mediaStyle).build()

        if (isPlaying) {
            // Calling startForeground on each playing update also replaces the content of the
            // visible notification.
            startForeground(NOTIFICATION_ID, notification)
        } else {
            // Update the notification without the ongoing flag so it can be dismissed
            stopForeground(false)  // false = don't remove notification
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Returns true only for AUDIOFOCUS_REQUEST_GRANTED. A delayed result, a missing request or a
     * missing manager all count as false.
     */
    private fun requestAudioFocus(): Boolean {
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { audioManager?.requestAudioFocus(it) } ?: AudioManager.AUDIOFOCUS_REQUEST_FAILED
        } else {
            @Suppress("DEPRECATION")
            audioManager?.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            ) ?: AudioManager.AUDIOFOCUS_REQUEST_FAILED
        }
        val granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        Log.i(TAG, "requestAudioFocus granted=$granted isPlaying=$isPlaying")
        return granted
    }

    private fun abandonAudioFocus() {
        Log.i(TAG, "abandonAudioFocus isPlaying=$isPlaying")
        // Uses the same API-level split as requestAudioFocus, so the focus is released the same
        // way it was requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
        } else {
            @Suppress("DEPRECATION")
            audioManager?.abandonAudioFocus(audioFocusChangeListener)
        }
    }

    private fun acquireWakeLock() {
        try {
            // Acquiring is skipped while the lock is held, so repeated play updates do not restart
            // the timeout.
            if (wakeLock?.isHeld == true) return
            // The timeout is 5 * 60 * 1000 = 300000 ms, after which the lock lapses even if
            // playback continues. Exceptions are printed and swallowed.
            wakeLock?.acquire(5 * 60 * 1000L)  // 5分钟超时
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun releaseWakeLock() {
        try {
            // Checking isHeld lets a pause update followed by onDestroy release the lock without a
            // second release throwing.
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // 服务控制方法
    private fun play() {
        // This handler and the next, previous and pause handlers only ask Dart to act. The visible
        // state changes only when Dart calls updatePlaybackState.
        Log.i(TAG, "play() called currentTitle=$currentTitle isPlaying=$isPlaying")
        methodChannel?.invokeMethod("onPlay", null)
    }

    private fun pause() {
        Log.i(TAG, "pause() called currentTitle=$currentTitle isPlaying=$isPlaying")
        methodChannel?.invokeMethod("onPause", null)
    }

    private fun stop() {
        Log.i(TAG, "stop() called currentTitle=$currentTitle isPlaying=$isPlaying")
        // While paused this does nothing, so a notification swipe or a cancel tap leaves the
        // service running. While playing, stopSelf ends the started service, though it still lives
        // on while clients stay bound.
        if (isPlaying) {
            methodChannel?.invokeMethod("onStop", null)
            stopSelf()  // Stop the service completely
        }
    }

    private fun next() {
        Log.i(TAG, "next() called isPlaying=$isPlaying")
        methodChannel?.invokeMethod("onNext", null)
    }

    private fun previous() {
        Log.i(TAG, "previous() called isPlaying=$isPlaying")
        methodChannel?.invokeMethod("onPrevious", null)
    }

    /**
     * Gives back focus, the wake lock and the session, and stopForeground(true) also removes the
     * notification.
     */
    override fun onDestroy() {
        super.onDestroy()
        abandonAudioFocus()
        releaseWakeLock()
        mediaSession?.release()
        stopForeground(true)
    }
}
