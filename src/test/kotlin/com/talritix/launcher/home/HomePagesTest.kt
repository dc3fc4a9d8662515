/*
 * Checks the pager's page count through its state description: two pages with the App Library
 * enabled, three while a drag session exists, and back to two after the drag ends. startDrag and
 * cancelDrag are called directly on the view model, so the spare page appears without any gesture,
 * and one swipe left then reaches the library.
 */
package com.talritix.launcher.home

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomePagesTest {
    private val rules = homeRule()
    private val compose = rules.first
    @get:Rule val chain = rules.second

    /** Job 1: the pager shows state.homePages, a spare page while dragging, and the App Library last. */
    @Test
    fun pagerShowsHomePagesASparePageWhileDraggingAndTheLibraryLast() {
        compose.showHome { it.copy(appLibraryEnabled = true) }
        compose.onNodeWithText("Alpha").assertIsDisplayed()
        val pages = compose.onNodeWithTag("home-pages")
        pages.assert(hasStateDescription("Page 1 of 2"))
        // The offset, scale and null arguments do not matter here; only the existence of a drag
        // session does.
        compose.runOnIdle { compose.vm.startDrag(compose.item("Alpha"), Offset.Zero, 1f, null) }
        pages.assert(hasStateDescription("Page 1 of 3"))
        compose.runOnIdle { compose.vm.cancelDrag() }
        pages.assert(hasStateDescription("Page 1 of 2"))
        pages.performTouchInput { swipeLeft() }
        compose.onNodeWithText("App Library").assertIsDisplayed()
        // Page index 1 is the App Library, the last page.
        compose.runOnIdle { assertEquals(1, compose.vm.currentPage) }
    }
}
