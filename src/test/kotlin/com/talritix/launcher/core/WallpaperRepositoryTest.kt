/*
 * Tests WallpaperRepository, which loads built-in and bundled wallpapers, imports a custom photo
 * and mirrors the current wallpaper to the system. load returns whether it worked. On success it
 * publishes a wallpaper in current with sharp and blurred bitmaps, a luminance, and optional
 * landscape and dark variants. preview renders a wallpaper without changing current. The tests
 * cover choosing a wallpaper, failures that leave current alone, and writing to WallpaperManager
 * through a recording shadow.
 */
package com.talritix.launcher.core

import com.talritix.launcher.SystemWallpapers
import android.app.WallpaperManager
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import com.talritix.launcher.appContext
import com.talritix.launcher.core.platform.WallpaperRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class WallpaperRepositoryTest {
    private val repo = WallpaperRepository(appContext)

    @Test
    fun choosesAWallpaper() = runBlocking {
        assertTrue(repo.load("ios27_light"))
        val light = repo.current.value!!
        // The bundled portrait asset is 96 by 192 pixels, and its landscape variant is 192 wide.
        assertEquals(96 to 192, light.sharp.width to light.sharp.height)
        assertEquals(192, light.landscape?.sharp?.width)
        // forWindow picks a bitmap by width and dark mode: wide and dark give the dark variant's
        // landscape bitmap.
        assertSame(light.dark?.landscape, light.forWindow(wide = true, darkMode = true))
        assertTrue(light.luminance in 0f..1f && light.blurred.width > 0)
        assertTrue(repo.load("ios27_dark"))
        // The dark wallpaper has no dark variant of its own.
        assertEquals("ios27_dark" to null, repo.current.value?.id to repo.current.value?.dark)
        assertNotNull(repo.current.value?.landscape)
        for (mesh in WallpaperRepository.builtIns) {
            assertTrue(repo.load(mesh.id))
            // Generated meshes render at the fixed width W.
            assertEquals(WallpaperRepository.W, repo.current.value?.sharp?.width)
            assertNotNull(repo.preview(mesh.id))
        }
        assertNotNull(repo.preview("ios27_light"))
        // An unknown id has no preview and cannot be loaded.
        assertNull(repo.preview("nope"))
        assertFalse(repo.load("nope"))

        val photo = File(appContext.cacheDir, "photo.png")
        // A bundled landscape image serves as the photo, so the imported wallpaper is 192 wide.
        photo.outputStream().use { appContext.assets.open("wallpapers/ios27_dark_landscape.png").copyTo(it) }
        assertTrue(repo.importCustom(Uri.fromFile(photo)))
        assertEquals(WallpaperRepository.CUSTOM_ID to 192, repo.current.value?.id to repo.current.value?.sharp?.width)
        assertTrue(repo.hasCustom)
        assertTrue(repo.load("mesh_sky"))
        // The custom image stays stored after switching away and can be chosen again by CUSTOM_ID.
        assertTrue(repo.load(WallpaperRepository.CUSTOM_ID))
        assertEquals(WallpaperRepository.CUSTOM_ID, repo.current.value?.id)
    }

    @Test
    fun aFailedLoadKeepsTheCurrentWallpaper() = runBlocking {
        // Downloads fail fast: HTTPS goes to a closed local port.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "9")
        try {
            // This wallpaper needs a download, which fails, so current is then the first built-in.
            assertFalse(repo.load("ios27_blue"))
            assertEquals(WallpaperRepository.builtIns.first().id, repo.current.value?.id)
            assertTrue(repo.load("mesh_dusk"))
            assertFalse(repo.load("ios27_pink"))
            assertFalse(repo.importCustom(Uri.fromFile(File(appContext.cacheDir, "none.png"))))
            // Neither the failed load nor the import of a missing file replaced mesh_dusk.
            assertEquals("mesh_dusk", repo.current.value?.id)
        } finally {
            // System properties are shared by the whole JVM, so they are cleared even when an
            // assertion fails.
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
    }

    @Test
    @Config(shadows = [SystemWallpapers::class])
    fun mirrorsTheWallpaperToTheSystem() = runBlocking {
        // The recorded map persists across tests; emptying it keeps the key checks exact.
        SystemWallpapers.set.clear()
        // Before this instance has loaded anything, mirroring fails.
        assertFalse(repo.applyToSystem(lock = true, home = true))
        repo.load("mesh_rose")
        assertTrue(repo.applyToSystem(lock = true, home = false))
        // Only the lock flag was written.
        assertEquals(setOf(WallpaperManager.FLAG_LOCK), SystemWallpapers.set.keys)
        assertTrue(repo.applyToSystem(lock = false, home = true))
        // The home screen receives the very bitmap that current holds, not a copy.
        assertSame(repo.current.value?.sharp?.asAndroidBitmap(), SystemWallpapers.set[WallpaperManager.FLAG_SYSTEM])
    }
}
