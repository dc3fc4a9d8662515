/*
 * Robolectric UI test of icon taps on a fixed 411×891dp screen, with StartingLauncherApps as an
 * extra shadow. Launches are read from the application shadow's next started activity. It checks
 * that taps in edit mode start nothing, that taps outside edit mode launch home and dock apps, and
 * that a tap on a folder opens the folder overlay.
 */
package com.talritix.launcher.home

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performClick
import com.talritix.launcher.StartingLauncherApps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [StartingLauncherApps::class])
class IconTapTest {
    private val rules = homeRule()
    private val compose = rules.first
    @get:Rule val chain = rules.second

    /**
     * nextStartedActivity takes the intent off the shadow's queue, so each check sees only the
     * launches since the previous one.
     */
    private fun HomeRule.started() = shadowOf(activity.application as Application).nextStartedActivity?.component?.packageName

    /** Job 2: a tap on a home or dock icon launches its app, on a folder opens it; not in edit mode. */
    @Test
    fun tapLaunchesOrOpensOnlyOutsideEditMode(): Unit = with(compose) {
        // The folder holds Beta and Gamma, and makeFolder returns with edit mode off.
        val folder = run { showHome(); makeFolder(item("Beta"), item("Gamma")) }
        runOnIdle { vm.enterEditMode() }
        tap(iconBounds("Alpha").center)
        // In edit mode the tap launches nothing, leaves edit mode on and opens no remove sheet.
        runOnIdle { assertNull(started()); assertEquals(true, vm.editMode); assertNull(vm.removeDialog) }
        runOnIdle { vm.exitEditMode() }
        tap(iconBounds("Alpha").center)
        assertEquals("com.example.alpha", started())
        waitFor { launched("Alpha") }
        // The match is limited to nodes under the bottom dock, so the click hits the dock's Chrome
        // icon.
        onNode(hasContentDescription("Chrome") and hasAnyAncestor(hasTestTag("bottom-dock"))).performClick()
        assertEquals("com.android.chrome", started())
        tap(iconBounds("Folder").center)
        runOnIdle { assertEquals(Overlay.Folder(folder.id), vm.overlay) }
    }
}
