/*
 * Robolectric UI tests that drag the Alpha icon through the real activity and inspect the view
 * model's drag session while the finger is still down. Both tests use pressAndMove, which leaves
 * the pointer down so that the live session can be checked before an up or a cancel ends the
 * gesture. The target point comes from beforeKappa, which reads the measured grid metrics, so
 * showHome must run first.
 */
package com.talritix.launcher.home

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DragTest {
    private val rules = homeRule()
    private val compose = rules.first
    @get:Rule val chain = rules.second

    /** Presses [from] long enough for a long-press, then moves to [to] (down 40px first, to leave the menu). */
    private fun pressAndMove(from: Offset, to: Offset) {
        compose.onRoot().performTouchInput {
            down(from)
            // The extra 100 ms guarantees the long-press has fired before the first move.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            moveTo(from + Offset(0f, 40f))
            advanceEventTime(100)
            moveTo(to)
        }
        compose.waitForIdle()
    }

    /**
     * The left part of cell (2,1) of the layout without Alpha: Kappa's cell, outside its merge
     * band, so Alpha goes before Kappa, at index 6.
     */
    private fun HomeRule.beforeKappa() = cell(2, 1) - Offset(0.4f * vm.metrics.cellW, 0f)

    /** Job 5: the ghost follows the finger, targets come from dragMoved, release commits. */
    @Test
    fun releaseCommitsTheDropTarget(): Unit = with(compose) {
        showHome()
        // beforeKappa is 0.4 of a cell width left of the centre of cell (2,1), so it lands 0.1 of
        // a cell into it: with 100px cells, 10px from the cell's left edge.
        val to = beforeKappa()
        pressAndMove(iconBounds("Alpha").center, to)
        runOnIdle {
            val session = vm.drag!!
            assertEquals(item("Alpha").id, session.item.id)
            // The ghost is drawn at the finger (within the few pixels the jiggle's tilt shifts it).
            assertTrue((rootToWindow(to) - session.pointer).getDistance() < 8f)
            assertEquals(DropTarget.Home(0, 6), session.target)
            assertTrue(vm.editMode)
        }
        onRoot().performTouchInput { up() }
        // The commit reaches state asynchronously, so the test polls until Alpha sits at 6 and
        // Kappa has moved to 7.
        waitFor { page0().indexOf("Alpha") == 6 && page0().indexOf("Kappa") == 7 }
        runOnIdle { assertNull(vm.drag) }
    }

    /** Job 5: an interrupted gesture cancels the drag and moves nothing. */
    @Test
    fun interruptedGestureCancels(): Unit = with(compose) {
        showHome()
        val before = page0()
        pressAndMove(iconBounds("Alpha").center, beforeKappa())
        runOnIdle { assertEquals(DropTarget.Home(0, 6), vm.drag!!.target) }
        onRoot().performTouchInput { cancel() }
        runOnIdle { assertNull(vm.drag) }
        // Idling before the comparison lets any pending layout write land, so an unchanged page 0
        // means nothing moved.
        waitForIdle()
        assertEquals(before, page0())
    }
}
