/*
 * Tests IconCache, which renders an app icon from bundled iOS-style artwork, from a file
 * downloaded through IosIconSource, or from the app's own icon, and keeps finished bitmaps that
 * cached() can look up by app key, style, tint and a flag. The first test covers every IconStyle
 * over a mix of these sources, then cache hits, misses and invalidation. The second checks that
 * every package in IosIconMap has bundled artwork.
 */
package com.talritix.launcher.core

import com.talritix.launcher.app.AppModule
import com.talritix.launcher.appContext
import com.talritix.launcher.core.model.AppCategory
import com.talritix.launcher.core.model.AppInfo
import com.talritix.launcher.core.model.IconStyle
import com.talritix.launcher.core.platform.AppRepository
import com.talritix.launcher.core.platform.BundledIosIcons
import com.talritix.launcher.core.platform.IconCache
import com.talritix.launcher.core.platform.IosIconMap
import com.talritix.launcher.core.platform.IosIconSource
import com.talritix.launcher.installApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IconCacheTest {
    /**
     * Builds an AppInfo whose key pairs the package with a Main activity named after it; the other
     * fields are fixed.
     */
    private fun app(pkg: String) = AppInfo(AppInfo.key(pkg, "$pkg.Main"), pkg, "$pkg.Main", pkg, 0, AppCategory.Other, 0, false)

    @Test
    fun rendersAppIconsInEveryStyle() = runBlocking {
        installApp("org.plain", "Plain")
        val db = AppModule.database(appContext)
        val ios = IosIconSource(appContext)
        val icons = IconCache(appContext, AppRepository(appContext, db.launchHistory(), db.categoryOverrides()), ios, BundledIosIcons(appContext))
        // Writes a PNG where IosIconSource keeps downloaded icons for org.fetched, so that app
        // takes the downloaded path.
        ios.file("org.fetched").outputStream().use { appContext.assets.open("apple-icons/settings.png").copyTo(it) }
        // Bundled artwork (Safari has a glass glyph), Settings, the live Calendar and Clock, a downloaded icon, the app's own.
        val apps = listOf("com.android.chrome", "com.android.settings", "com.google.android.calendar",
            "com.google.android.deskclock", "org.fetched", "org.plain").map(::app)
        for (style in IconStyle.entries) for (a in apps) {
            val icon = icons.icon(a, style)
            // Every source and style must give a bitmap exactly SIZE_PX wide; the message names
            // the failing style and package.
            assertEquals("$style ${a.packageName}", IconCache.SIZE_PX, icon?.width)
        }
        // Not installed and not mapped to artwork, so there is no icon at all.
        assertNull(icons.icon(app("org.missing")))
        // chrome is not installed and has only mapped artwork, so turning those icons off leaves
        // nothing.
        assertNull(icons.icon(app("com.android.chrome"), iosIcons = false))
        assertNotNull(icons.icon(app("org.plain"), iosIcons = false))

        val safari = app("com.android.chrome")
        val first = icons.icon(safari, IconStyle.Tinted, tint = 1)
        // The same app, style and tint return the cached instance.
        assertSame(first, icons.icon(safari, IconStyle.Tinted, tint = 1))
        assertSame(first, icons.cached(safari.key, IconStyle.Tinted, 1, true))
        // A different tint is a separate cache entry.
        assertNotSame(first, icons.icon(safari, IconStyle.Tinted, tint = 2))
        val calendar = app("com.google.android.calendar")
        // The live Calendar is redrawn on every call and never stored, so cached() finds nothing
        // for it.
        assertNotSame(icons.icon(calendar), icons.icon(calendar))
        assertNull(icons.cached(calendar.key, IconStyle.Default, 0xFF5E5CE6.toInt(), true))
        icons.invalidateAll()
        // invalidateAll empties the cache, so even the Safari entry is gone.
        assertNull(icons.cached(safari.key, IconStyle.Tinted, 1, true))
    }

    @Test
    fun everyMappedAppHasBundledArtwork() {
        val bundled = BundledIosIcons(appContext)
        val missing = IosIconMap.packages.keys.filter { bundled.bitmap(it) == null }
        assertEquals(emptyList<String>(), missing)
        // Health, Music, Safari, Files, Notes, Phone and Mail have glass glyphs.
        assertEquals(7, IosIconMap.packages.filter { bundled.glassGlyph(it.key) != null }.values.toSet().size)
    }
}
