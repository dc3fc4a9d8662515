/*
 * Opens five layers on the home screen at once, then presses Back five times. After each press,
 * exactly one layer must be gone, in a fixed order.
 */
package com.talritix.launcher.home

import androidx.compose.ui.geometry.Rect
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackTest {
    private val rules = homeRule()
    private val compose = rules.first
    @get:Rule val chain = rules.second

    /** Job 10: Back closes sheet, menu, overlay, edit mode in turn, then returns to page 0. */
    @Test
    fun backClosesTheTopmostLayerThenReturnsToPageZero(): Unit = with(compose) {
        showHome { it.copy(appLibraryEnabled = true) }
        val alpha = item("Alpha")
        // Everything is set in one pass on the idle UI thread. The removal dialog is opened before
        // the context menu but closed first, so Back follows a fixed priority, not the reverse of
        // the opening order.
        runOnIdle {
            vm.currentPage = 1
            vm.enterEditMode()
            vm.openSearch()
            vm.askRemove(alpha)
            vm.showContextMenu(alpha, Rect(0f, 0f, 50f, 50f))
        }
        waitForIdle()
        // The layers are listed in the order Back closes them, so each press flips the next entry.
        fun layers() = listOf(vm.removeDialog != null, vm.contextMenu != null, vm.overlay != Overlay.None, vm.editMode, vm.currentPage)
        assertEquals(listOf(true, true, true, true, 1), layers())
        back(); assertEquals(listOf(false, true, true, true, 1), layers())
        back(); assertEquals(listOf(false, false, true, true, 1), layers())
        back(); assertEquals(listOf(false, false, false, true, 1), layers())
        back(); assertEquals(listOf(false, false, false, false, 1), layers())
        back(); assertEquals(listOf(false, false, false, false, 0), layers())
    }
}
