/*
 * One Robolectric UI test of entering and leaving edit mode on the real home screen: a long-press
 * on an empty cell, the remove badge, the add-widget button, Done, and a tap on empty space. Each
 * step closes what it opened through the view model (dismissRemove, closeOverlays), so the next
 * step starts from plain edit mode.
 */
package com.talritix.launcher.home

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditModeTest {
    private val rules = homeRule()
    private val compose = rules.first
    @get:Rule val chain = rules.second

    /**
     * Job 4: a long-press on empty grid space enters edit mode; the remove badge opens the remove
     * sheet, "+" the widget picker; "Done" and a tap on empty space leave.
     */
    @Test
    fun emptySpaceLongPressBadgesPlusDoneAndTapLeave(): Unit = with(compose) {
        showHome()
        // Page 0 holds twelve apps, which fill the first rows of the 4-column grid, so the
        // bottom-right cell (3,4) is empty.
        val empty = cell(3, 4)
        longPress(empty)
        runOnIdle { assertTrue(vm.editMode) }
        // The badge sits over the icon's top-left corner.
        val icon = iconBounds("Alpha")
        // A point 4px inside the icon's top-left corner hits the badge rather than the icon body.
        tap(icon.topLeft + Offset(4f, 4f))
        runOnIdle { assertEquals(item("Alpha"), vm.removeDialog); vm.dismissRemove() }
        onNodeWithContentDescription("Add widget").performClick()
        runOnIdle { assertEquals(Overlay.WidgetPicker, vm.overlay); vm.closeOverlays() }
        onNodeWithText("Done").performClick()
        runOnIdle { assertFalse(vm.editMode) }
        // The second round leaves edit mode with a tap on empty space instead of Done.
        longPress(empty)
        runOnIdle { assertTrue(vm.editMode) }
        tap(empty)
        runOnIdle { assertFalse(vm.editMode) }
    }
}
