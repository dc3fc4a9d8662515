/*
 * Drives the view model's launch path and the activity's new-intent handling under Robolectric.
 * Launches are checked through the shadow application's record of started activities. HOME
 * handling is checked through intents delivered to the live activity held by startLauncher's
 * scenario.
 */
package com.talritix.launcher.state

import android.app.Application
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.test.platform.app.InstrumentationRegistry
import com.talritix.launcher.appContext
import com.talritix.launcher.GlyphPaint
import com.talritix.launcher.StartingLauncherApps
import com.talritix.launcher.home.Overlay
import com.talritix.launcher.installApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlyphPaint::class, StartingLauncherApps::class])
class LaunchTest {
    /**
     * Pops the next recorded activity start, or null when there is none; each call consumes one,
     * so a later call sees only newer starts.
     */
    private fun started() = shadowOf(appContext as Application).nextStartedActivity

    /** Job 2: an app launches, is recorded and closes overlays; Settings opens ours; a folder opens. */
    @Test
    fun launchesAppsAndOpensFolders() {
        installApp("com.android.settings", "Settings")
        val vm = startLauncher()
        vm.openSearch()
        // Launched while search is open, so the next assertion shows that the launch itself closed
        // the overlay.
        vm.launchItem(vm.item("Alpha"))
        assertEquals(Overlay.None, vm.overlay)
        assertEquals("com.example.alpha.Main", started()?.component?.className)
        // Recents update asynchronously, hence the wait rather than a direct check.
        await { vm.state.value.recent.map { it.label } == listOf("Alpha") }
        vm.launchItem(vm.item("Settings"))
        assertTrue(vm.settingsOpen)
        // Null means the Settings item opened the launcher's own settings without starting any
        // activity.
        assertNull(started())
        val folder = vm.makeFolder("Beta", "Gamma")
        vm.launchItem(folder)
        assertEquals(Overlay.Folder(folder.id), vm.overlay)
    }

    /** Job 6: a HOME intent closes settings, overlays, the remove sheet and edit mode. */
    @Test
    fun homeIntentReturnsHome() {
        val vm = startLauncher()
        vm.openSettings(); vm.openSearch(); vm.askRemove(vm.item("Alpha"))
        vm.startDrag(vm.item("Beta"), Offset.Zero, 100f, null)
        fun deliver(i: Intent) = scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, i) }
        // A non-HOME intent must leave settings, the remove sheet and edit mode as they were.
        deliver(Intent(Intent.ACTION_VIEW))
        assertTrue(vm.settingsOpen && vm.editMode && vm.removeDialog != null)
        deliver(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME))
        assertEquals(listOf(false, Overlay.None, null, false, null), listOf(vm.settingsOpen, vm.overlay, vm.removeDialog, vm.editMode, vm.drag))
    }
}
