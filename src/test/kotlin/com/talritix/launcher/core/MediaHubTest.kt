/*
 * Drives MediaHub, which follows the active media session and a short-lived notice. The first test
 * backs a real MediaController with a dynamic proxy of ISessionController and feeds metadata and
 * playback state through the Robolectric shadow. It then checks two things: nowPlaying follows the
 * session only after notification-listener access is granted, and playPause, next and previous
 * reach the session. Callbacks arrive on the main looper, so each change is followed by idle
 * before the state flows are read. The second test advances the clock to show that notices expire
 * by themselves.
 */
package com.talritix.launcher.core

import android.content.ComponentName
import android.media.MediaMetadata
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.provider.Settings
import com.talritix.launcher.appContext
import com.talritix.launcher.overlays.liveactivities.IFoldNotificationListener
import com.talritix.launcher.overlays.liveactivities.IslandNotice
import com.talritix.launcher.overlays.liveactivities.MediaHub
import com.talritix.launcher.overlays.liveactivities.NowPlaying
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaHubTest {
    /**
     * Controller callbacks and notice timers run on the main looper, which the tests advance by
     * hand.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun showsWhatIsPlayingAndControlsIt() {
        val hub = MediaHub(appContext)
        // The session side of the controller: records the transport calls it receives.
        val calls = mutableListOf<String>()
        val session = Proxy.newProxyInstance(ISessionController::class.java.classLoader, arrayOf(ISessionController::class.java)) { _, m, _ ->
            calls += m.name
            // Primitive return types need a non-null value or the proxy call would fail on
            // unboxing; a Binder answers calls that expect an IBinder.
            when (m.returnType) { IBinder::class.java -> Binder(); java.lang.Boolean.TYPE -> false; Integer.TYPE -> 0; java.lang.Long.TYPE -> 0L; else -> null }
        } as ISessionController
        // The token wraps this process's uid with the proxy as the session, so the transport calls
        // land in calls.
        val controller = MediaController(appContext, MediaSession.Token(Process.myUid(), session))
        shadowOf(controller).run {
            setPackageName("org.music")
            setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").putLong(MediaMetadata.METADATA_KEY_DURATION, 200_000).build())
            setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 5_000, 1f).build())
        }
        shadowOf(appContext.getSystemService(MediaSessionManager::class.java)).addController(controller)

        assertFalse(hub.hasNotificationAccess)
        hub.start()
        // Without listener access, start shows no session.
        assertNull(hub.nowPlaying.value)
        // The setting is a colon-separated list of flattened components; the listener is placed
        // second, so it has to be found among other entries.
        Settings.Secure.putString(appContext.contentResolver, "enabled_notification_listeners",
            "org.x/org.x.L:" + ComponentName(appContext, IFoldNotificationListener::class.java).flattenToString())
        assertTrue(hub.hasNotificationAccess)
        hub.start()
        // Paused at 5 s of a 200 s track: playing is false, the position is 5_000 and the duration
        // is 200_000.
        assertEquals(NowPlaying("org.music", "Song", "Band", null, false, 5_000, 200_000), hub.nowPlaying.value)

        // While the state is paused, playPause sends play.
        hub.playPause(); hub.next(); hub.previous()
        shadowOf(controller).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 6_000, 1f).build())
        // The shadow does not fire callbacks by itself; this call delivers the new state to the
        // hub's registered callback.
        shadowOf(controller).executeOnPlaybackStateChanged(controller.playbackState)
        looper.idle()
        assertTrue(hub.nowPlaying.value!!.playing)
        hub.playPause()
        // Only transport calls are compared, because the controller also calls other session
        // methods.
        assertEquals(listOf("play", "next", "previous", "pause"), calls.filter { it in setOf("play", "pause", "next", "previous") })
        shadowOf(controller).executeOnSessionDestroyed()
        looper.idle()
        // A destroyed session clears what is shown.
        assertNull(hub.nowPlaying.value)
        hub.stop()
    }

    @Test
    fun noticesClearThemselves() {
        val hub = MediaHub(appContext)
        val first = IslandNotice("org.chat", "Chat", "Hi", 0)
        val second = first.copy(title = "Again")
        hub.postNotice(first)
        // first is posted at 0 ms and second at 3000 ms. At 5000 ms second is still shown, so
        // first's pending timeout must not clear it.
        looper.idleFor(Duration.ofMillis(3_000))
        hub.postNotice(second)
        looper.idleFor(Duration.ofMillis(2_000))
        assertEquals(second, hub.notice.value)
        // By 8000 ms, 5 s after the second post, the notice has cleared itself.
        looper.idleFor(Duration.ofMillis(3_000))
        assertNull(hub.notice.value)
    }
}
