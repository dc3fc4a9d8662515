/*
 * Checks wallpaper selection through LauncherViewModel against StoreStandIn. A chosen wallpaper is
 * fetched once, saved under filesDir/wallpapers and reused, and a failed fetch keeps the current
 * wallpaper. Previews are fetched at width 240, are not saved, and a repeated preview costs no
 * second request.
 */
package com.talritix.launcher.core.platform

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.talritix.launcher.home.LauncherViewModel
import com.talritix.launcher.stubs.StoreStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WallpaperDownloadTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var store: StoreStandIn

    @Before fun startStore() { store = StoreStandIn().start() }
    @After fun stopStore() = store.stop()

    /**
     * Turns the callback-based setWallpaper into a plain Boolean by polling until the callback has
     * stored its result.
     */
    private fun LauncherViewModel.select(id: String): Boolean {
        var ok: Boolean? = null
        setWallpaper(id) { ok = it }
        waitFor { ok != null }
        return ok!!
    }

    @Test
    fun downloadsStoresAndReusesAWallpaperAndKeepsTheCurrentOneOnError() {
        val vm = launcherViewModel()
        // Waits for the startup wallpaper so later state checks do not race with it.
        waitFor { vm.state.value.wallpaper?.id == "ios27_light" }
        // Counts requests by file name, whose case differs from the id: id ios27_blue is requested
        // as iOS27_Blue.png.
        val fetches = { name: String -> store.requests.count { "/$name.png" in it } }

        assertTrue(vm.select("ios27_blue"))
        assertEquals("ios27_blue", vm.state.value.wallpaper?.id)
        assertTrue(File(context.filesDir, "wallpapers/ios27_blue.png").exists())
        assertTrue(vm.select("mesh_sky"))
        assertTrue(vm.select("ios27_blue"))
        // Blue, then mesh_sky, then blue again costs one fetch for blue, so the second selection
        // reads the saved file.
        assertEquals(1, fetches("iOS27_Blue"))

        // While failing is set, requests to StoreStandIn fail, so the selection must report false.
        store.failing = true
        assertFalse(vm.select("ios27_orange"))
        assertEquals("ios27_blue", vm.state.value.wallpaper?.id)
        assertFalse(File(context.filesDir, "wallpapers/ios27_orange.png").exists())

        store.failing = false
        val preview = runBlocking { vm.wallpaperPreview("ios27_pink") }!!
        runBlocking { vm.wallpaperPreview("ios27_pink") }
        assertEquals(240, preview.width)
        // The preview request carries w=240 and matches only once over the two preview calls.
        assertEquals(1, store.requests.count { it.endsWith("/iOS27_Pink.png?w=240") })
        assertFalse(File(context.filesDir, "wallpapers/ios27_pink.png").exists())
    }
}
