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
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            moveTo(from + Offset(0f, 40f))
            moveTo(to)
        }
        compose.waitForIdle()
    }

    /** Job 5: the ghost follows the finger, targets come from dragMoved, release commits. */
    @Test
    fun releaseCommitsTheDropTarget(): Unit = with(compose) {
        showHome()
        val to = cell(0, 1)
        pressAndMove(iconBounds("Alpha").center, to)
        runOnIdle {
            val session = vm.drag!!
            assertEquals(item("Alpha").id, session.item.id)
            // The ghost is drawn at the finger.
            assertTrue((rootToWindow(to) - session.pointer).getDistance() < 2f)
            // Cell (0,1) is after the first row's three other apps.
            assertEquals(DropTarget.Home(0, 3), session.target)
            assertTrue(vm.editMode)
        }
        onRoot().performTouchInput { up() }
        waitFor { page0().indexOf("Alpha") == 3 }
        runOnIdle { assertNull(vm.drag) }
    }

    /** Job 5: an interrupted gesture cancels the drag and moves nothing. */
    @Test
    fun interruptedGestureCancels(): Unit = with(compose) {
        showHome()
        val before = page0()
        pressAndMove(iconBounds("Alpha").center, cell(0, 1))
        runOnIdle { assertEquals(DropTarget.Home(0, 3), vm.drag!!.target) }
        onRoot().performTouchInput { cancel() }
        runOnIdle { assertNull(vm.drag) }
        waitForIdle()
        assertEquals(before, page0())
    }
}
