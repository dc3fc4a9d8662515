/*
 * Exercises dragging on the home grid, dock and folders by calling drag methods directly with
 * screen offsets, then checks the preview lists and the committed layout. Each test starts the
 * launcher, begins a drag with dragTo, may move it and wait on dwell timers with hold, then ends
 * or cancels it. endDrag commits asynchronously, so results are polled with await. Preview lists
 * show the dragged item's gap as null[].
 */
package com.talritix.launcher.state

import com.talritix.launcher.GlyphPaint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.talritix.launcher.home.DropTarget
import com.talritix.launcher.home.Overlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 3: drags hit-tested by DropTargets over the measured grid, committed to the layout. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlyphPaint::class])
class DragDropTest {
    @Test
    fun reordersOnAPageAndFlipsPagesAtTheEdge() {
        val vm = startLauncher()
        // A cancelled drag moves nothing.
        vm.dragTo("Gamma", cell(0, 0))
        // Cancelling discards the drag, so Gamma keeps its slot in the next preview.
        vm.cancelDrag()
        // Without Alpha the page packs Beta, Delta, Epsilon, Gamma; cell 2 inserts before Epsilon.
        vm.dragTo("Alpha", cell(2, 0))
        // The preview places a null[] gap where Alpha would land, between Delta and Epsilon.
        assertEquals(listOf("Beta", "Delta", "null[]", "Epsilon", "Gamma"), vm.labels(vm.previewPages(vm.state.value.homePages)[0]))
        vm.endDrag()
        // The committed order matches the preview, with the gap replaced by Alpha.
        await { vm.page(0) == listOf("Beta", "Delta", "Alpha", "Epsilon", "Gamma") }

        // Leaving the edge before the dwell ends keeps the page; 650 ms at the edge flips it.
        vm.dragTo("Gamma", Offset(385f, 85f), holdMs = 400)
        // Moving off the edge after 400 ms restarts the dwell, so the page stays 0.
        vm.dragMoved(cell(1, 2)); hold(400)
        assertEquals(0, vm.currentPage)
        // Back at the edge, 650 ms completes the dwell and the current page becomes 1.
        vm.dragMoved(Offset(385f, 85f)); hold(650)
        assertEquals(1, vm.currentPage)
        hold(450)
        // After the flip, the target is the first slot of page 1.
        assertEquals(DropTarget.Home(1, 0), vm.drag?.target)
        vm.endDrag()
        // Gamma is alone on page 1, and page 0 keeps its other four apps.
        await { vm.page(1) == listOf("Gamma") && vm.page(0).size == 4 }
    }

    @Test
    fun movesIntoAndOutOfTheDock() {
        val vm = startLauncher()
        // The dock is full: a home app finds no target there and stays put.
        vm.dragTo("Alpha", Offset(390f, 750f))
        // With a null target, endDrag leaves Alpha where it was.
        assertNull(vm.drag?.target)
        vm.endDrag()
        vm.dragTo("Camera", cell(1, 0))
        // Dragging Camera out of the dock removes it from the dock preview, leaving three items.
        assertEquals(listOf("Chrome", "Phone", "Messages"), vm.labels(vm.previewDock(vm.state.value.dock)))
        vm.endDrag()
        await { vm.dock().size == 3 && vm.page(0).take(3) == listOf("Alpha", "Camera", "Beta") }

        vm.dragTo("Alpha", Offset(390f, 750f))
        // With a slot free, a drag to the dock's right end previews a gap after Messages.
        assertEquals(listOf("Chrome", "Phone", "Messages", "null[]"), vm.labels(vm.previewDock(vm.state.value.dock)))
        vm.endDrag()
        await { vm.dock() == listOf("Chrome", "Phone", "Messages", "Alpha") && "Alpha" !in vm.page(0) }
        // A full dock still reorders its own items.
        vm.dragTo("Alpha", Offset(10f, 750f))
        // x = 10 is the dock's left end, so Alpha moves to the front while the dock keeps four
        // items.
        vm.endDrag()
        await { vm.dock() == listOf("Alpha", "Chrome", "Phone", "Messages") }
    }

    @Test
    fun foldersFormTakeAppsAndLetThemOut() {
        val vm = startLauncher()
        // Over Delta's icon the merge waits for its 380 ms dwell; the folder takes Delta's cell.
        vm.dragTo("Alpha", icon(1, 0), holdMs = 300)
        assertNull(vm.drag?.target)
        // 100 ms more makes 400 ms, past the dwell.
        hold(100)
        vm.endDrag()
        await { vm.page(0) == listOf("Beta", "Folder[Delta, Alpha]", "Epsilon", "Gamma") }

        // The open folder's sheet: 3 columns of 90 px cells.
        val id = vm.state.value.homePages.getValue(0)[1].id
        // Opening the folder sets the overlay that the later drop-out closes; the sheet's metrics
        // are then set by hand to fixed geometry.
        vm.launchItem(vm.state.value.item(id)!!)
        vm.metrics.apply {
            // The grid is inset 15 px inside the sheet, and 3 columns of 90 px fill its 270 px
            // width (335 − 65).
            folderSheet = Rect(50f, 100f, 350f, 400f); folderGrid = Rect(65f, 115f, 335f, 385f)
            folderId = id; folderCellW = 90f; folderColumns = 3; folderItems = vm.state.value.item(id)!!.children
        }
        vm.dragTo("Gamma", Offset(200f, 150f))
        // x gives (200 − 65) / 90 = 1.5, so column 1; y gives 150 − 115 = 35, so row 0; index 0 ×
        // 3 + 1 = 1 puts Gamma between Delta and Alpha.
        assertEquals(DropTarget.Folder(id, 1), vm.drag?.target)
        vm.endDrag()
        await { vm.page(0) == listOf("Beta", "Folder[Delta, Gamma, Alpha]", "Epsilon") }

        // Out past the sheet the folder hides and the home grid takes the drop; the folder closes.
        vm.dragTo("Alpha", Offset(200f, 550f))
        // y = 550 lies below the sheet's bottom at 400, so the home grid takes the drop at slot 3
        // of page 0, after Epsilon.
        assertEquals(DropTarget.Home(0, 3), vm.drag?.target)
        vm.endDrag()
        // Ending the drag outside the folder closes it, leaving no overlay.
        assertEquals(Overlay.None, vm.overlay)
        await { vm.page(0) == listOf("Beta", "Folder[Delta, Gamma]", "Epsilon", "Alpha") }
    }
}
