/*
 * Tests the island overlay and the notification listener that feeds it. Three top-level helpers
 * are also visible to other tests in this package. playSong grants listener access and registers a
 * shadow media controller whose session is a dynamic proxy. posted wraps a Notification as the
 * system delivers it, and note builds a minimal one. The first test drives the UI: expand into the
 * player, play and pause, a notice that times out, and the charging flash. The other two call the
 * listener's callbacks directly and read its hub.
 */
package com.talritix.launcher.overlays

import android.app.Notification
import android.content.ComponentName
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.ISessionController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.talritix.launcher.installApp
import com.talritix.launcher.overlays.liveactivities.IFoldNotificationListener
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Grants notification access and plays "Song" by "Band" in a media session whose session side
 * records the transport calls it receives.
 */
fun playSong(): MutableList<String> {
    // Writing the listener's flattened component name into the enabled_notification_listeners
    // secure setting is what grants notification access.
    Settings.Secure.putString(ctx.contentResolver, "enabled_notification_listeners",
        ComponentName(ctx, IFoldNotificationListener::class.java).flattenToString())
    val calls = mutableListOf<String>()
    // The proxy implements ISessionController. Every call records its method name, so tests can
    // see which transport commands arrived.
    val session = Proxy.newProxyInstance(ISessionController::class.java.classLoader, arrayOf(ISessionController::class.java)) { _, m, _ ->
        calls += m.name
        // Each return type gets a default value: a fresh Binder for IBinder, and false, 0 or 0L
        // for primitives. A Java proxy that returns null for a primitive return type throws a
        // NullPointerException.
        when (m.returnType) { IBinder::class.java -> Binder(); java.lang.Boolean.TYPE -> false; Integer.TYPE -> 0; java.lang.Long.TYPE -> 0L; else -> null }
    } as ISessionController
    val controller = MediaController(ctx, MediaSession.Token(Process.myUid(), session))
    // The shadow reports the controller as the music app's session, with title Song, artist Band,
    // and state playing at speed 1.
    shadowOf(controller).run {
        setPackageName("org.music")
        setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Song")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Band").build())
        setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
    }
    // Adding the controller to the session manager's shadow makes getActiveSessions return it.
    shadowOf(ctx.getSystemService(MediaSessionManager::class.java)).addController(controller)
    return calls
}

/** A notification [pkg] posted, as the system hands it to the listener. */
fun posted(pkg: String, n: Notification, ongoing: Boolean = false) = StatusBarNotification(
    pkg, pkg, 1, null, Process.myUid(), 0,
    n.apply { if (ongoing) flags = flags or Notification.FLAG_ONGOING_EVENT },
    Process.myUserHandle(), null, 0L,
)

/**
 * The channel is "c", and a null title is allowed, which the skip test relies on.
 */
fun note(title: String?) = Notification.Builder(ctx, "c").setContentTitle(title).build()

@RunWith(RobolectricTestRunner::class)
class DynamicIslandTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = resetPrefs()

    // The match is against whole node texts, not substrings.
    private fun ComposeTestRule.shows(text: String) = text in texts()

    @Test
    fun islandShowsMediaNoticesAndChargingFlash() {
        installApp("com.example.notes", "Notes")
        sendBattery(57, charging = false)
        val calls = playSong()
        val (vm) = compose.launchHome { it.copy(islandEnabled = true, islandShowNotifications = true) }
        compose.await { vm.media.nowPlaying.value != null }

        // Tapping the island while music plays expands it into the player.
        val island = SemanticsMatcher("island") { SemanticsActions.OnClick in it.config && it.boundsInRoot.top < 80f * it.layoutInfo.density.density }
        assertFalse(compose.shows("Song"))
        compose.onAllNodes(island).onLast().performClick()
        assertTrue(compose.shows("Song") && compose.shows("Band"))
        compose.onNodeWithContentDescription("Play or pause").performClick()
        // The player is playing, so the play/pause button sends pause through the controller to
        // the proxy.
        compose.await { "pause" in calls }
        // Tapping the island again collapses the player.
        compose.onAllNodes(island).onLast().performClick()

        // A posted notification shows its app and title for 4.5 s.
        val listener = Robolectric.buildService(IFoldNotificationListener::class.java).create().get()
        listener.onNotificationPosted(posted("org.chat", note("Hello")))
        compose.await { compose.shows("Hello") && compose.shows("org.chat") }
        // The main looper is advanced 4.6 s, just past the 4.5 s display time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4600))
        compose.await { !compose.shows("Hello") }

        // Plugging in flashes the charge level for 3.5 s.
        assertFalse(compose.shows("57%"))
        sendBattery(57, charging = true)
        compose.await { compose.shows("57%") }
        // The compose clock is advanced 3.6 s, past the 3.5 s flash.
        compose.mainClock.advanceTimeBy(3600)
        compose.await { !compose.shows("57%") }
        // Unplugging during the flash ends it at once.
        sendBattery(57, charging = false)
        compose.waitForIdle()
        // With auto-advance off, time moves only one frame per poll. That keeps the flash on
        // screen when the unplug arrives, so the check shows it ends early rather than timing out.
        compose.mainClock.autoAdvance = false
        sendBattery(57, charging = true)
        compose.await { compose.mainClock.advanceTimeByFrame(); compose.shows("57%") }
        sendBattery(57, charging = false)
        compose.await { compose.mainClock.advanceTimeByFrame(); !compose.shows("57%") }
    }

    @Test
    fun listenerRunsMediaHubAndPostsNotices() {
        installApp("org.chat", "Chat")
        playSong()
        val controller = ctx.getSystemService(MediaSessionManager::class.java)
            .getActiveSessions(ComponentName(ctx, IFoldNotificationListener::class.java)).single()
        val listener = Robolectric.buildService(IFoldNotificationListener::class.java).create().get()
        val hub = listener.hub
        // The preference update is a suspending call, so runBlocking completes it before the
        // callbacks run.
        kotlinx.coroutines.runBlocking { listener.prefs.update { it.copy(islandEnabled = true, islandShowNotifications = true) } }

        listener.onListenerConnected()
        // Connecting the listener makes the hub pick up the playing session right away.
        assertEquals("Song", hub.nowPlaying.value?.title)
        listener.onListenerDisconnected()
        // Disconnecting must unregister every callback the hub put on the controller.
        assertEquals(0, shadowOf(controller).callbacks.size)

        listener.onNotificationPosted(posted("org.chat", note("Hello")))
        compose.await { hub.notice.value != null }
        // The app label comes from the installed app, not the package name.
        assertEquals(listOf("org.chat", "Chat", "Hello"), hub.notice.value!!.let { listOf(it.packageName, it.appLabel, it.title) })
    }

    @Test
    fun listenerSkipsWhatIsNoNotice() {
        installApp("org.chat", "Chat")
        val listener = Robolectric.buildService(IFoldNotificationListener::class.java).create().get()
        val hub = listener.hub
        val looper = shadowOf(Looper.getMainLooper())
        fun notice(sbn: StatusBarNotification): String? {
            // Idling 5 s first lets any earlier notice expire, given the 4.5 s display.
            looper.idleFor(Duration.ofSeconds(5))
            listener.onNotificationPosted(sbn)
            val end = System.currentTimeMillis() + 500
            // The loop polls for up to 500 ms of real time, running the looper every 10 ms. notice
            // returns "label: title", or null when nothing shows.
            while (hub.notice.value == null && System.currentTimeMillis() < end) { looper.idle(); Thread.sleep(10) }
            return hub.notice.value?.let { "${it.appLabel}: ${it.title}" }
        }
        fun update(on: Boolean) = kotlinx.coroutines.runBlocking {
            listener.prefs.update { it.copy(islandEnabled = true, islandShowNotifications = on) }
        }
        update(false)
        // With island notifications off, even an ordinary post shows nothing.
        assertEquals(null, notice(posted("org.chat", note("Off"))))
        update(true)
        val builder = { Notification.Builder(ctx, "c").setContentTitle("Skip") }
        // No notice appears for ongoing posts, the launcher's own posts, group summaries,
        // transport, service or progress categories, or a missing title.
        val skipped = listOf(
            posted("org.chat", note("Ongoing"), ongoing = true),
            posted(ctx.packageName, note("Own")),
            posted("org.chat", builder().setGroup("g").setGroupSummary(true).build()),
            posted("org.chat", builder().setCategory(Notification.CATEGORY_TRANSPORT).build()),
            posted("org.chat", builder().setCategory(Notification.CATEGORY_SERVICE).build()),
            posted("org.chat", builder().setCategory(Notification.CATEGORY_PROGRESS).build()),
            posted("org.chat", note(null)),
        )
        assertEquals(List(skipped.size) { null }, skipped.map(::notice))
        // A 61-character title is cut to 60 characters.
        assertEquals("Chat: " + "x".repeat(60), notice(posted("org.chat", note("x".repeat(61)))))
        // A package with no installed app falls back to the package name as its label.
        assertEquals("org.unknown: Hi", notice(posted("org.unknown", note("Hi"))))
    }
}
