/*
 * Exercises preference, wallpaper and backup calls. Callback-style calls report through done,
 * which result() reads back. Each check then waits until the view model's state shows the change.
 */
package com.talritix.launcher.state

import android.app.WallpaperManager
import android.net.Uri
import com.talritix.launcher.appContext
import com.talritix.launcher.GlyphPaint
import com.talritix.launcher.SystemWallpapers
import com.talritix.launcher.core.model.IconStyle
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 7: preferences, wallpaper and backup through the view model. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlyphPaint::class, SystemWallpapers::class])
class PrefsBackupTest {
    private var done: Boolean? = null
    /**
     * Waits until a callback sets done, then returns it and clears it, so the next result() waits
     * for a fresh answer.
     */
    private fun result(): Boolean { await { done != null }; return done!!.also { done = null } }

    @Test
    fun iconPrefsClearTheIconCache() {
        val vm = startLauncher()
        val alpha = vm.app(vm.item("Alpha").appKey)!!
        val p = vm.state.value.prefs
        // Keyed with the prefs captured before any change, so after the style switch it probes the
        // old entry.
        fun cached() = vm.icons.cached(alpha.key, p.iconStyle, p.iconTintArgb.toInt(), p.iosIcons)
        // Loads the icon once, so the cache holds an entry to lose.
        runBlocking { vm.icon(alpha) }
        vm.updatePrefs { it.copy(showLabels = false) }
        await { !vm.state.value.prefs.showLabels }
        // A label change keeps cached icons; only the style change below drops them.
        assertNotNull(cached())
        vm.updatePrefs { it.copy(iconStyle = IconStyle.Tinted) }
        await { vm.state.value.prefs.iconStyle == IconStyle.Tinted && cached() == null }
        vm.completeOnboarding()
        await { vm.state.value.prefs.onboardingDone }
    }

    @Test
    fun wallpapersAreChosenImportedAndMirrored() {
        val vm = startLauncher()
        vm.setWallpaper("mesh_sky") { done = it }
        assertTrue(result())
        await { vm.state.value.prefs.wallpaperId == "mesh_sky" && vm.state.value.wallpaper?.id == "mesh_sky" }
        vm.setWallpaper("nope") { done = it }
        assertFalse(result())
        // An unknown id reports false and leaves the saved wallpaper alone.
        assertEquals("mesh_sky", vm.state.value.prefs.wallpaperId)

        SystemWallpapers.set.clear()
        vm.applyWallpaperToSystem(lock = true, home = false) { done = it }
        assertTrue(result())
        // SystemWallpapers.set is keyed by WallpaperManager flags, so a lock-only apply records
        // FLAG_LOCK alone.
        assertEquals(setOf(WallpaperManager.FLAG_LOCK), SystemWallpapers.set.keys)

        val photo = File(appContext.cacheDir, "photo.png")
        // A bundled wallpaper is copied to a cache file so it can be imported through a file Uri;
        // the import is saved under the id custom.
        appContext.assets.open("wallpapers/ios27_dark_landscape.png").use { it.copyTo(photo.outputStream()) }
        vm.importWallpaper(Uri.fromFile(photo)) { done = it }
        assertTrue(result())
        await { vm.state.value.prefs.wallpaperId == "custom" && vm.state.value.wallpaper?.id == "custom" }

        vm.updatePrefs { it.copy(iconStyle = IconStyle.Tinted, showLabels = false) }
        vm.applyPreviewAppearance { done = it }
        assertTrue(result())
        // The preview appearance overrides the tinted, unlabelled prefs just set: ios27_light,
        // default icons and labels shown.
        await { vm.state.value.prefs.let { it.wallpaperId == "ios27_light" && it.iconStyle == IconStyle.Default && it.showLabels } }
    }

    @Test
    fun backupsRestoreAndResetRepopulates() {
        val vm = startLauncher()
        val first = vm.page(0)
        val text = runBlocking { vm.exportBackup() }
        vm.makeFolder("Alpha", "Beta")
        vm.updatePrefs { it.copy(showLabels = false) }
        await { !vm.state.value.prefs.showLabels }
        val changed = vm.page(0)
        // Truncated JSON is refused, and neither layout nor prefs change.
        assertFalse(runBlocking { vm.importBackup("{\"items\": [") })
        assertEquals(changed to false, vm.page(0) to vm.state.value.prefs.showLabels)
        assertTrue(runBlocking { vm.importBackup(text) })
        await { vm.page(0) == first && vm.state.value.prefs.showLabels }

        vm.makeFolder("Alpha", "Beta")
        vm.resetLayout()
        // Resetting rebuilds the same first page as the first launch and drops the new folder.
        await { vm.page(0) == first }
    }
}
