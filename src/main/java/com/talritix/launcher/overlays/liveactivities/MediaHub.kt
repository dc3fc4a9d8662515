/*
 * Follows one active media session and republishes its metadata and playback state through the
 * nowPlaying StateFlow, alongside a short-lived notice flow. start registers for active-session
 * changes, but only when listener access is granted. On each change, bind picks a controller whose
 * callback calls publish on every state or metadata update. Listener callbacks, controller
 * callbacks and notice timeouts all run on the main-thread handler. After a successful start, stop
 * must run before start can register again.
 */
package com.talritix.launcher.overlays.liveactivities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bridges system-wide media info (album art, title, transport) and notification
 * events into the notch Live Activities.
 *
 * Media: reads sessions via [MediaSessionManager] (requires the launcher to be enabled
 * as a notification-listener, which also grants media access).
 * Notifications: [IFoldNotificationListener] calls [postNotice]; the hub auto-clears
 * transient notices after a few seconds.
 */
@Singleton
class MediaHub @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val manager =
        context.getSystemService(MediaSessionManager::class.java)
    /**
     * The session listener and controller callback both use this handler, so their updates arrive
     * on the main thread; notice clearing is scheduled on it too.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val listenerComponent =
        ComponentName(context, IFoldNotificationListener::class.java)

    private val _nowPlaying = MutableStateFlow<NowPlaying?>(null)
    val nowPlaying: StateFlow<NowPlaying?> = _nowPlaying.asStateFlow()

    private val _notice = MutableStateFlow<IslandNotice?>(null)
    val notice: StateFlow<IslandNotice?> = _notice.asStateFlow()

    /** True when the user has granted this launcher notification-listener access. */
    val hasNotificationAccess: Boolean
        get() {
            // The setting holds the enabled listeners as colon-separated flattened component
            // names; a null value means none are set and is treated as no access.
            val flat = Settings.Secure.getString(
                context.contentResolver, "enabled_notification_listeners",
            ) ?: return false
            // Parsed ComponentName objects are compared rather than raw strings, so the short
            // ".Class" form and the full form both match.
            return flat.split(':').any { ComponentName.unflattenFromString(it) == listenerComponent }
        }

    fun openNotificationAccessSettings() {
        context.startActivity(
            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    private var sessionsListener: MediaSessionManager.OnActiveSessionsChangedListener? = null
    private var controller: MediaController? = null

    /** Call after notification access is granted. Safe to call repeatedly. */
    fun start() {
        // Without access, any stale track is cleared instead of calling the session APIs, which
        // need listener access.
        if (!hasNotificationAccess) { _nowPlaying.value = null; return }
        // A listener that is already registered makes repeated calls no-ops.
        if (sessionsListener != null) return
        val l = MediaSessionManager.OnActiveSessionsChangedListener { bind(it) }
        sessionsListener = l
        // The listener is stored before registering, so a SecurityException (for example, access
        // revoked after the check) resets it and a later start can retry.
        try {
            manager.addOnActiveSessionsChangedListener(l, listenerComponent, handler)
            bind(manager.getActiveSessions(listenerComponent))
        } catch (_: SecurityException) {
            sessionsListener = null
        }
    }

    fun stop() {
        // Errors during removal are swallowed, so the fields below are still reset.
        sessionsListener?.let { runCatching { manager.removeOnActiveSessionsChangedListener(it) } }
        sessionsListener = null
        controller?.unregisterCallback(callback)
        controller = null
    }

    private fun bind(sessions: List<MediaController>?) {
        // Prefers the first playing session, else the first in the list. For example, [paused A,
        // playing B] binds B and [paused A, paused B] binds A. A null or empty list binds nothing
        // and clears the track.
        val best = sessions?.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
            ?: sessions?.firstOrNull()
        // For the same session, the existing callback is kept and only a refresh happens. The null
        // check stops two absent controllers from counting as "same".
        if (best?.sessionToken == controller?.sessionToken && controller != null) {
            publish(); return
        }
        controller?.unregisterCallback(callback)
        controller = best
        best?.registerCallback(callback, handler)
        publish()
    }

    private val callback = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackState?) = publish()
        override fun onMetadataChanged(metadata: MediaMetadata?) = publish()
        // Drops the controller and clears the track; a later active-session change can bind
        // another session.
        override fun onSessionDestroyed() { controller = null; _nowPlaying.value = null }
    }

    private fun publish() {
        val c = controller ?: run { _nowPlaying.value = null; return }
        val m = c.metadata
        val s = c.playbackState
        // A session with neither metadata nor playback state publishes null rather than an empty
        // track.
        if (m == null && s == null) { _nowPlaying.value = null; return }
        // Artist falls back to album artist, and album art falls back to generic art. Missing
        // strings become empty and missing numbers become 0.
        _nowPlaying.value = NowPlaying(
            packageName = c.packageName,
            title = m?.getString(MediaMetadata.METADATA_KEY_TITLE).orEmpty(),
            artist = m?.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: m?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST).orEmpty(),
            art = m?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                ?: m?.getBitmap(MediaMetadata.METADATA_KEY_ART),
            playing = s?.state == PlaybackState.STATE_PLAYING,
            position = s?.position ?: 0L,
            duration = m?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L,
        )
    }

    // Transport controls on the active media session.
    fun playPause() {
        val c = controller ?: return
        // Any state other than playing, such as paused, buffering or stopped, sends play.
        val playing = c.playbackState?.state == PlaybackState.STATE_PLAYING
        if (playing) c.transportControls.pause() else c.transportControls.play()
    }
    fun next() { controller?.transportControls?.skipToNext() }
    fun previous() { controller?.transportControls?.skipToPrevious() }

    internal fun postNotice(n: IslandNotice) {
        _notice.value = n
        // After 4500 ms the notice is cleared only if this same instance (compared by identity) is
        // still shown. A newer notice posted meanwhile keeps its own full timeout.
        handler.postDelayed({ if (_notice.value === n) _notice.value = null }, 4500)
    }
}
