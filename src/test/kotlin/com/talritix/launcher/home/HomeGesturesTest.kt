/*
 * One Robolectric UI test of the home gestures that open overlays, with each node found by test
 * tag. A short pull down on the control-center strip, a click and a long click on the search pill,
 * and a swipe down over the pager are each checked through the view model. After each overlay the
 * test calls closeOverlays, so the next gesture starts from the plain home screen; Settings is
 * tracked by settingsOpen rather than by the overlay.
 */
package com.talritix.launcher.home

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeGesturesTest {
    private val rules = homeRule()
    private val compose = rules.first
    @get:Rule val chain = rules.second

    /**
     * Job 9: a pull down at the top-right opens the Control Center; a tap on the search pill or a
     * swipe down on the grid opens Search; a long-press on the pill opens Settings.
     */
    @Test
    fun pullDownTapSwipeAndLongPress(): Unit = with(compose) {
        showHome()
        // The pull starts 2px below the strip's top and runs 100dp down.
        onNodeWithTag("control-center-gesture").performTouchInput { swipeDown(top + 2f, top + 100.dp.toPx()) }
        runOnIdle { assertEquals(Overlay.ControlCenter, vm.overlay); vm.closeOverlays() }
        onNodeWithTag("home-search").performClick()
        onNodeWithTag("spotlight-input").assertExists()
        runOnIdle { assertEquals(Overlay.Search, vm.overlay); vm.closeOverlays() }
        // A 120dp downward swipe centred on the pager opens Search as well.
        onNodeWithTag("home-pages").performTouchInput { swipeDown(centerY - 60.dp.toPx(), centerY + 60.dp.toPx()) }
        runOnIdle { assertEquals(Overlay.Search, vm.overlay); vm.closeOverlays() }
        onNodeWithTag("home-search").performTouchInput { longClick() }
        runOnIdle { assertTrue(vm.settingsOpen) }
    }
}
