/*
 * Drives the launcher's home screen under Robolectric at a phone-sized configuration with sixteen
 * extra apps installed, covering edit-mode drag and drop, paging, back navigation and haptic
 * feedback. Each test runs inside `with(compose)`, so the private HomeRule extensions act on one
 * shared touch gesture. lift presses and holds, moveTo continues the gesture and release ends it,
 * so they must run in that order with no other touch input between them. Assertions read
 * view-model state through runOnIdle or waitFor, which lets queued recomposition and coroutine
 * work settle first.
 */
package com.talritix.launcher.home

import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.children
import com.talritix.launcher.core.model.Container
import com.talritix.launcher.core.model.ItemType
import com.talritix.launcher.installApp
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A phone-sized home with 30 apps: two home pages, Chrome and Phone in the dock. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h850dp")
class TwoPageHomeTest {
    /**
     * homeRule takes the app-installing setup lambda and returns a pair. Its first element is the
     * HomeRule that every test uses as its receiver. Its second element is the rule JUnit applies.
     */
    private val rules = homeRule { (1..16).forEach { installApp("com.example.omega$it", "Omega $it") } }
    private val compose = rules.first
    @get:Rule val chain = rules.second

    /** Presses [from] past the long-press timeout, then moves to [to] in steps, the finger held down. */
    private fun HomeRule.lift(from: Offset, to: Offset) {
        onRoot().performTouchInput {
            down(from)
            // Time moves 100 ms past the long-press timeout before any movement, so the press
            // registers as a long press while the finger is still on its starting point.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            // The move is split into ten interpolated steps 16 ms apart and ends exactly on `to`.
            // For example, from (0,0) to (100,50), step 3 lands at (30,15).
            for (i in 1..10) { moveTo(from + (to - from) * (i / 10f)); advanceEventTime(16) }
        }
        // Waiting here lets the drag state settle before callers inspect vm.drag.
        waitForIdle()
    }

    /**
     * Both helpers continue the gesture that lift opened, and neither presses down again. release
     * lifts the finger and ends the gesture.
     */
    private fun HomeRule.moveTo(to: Offset) { onRoot().performTouchInput { moveTo(to) }; waitForIdle() }
    private fun HomeRule.release() { onRoot().performTouchInput { up() }; waitForIdle() }

    /** Holds the finger still for [ms], letting the view model's dwell timers run. */
    private fun HomeRule.hold(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); waitForIdle() }

    /**
     * While vm.drag is non-null, the expected page total is 3 rather than 2, so the second page
     * during a drag must read "Page 2 of 3".
     */
    private fun HomeRule.pagerShows(page: Int) =
        onNodeWithTag("home-pages").assert(hasStateDescription("Page $page of ${if (vm.drag != null) 3 else 2}"))

    @Test
    fun dockIconDragsOntoAnEmptyCellOfTheHomeGrid(): Unit = with(compose) {
        showHome()
        // currentPage is zero-based, so the value 1 selects the page that pagerShows(2) then
        // checks.
        runOnIdle { vm.enterEditMode(); vm.currentPage = 1 }
        waitForIdle()
        pagerShows(2)
        // Requiring a bottom-dock ancestor picks the dock copy of the icon rather than any
        // same-labelled icon on a page.
        val chrome = onNode(hasContentDescription("Chrome") and hasAnyAncestor(hasTestTag("bottom-dock")))
            .fetchSemanticsNode().boundsInRoot.center
        val empty = cell(3, 3)
        lift(chrome, empty)
        // The expected target is page 1 at an index equal to that page's item count, one past its
        // last item.
        runOnIdle { assertEquals(DropTarget.Home(1, vm.state.value.homePages.getValue(1).size), vm.drag!!.target) }
        release()
        waitFor { item("Chrome").container == Container.Home }
        assertEquals(1, item("Chrome").page)
    }

    @Test
    fun iconHeldAtTheEdgeMovesToTheNextPage(): Unit = with(compose) {
        showHome()
        runOnIdle { vm.enterEditMode() }
        val m = vm.metrics
        // The drop point is 4 px inside the grid's right edge and two cell heights below its top.
        // It is given in window coordinates and mapped to root coordinates.
        lift(iconBounds("Alpha").center, windowToRoot(Offset(m.grid.right - 4f, m.grid.top + m.cellH * 2)))
        // Holding at the edge for 1200 ms lets the dwell timer switch the pager to the second page
        // before the finger moves on.
        hold(1200)
        pagerShows(2)
        moveTo(cell(3, 3))
        runOnIdle { assertNotNull(vm.drag!!.target) }
        release()
        // Page 1 is the second page, since pages count from zero.
        waitFor { item("Alpha").page == 1 }
    }

    @Test
    fun mergeGoesIntoTheIconDrawnUnderTheFinger(): Unit = with(compose) {
        showHome()
        runOnIdle { vm.enterEditMode() }
        val beta = iconBounds("Beta").center
        // Lifted and moved below its icon: the placeholder keeps Beta's cell, Delta is drawn after it.
        lift(beta, beta + Offset(0f, 40f))
        moveTo(iconBounds("Delta").center)
        // The 500 ms hold over the other icon lets the merge dwell fire before release.
        hold(500)
        release()
        waitFor { vm.state.value.homePages[0].orEmpty().any { it.type == ItemType.Folder } }
        // The folder's children are listed target first and dragged icon second.
        assertEquals(listOf("Delta", "Beta"), firstOf(ItemType.Folder).children.map { vm.app(it.appKey)?.label })
    }

    @Test
    fun backFromTheAppLibraryReturnsToTheFirstPage(): Unit = with(compose) {
        // With the app library enabled there are three pages, so index 2 is the last one.
        showHome { it.copy(appLibraryEnabled = true) }
        runOnIdle { vm.currentPage = 2 }
        waitForIdle()
        onNodeWithTag("home-pages").assert(hasStateDescription("Page 3 of 3"))
        // Back goes straight to index 0, not to the page before the current one.
        back()
        onNodeWithTag("home-pages").assert(hasStateDescription("Page 1 of 3"))
        runOnIdle { assertEquals(0, vm.currentPage) }
    }

    /** The haptic feedback each of the window's views performed last (-1: none). */
    private fun HomeRule.haptics(): Set<Int> {
        // walk flattens the view tree depth-first, parent before children.
        fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.children?.flatMap { walk(it) }?.toList() ?: emptyList())
        // Collecting into a set collapses duplicates. With haptics off, every view reports -1 and
        // the set is exactly {-1}.
        return walk(activity.window.decorView).map { shadowOf(it).lastHapticFeedbackPerformed() }.toSet()
    }

    @Test
    fun longPressSkipsTheHapticTickWhileHapticsAreOff(): Unit = with(compose) {
        showHome { it.copy(hapticsEnabled = false) }
        longPress(iconBounds("Alpha").center)
        assertEquals(setOf(-1), haptics())
        back()
        runOnIdle { vm.updatePrefs { it.copy(hapticsEnabled = true) } }
        // waitFor makes sure the preference change has reached state before the second long press
        // is judged.
        waitFor { vm.state.value.prefs.hapticsEnabled }
        longPress(iconBounds("Alpha").center)
        // Membership is checked rather than equality because views that never fired still
        // contribute -1 to the set.
        assertTrue(HapticFeedbackConstants.LONG_PRESS in haptics())
    }
}
