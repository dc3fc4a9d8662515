/*
 * Plain JUnit tests of DropTargets.hitTest over hand-built HomeMetrics, with no UI. metrics()
 * fills the grid, the packed pages and the dock, and hit() calls hitTest with page 0, a fixed 20f
 * last argument and, by default, app 9 as the dragged item. Each test then changes one part of the
 * metrics (drawnPages, dockItems or the folder fields) and checks the resulting DropTarget or the
 * whole HitResult.
 */
package com.talritix.launcher.home

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.talritix.launcher.core.model.Container
import com.talritix.launcher.core.model.HomeItem
import com.talritix.launcher.core.model.ItemType
import com.talritix.launcher.core.model.LayoutSpec
import com.talritix.launcher.dragdrop.DropTargets
import com.talritix.launcher.dragdrop.HitResult
import com.talritix.launcher.dragdrop.HomeMetrics
import org.junit.Assert.assertEquals
import org.junit.Test

class DropTargetsTest {
    private fun item(id: Long, c: Container = Container.Home, type: ItemType = ItemType.App) =
        HomeItem(id, c, 0, id.toInt(), type)

    private val app = item(9)
    private val widget = item(8, type = ItemType.Widget)

    /** A 4×5 grid of 100px cells from y 100, holding apps 1-3, and a dock of two apps below. */
    private fun metrics() = HomeMetrics().apply {
        spec = LayoutSpec(4, 5, 4, false, false, false, 3, 3)
        grid = Rect(0f, 100f, 400f, 600f)
        cellW = 100f; cellH = 100f
        // With 4 columns, first-fit packing puts apps 1, 2 and 3 in row 0 at columns 0, 1 and 2,
        // and each column is 100px wide.
        renderedPages = GridPacker.pack(mapOf(0 to listOf(item(1), item(2), item(3))), 4, 5)
        // drawnPages starts out equal to renderedPages, so hits see the layout the grid renders
        // until a test replaces it.
        drawnPages = renderedPages
        dock = Rect(0f, 650f, 400f, 750f)
        dockItems = listOf(item(21, Container.Dock), item(22, Container.Dock))
    }

    private fun HomeMetrics.hit(x: Float, y: Float, dragged: HomeItem = app, folderOpen: Boolean = false) =
        DropTargets.hitTest(this, Offset(x, y), dragged, 0, folderOpen, 20f)

    @Test
    fun homeGridMergeInsertAndEdge() {
        val m = metrics()
        // Default metrics, with nothing measured, give no target, 0 and false even at a point that
        // hits an app on the filled grid.
        assertEquals(HitResult(null, 0, false), HomeMetrics().hit(150f, 142f))
        // Over app 2's icon: merge; a widget there inserts before it instead.
        assertEquals(DropTarget.MergeInto(2), m.hit(150f, 142f).target)
        assertEquals(DropTarget.Home(0, 1), m.hit(150f, 142f, widget).target)
        // Drawn with the preview's placeholder in app 2's cell: that cell inserts, app 2 merges where drawn.
        m.drawnPages = GridPacker.pack(mapOf(0 to listOf(item(1), item(LauncherViewModel.PLACEHOLDER_ID), item(2), item(3))), 4, 5)
        assertEquals(DropTarget.Home(0, 1), m.hit(150f, 142f).target)
        // x 250 falls in column 2, where app 2 is now drawn. The next check, at (10, 350), lands
        // in empty row 2 beside the left edge: it inserts at index 3, after the three apps, with
        // -1 as the second field.
        assertEquals(DropTarget.MergeInto(2), m.hit(250f, 142f).target)
        // Near the left edge: page-flip signal, insertion after the last item.
        assertEquals(HitResult(DropTarget.Home(0, 3), -1, false), m.hit(10f, 350f))
        // Outside the grid: no target.
        assertEquals(null, m.hit(200f, 20f).target)
    }

    @Test
    fun dockSlotsMergeAndCapacity() {
        val m = metrics()
        // With two dock items across 400px, x 50 inserts at slot 0, x 100 merges into item 21, and
        // x 390 appends at slot 2.
        assertEquals(DropTarget.Dock(0), m.hit(50f, 700f).target)
        assertEquals(DropTarget.MergeInto(21), m.hit(100f, 700f).target)
        assertEquals(DropTarget.Dock(2), m.hit(390f, 700f).target)
        // A full dock refuses items from elsewhere but still reorders its own.
        m.dockItems = (21L..24L).map { item(it, Container.Dock) }
        assertEquals(null, m.hit(50f, 700f).target)
        // The dragged item 23 is already in the dock, so the full dock still gives it a slot.
        assertEquals(DropTarget.Dock(1), m.hit(95f, 700f, item(23, Container.Dock)).target)
    }

    @Test
    fun openFolderTakesPriorityAndLeaving() {
        val m = metrics().apply {
            // The folder grid starts at x 60 and has 3 columns of 100px.
            folderId = 77; folderSheet = Rect(50f, 200f, 350f, 500f); folderGrid = Rect(60f, 210f, 340f, 490f)
            folderCellW = 100f; folderColumns = 3
            folderItems = listOf(item(31, Container.Folder), item(32, Container.Folder))
        }
        // x 170 is 110px into the folder grid, so column 1; y 220 is in the first row, which gives
        // index 1.
        assertEquals(DropTarget.Folder(77, 1), m.hit(170f, 220f, folderOpen = true).target)
        // Index clamped to the children count.
        assertEquals(DropTarget.Folder(77, 2), m.hit(300f, 400f, folderOpen = true).target)
        // Outside the sheet with the folder open there is no target, and the third field is true.
        assertEquals(HitResult(null, 0, true), m.hit(20f, 700f, folderOpen = true))
        // Only apps go into a folder.
        assertEquals(null, m.hit(170f, 220f, widget, folderOpen = true).target)
    }
}
