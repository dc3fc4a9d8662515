/*
 * Robolectric UI test of the folder overlay on a fixed 411×891dp screen, which keeps the sheet's
 * geometry and page size stable. It files ten apps into one folder with makeFolder, opens it,
 * swipes to page 2 and launches from there, renames the folder twice, then drags a child out in
 * edit mode. The sheet rectangle from the metrics is in window space and goes through windowToRoot
 * before it is used for touch input.
 */
package com.talritix.launcher.home

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.talritix.launcher.core.model.ItemType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FolderOverlayTest {
    private val rules = homeRule()
    private val compose = rules.first
    @get:Rule val chain = rules.second

    /**
     * Alpha comes first, so the folder takes Alpha's place; of the twelve page-0 apps, only Nu and
     * Zeta stay outside the folder.
     */
    private val children = listOf("Alpha", "Beta", "Delta", "Epsilon", "Eta", "Gamma", "Iota", "Kappa", "Lambda", "Mu")

    private fun HomeRule.folder() = firstOf(ItemType.Folder)

    private fun HomeRule.rename(to: String) {
        // rename clicks the clickable node showing the current title, replaces the text of the
        // node that accepts text, and commits with the IME action; it reads the title from the
        // view model, so it follows earlier renames.
        onNode(hasClickAction() and hasText(folder().title!!)).performClick()
        onNode(hasSetTextAction()).performTextReplacement(to)
        onNode(hasSetTextAction()).performImeAction()
    }

    /** Job 7: the folder's children in pages with dots, tap launches, rename, drag out. */
    @Test
    fun pagesTapRenameAndDragOut(): Unit = with(compose) {
        showHome()
        makeFolder(item(children[0]), *children.drop(1).map { item(it) }.toTypedArray())
        tap(iconBounds("Folder").center)
        // Ten children on 3×3 pages: two pages.
        onNodeWithContentDescription("Page 1 of 2").assertExists()
        val sheet = vm.metrics.folderSheet!!
        // From the pager's right edge to its left one, clear of the icons.
        onRoot().performTouchInput {
            // Both ends are inset 20px so the swipe starts and stops inside the sheet, away from
            // the icons.
            swipe(windowToRoot(sheet.centerRight) - Offset(20f, 0f), windowToRoot(sheet.centerLeft) + Offset(20f, 0f))
        }
        onNodeWithContentDescription("Page 2 of 2").assertExists()
        // gapDp 5 matches the folder's label gap; Mu, the tenth child, is the only icon on page 2.
        tap(iconBounds("Mu", gapDp = 5).center)
        waitFor { launched("Mu") }
        // Launching from the folder also closes the overlay.
        runOnIdle { assertEquals(Overlay.None, vm.overlay) }

        // The title keeps 30 characters; a blank one becomes "Folder".
        tap(iconBounds("Folder").center)
        rename("x".repeat(40))
        // Forty characters go in and only the first 30 are kept.
        waitFor { folder().title == "x".repeat(30) }
        rename("  ")
        waitFor { folder().title == "Folder" }

        // In edit mode, drag Beta out of the sheet onto the free cell after the home row.
        runOnIdle { vm.enterEditMode() }
        val from = iconBounds("Beta", gapDp = 5).center
        // Row 0 holds Folder, Nu and Zeta, so cell (3,0) is the free cell after them.
        val to = cell(3, 0)
        onRoot().performTouchInput {
            down(from)
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            moveTo(from + Offset(0f, 40f))
            advanceEventTime(100)
            moveTo(to)
        }
        // With the finger still down past the sheet, the folder is hidden for the drag.
        runOnIdle { assertEquals(true, vm.folderHiddenForDrag) }
        onRoot().performTouchInput { up() }
        waitFor { page0() == listOf("Folder", "Nu", "Zeta", "Beta") }
        runOnIdle { assertEquals(Overlay.None, vm.overlay) }
        // The other nine children keep their order; only Beta is gone.
        assertEquals(children - "Beta", folder().children.map { vm.app(it.appKey)!!.label })
    }
}
