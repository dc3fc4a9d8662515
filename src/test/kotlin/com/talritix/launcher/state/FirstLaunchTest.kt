/*
 * Checks the layout a fresh install receives: three extra apps and 22 fillers are installed before
 * one launch, then the dock, first two pages, app count, recents and wallpaper are read from the
 * first ready state.
 */
package com.talritix.launcher.state

import com.talritix.launcher.GlyphPaint
import com.talritix.launcher.installApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlyphPaint::class])
class FirstLaunchTest {
    /** Job 1: the first launch seeds the dock, then pages of 24, everyday apps first, then A→Z. */
    @Test
    fun firstLaunchSeedsTheLayout() {
        listOf("com.spotify.music" to "Spotify", "com.android.settings" to "Settings", "com.google.android.calendar" to "Calendar")
            .forEach { (pkg, label) -> installApp(pkg, label) }
        val fillers = (1..22).map { "App%02d".format(it) }
        // Fillers install App22 first, so page 0 listing App01 to App22 shows label order, not
        // install order.
        val vm = startLauncher(*fillers.reversed().toTypedArray())
        val s = vm.state.value
        // A music app joins the defaults; the dock stops at 4, so Camera goes to the pages.
        assertEquals(listOf("Spotify", "Chrome", "Phone", "Messages"), vm.dock())
        assertEquals(listOf("Calendar", "Settings") + fillers, vm.page(0))
        // Calendar, Settings and the 22 fillers fill page 0's 24 slots exactly, so Camera starts
        // page 1.
        assertEquals(listOf("Camera"), vm.page(1))
        assertEquals(29, s.apps.size)
        assertTrue(s.ready && s.recent.isEmpty())
        assertEquals("ios27_light", s.wallpaper?.id)
    }
}
