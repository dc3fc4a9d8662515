/*
 * Tests AppRepository against a Room database from AppModule and a shadowed LauncherApps. The
 * tests cover how the app list is built and sorted, package add and remove events, work-profile
 * copies, launches with their history, uninstall intents and shortcuts. await polls a repository
 * flow until a predicate holds and reports the last value seen. Package broadcasts from the shadow
 * arrive on the main looper, so each one is followed by idling that looper before waiting on the
 * result.
 */
package com.talritix.launcher.core

import com.talritix.launcher.StartingLauncherApps
import com.talritix.launcher.GlyphPaint
import android.app.Application
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.os.Looper
import android.os.UserHandle
import android.os.UserManager
import android.provider.Settings
import com.talritix.launcher.app.AppModule
import com.talritix.launcher.appContext
import com.talritix.launcher.core.database.CategoryOverrideEntity
import com.talritix.launcher.core.model.AppCategory
import com.talritix.launcher.core.platform.AppRepository
import com.talritix.launcher.core.platform.PackageEvent
import com.talritix.launcher.installApp
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The first value of this flow that matches [done], within 10 s. */
private suspend fun <T> Flow<T>.await(done: (T) -> Boolean): T {
    // Kept so a timeout message shows the latest value the flow produced.
    var last: T? = null
    return withTimeoutOrNull(10_000) { first { last = it; done(it) } } ?: throw AssertionError("timed out at $last")
}

@RunWith(RobolectricTestRunner::class)
class AppRepositoryTest {
    private val db = AppModule.database(appContext)
    private val launcherApps = shadowOf(appContext.getSystemService(LauncherApps::class.java))
    /**
     * A getter, so each read pops the next recorded start. Reading it twice returns two different
     * intents.
     */
    private val started get() = shadowOf(appContext as Application).nextStartedActivity

    @Test
    @Config(shadows = [GlyphPaint::class])
    fun listsInstalledAppsWithTheirCategories() = runBlocking {
        // The override is stored before the repository is built, so net.zeta comes out as Travel.
        db.categoryOverrides().upsert(CategoryOverrideEntity("net.zeta", AppCategory.Travel.name))
        installApp("com.spotify.music", "Spotify")
        installApp("org.chess", "chess", category = ApplicationInfo.CATEGORY_GAME)
        installApp("net.zeta", "Zeta")
        // The expected list below has only three apps, so the launcher's own entry is not among
        // them.
        installApp(appContext.packageName, "iFold", inPackageManager = false)
        val repo = AppRepository(appContext, db.launchHistory(), db.categoryOverrides())
        repo.loaded.await { it }
        // The wait also requires the override to have been applied. The expected order puts
        // "chess" before "Spotify", which matches case-insensitive sorting; plain code-point order
        // would put "S" first.
        val apps = repo.apps.await { it.size == 3 && it.last().category == AppCategory.Travel }
        assertEquals(listOf("chess" to AppCategory.Games, "Spotify" to AppCategory.Entertainment, "Zeta" to AppCategory.Travel),
            apps.map { it.label to it.category })

        val events = CopyOnWriteArrayList<PackageEvent>()
        // UNDISPATCHED begins collecting before launch returns, so the Added event can't be
        // emitted before anyone listens. Default keeps the collector off runBlocking's thread.
        launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { repo.events.toList(events) }
        // A history row for Maps exists before install, so the removal can be seen deleting it.
        repo.recordLaunch("org.maps/org.maps.Main")
        installApp("org.maps", "Maps")
        launcherApps.notifyPackageAdded("org.maps")
        // The shadow's package callbacks are delivered on the main looper, so idling it is what
        // sends the event on.
        shadowOf(Looper.getMainLooper()).idle()
        withTimeoutOrNull(10_000) { while (events.isEmpty()) delay(10) } ?: throw AssertionError("no Added event")
        launcherApps.notifyPackageRemoved("org.maps")
        shadowOf(Looper.getMainLooper()).idle()
        // Waits for both the Removed event and the history row for the removed component to be
        // gone.
        withTimeoutOrNull(10_000) { while (events.size < 2 || db.launchHistory().byKey("org.maps/org.maps.Main") != null) delay(10) }
            ?: throw AssertionError("after removal: $events")
        assertEquals(listOf("Maps"), (events[0] as PackageEvent.Added).apps.map { it.label })
        assertEquals(PackageEvent.Removed("org.maps"), events[1])
        // Cancels the toList collector; otherwise runBlocking would wait forever for that child.
        coroutineContext.cancelChildren()
    }

    /** The same app in the personal and the work profile: two entries, each with its own history and uninstall. */
    @Test
    @Config(shadows = [GlyphPaint::class])
    fun keepsTheWorkProfilesCopyApart() = runBlocking {
        val users = shadowOf(appContext.getSystemService(UserManager::class.java))
        // Creates user 10, and addProfile then links it as a profile of user 0.
        val work = users.addUser(10, "Work", 0)
        users.addProfile(0, 10, "Work", 0)
        installApp("org.maps", "Maps")
        installApp("org.maps", "Maps", user = work)
        val repo = AppRepository(appContext, db.launchHistory(), db.categoryOverrides())
        val (mine, theirs) = repo.apps.await { it.size == 2 }.sortedBy { it.userSerial }
        // The work copy's key is the flattened component plus "#10"; the personal key has no
        // suffix.
        assertEquals(listOf("org.maps/org.maps.Main", "org.maps/org.maps.Main#10"), listOf(mine.key, theirs.key))
        assertEquals(work, repo.userHandle(repo.byKey(theirs.key)!!))

        repo.recordLaunch(mine.key)
        repo.recordLaunch(theirs.key)
        launcherApps.notifyPackageRemoved("org.maps")
        shadowOf(Looper.getMainLooper()).idle()
        // The assertions expect only the personal copy's history to be cleared, while the work
        // copy's row stays.
        withTimeoutOrNull(10_000) { while (db.launchHistory().byKey(mine.key) != null) delay(10) }
            ?: throw AssertionError("the removed copy kept its history")
        assertNotNull(db.launchHistory().byKey(theirs.key))

        repo.uninstall(theirs)
        // Uninstalling the work copy must name its user in EXTRA_USER.
        assertEquals(work, started.getParcelableExtra(Intent.EXTRA_USER, UserHandle::class.java))
    }

    @Test
    @Config(shadows = [GlyphPaint::class, StartingLauncherApps::class])
    fun launchesAnAppAndRemembersIt() = runBlocking {
        installApp("org.maps", "Maps")
        installApp("org.notes", "Notes", system = true)
        installApp("com.android.settings", "Settings", system = true)
        val repo = AppRepository(appContext, db.launchHistory(), db.categoryOverrides())
        // The destructuring relies on the list order Maps, Notes, Settings.
        val (maps, notes, settings) = repo.apps.await { it.size == 3 }

        repo.launch(maps)
        assertEquals(ComponentName("org.maps", "org.maps.Main"), started.component)
        assertEquals(listOf(maps), repo.recentApps(4).await { it.isNotEmpty() })
        // Gives the two launches different timestamps so the recency order is deterministic.
        Thread.sleep(5)
        repo.launch(notes)
        assertEquals("org.notes", started.component?.packageName)
        assertEquals(listOf(notes, maps), repo.recentApps(4).await { it.firstOrNull() == notes })
        repo.recordLaunch(maps.key)
        // The launch above plus this record gives a count of 2.
        assertEquals(2, db.launchHistory().byKey(maps.key)?.count)
        Thread.sleep(5)
        // The newest record has no installed app, yet recentApps(1) still returns Maps. Such keys
        // are skipped, not counted against the limit.
        repo.recordLaunch("gone/gone.Main")
        assertEquals(listOf(maps), repo.recentApps(1).await { it.isNotEmpty() })

        assertTrue(repo.isSettingsApp(settings))
        assertFalse(repo.isSettingsApp(maps))
        repo.uninstall(maps)
        // A user app is removed through ACTION_DELETE.
        with(started) { assertEquals(Intent.ACTION_DELETE to "package:org.maps", action to dataString) }
        repo.uninstall(notes)
        // A system app, which can't be removed that way, opens its details screen instead.
        with(started) { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:org.notes", action to dataString) }

        // Without the shortcut host permission there are no shortcuts.
        assertEquals(emptyList<ShortcutInfo>(), repo.shortcuts(maps))
        launcherApps.setHasShortcutHostPermission(true)
        // Makes the builder attribute each shortcut to org.maps.
        val mapsContext = object : ContextWrapper(appContext) { override fun getPackageName() = "org.maps" }
        // Ranks are added out of order, and the expected s0 to s3 shows the result is sorted by
        // rank and cut to four, dropping s4.
        listOf(4, 0, 3, 1, 2).forEach {
            launcherApps.addDynamicShortcut(ShortcutInfo.Builder(mapsContext, "s$it").setShortLabel("S$it").setRank(it)
                .setActivity(ComponentName("org.maps", "org.maps.Main")).setIntent(Intent(Intent.ACTION_VIEW)).build())
        }
        val shortcuts = repo.shortcuts(maps)
        assertEquals(listOf("s0", "s1", "s2", "s3"), shortcuts.map { it.id })
        // Has no assertion: it only has to run without throwing.
        repo.startShortcut(maps, shortcuts[0], null)
    }
}
