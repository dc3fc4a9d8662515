/*
 * Plain JUnit tests of GridPacker: first-fit packing into RenderedPages with continuation pages,
 * fold-spread packing across two panes, insertionIndex and pageAfterReflow. shape() flattens each
 * page to (logicalPage, continuation, "id@col,row"), so a whole layout is compared in one
 * assertEquals.
 */
package com.talritix.launcher.home

import com.talritix.launcher.core.model.Container
import com.talritix.launcher.core.model.HomeItem
import com.talritix.launcher.core.model.ItemType
import org.junit.Assert.assertEquals
import org.junit.Test

class GridPackerTest {
    private fun item(id: Long, w: Int = 1, h: Int = 1, type: ItemType = ItemType.App) =
        HomeItem(id, Container.Home, 0, id.toInt(), type, spanX = w, spanY = h)

    private fun List<RenderedPage>.shape() =
        map { p -> Triple(p.logicalPage, p.continuation, p.placed.map { "${it.item.id}@${it.col},${it.row}" }) }

    @Test
    fun packsFirstFitReservingAndOverflowing() {
        // 3×2 grid, the top-left cell reserved on the first page only; the 2×2 widget takes the
        // first place it fits, the overflow opens a continuation page, and an oversized item is clamped.
        val pages = GridPacker.pack(
            mapOf(0 to listOf(item(10, 2, 2, ItemType.Widget), item(1), item(2), item(3)), 2 to listOf(item(4, 5, 1))),
            columns = 3, rows = 2, firstPageReserved = listOf(GridRegion(0, 0, 1, 1)),
        )
        // Tracing the packing: on page 0 the reserved cell (0,0) blocks the 2×2 widget at column
        // 0, so the widget takes columns 1 to 2 over both rows; app 1 fills (0,1); apps 2 and 3 no
        // longer fit and open continuation 1, which has no reserved cell. Logical page 2 keeps its
        // number.
        assertEquals(
            listOf(
                Triple(0, 0, listOf("10@1,0", "1@0,1")),
                Triple(0, 1, listOf("2@0,0", "3@1,0")),
                Triple(2, 0, listOf("4@0,0")),
            ),
            pages.shape(),
        )
        // Item 4 asks for 5 columns and is clamped to the grid's 3.
        assertEquals(3, pages.last().placed.single().spanX)
        // An empty map still yields one empty page 0.
        assertEquals(listOf(Triple(0, 0, emptyList<String>())), GridPacker.pack(emptyMap(), 4, 5).shape())
    }

    @Test
    fun foldSpreadPairsPanesRightFirstUnlessTheAnchorIsSecond() {
        val items = mapOf(0 to (1L..5L).map { item(it) })
        // Each pane here is 2×1, so one spread is four cells wide: items 1 and 2 go to the right
        // pane (columns 2 and 3), items 3 and 4 to the left, and item 5 opens a continuation in
        // the right pane.
        assertEquals(
            listOf(Triple(0, 0, listOf("1@2,0", "2@3,0", "3@0,0", "4@1,0")), Triple(0, 1, listOf("5@2,0"))),
            GridPacker.packFoldSpread(items, 2, 1, emptyList()).shape(),
        )
        // Item 3 would land in the second-filled pane under right-first order; as the anchor, it
        // switches packing to left to right.
        assertEquals(
            listOf("1@0,0", "2@1,0", "3@2,0", "4@3,0"),
            GridPacker.packFoldSpread(items, 2, 1, emptyList(), anchorId = 3).shape().first().third,
        )
    }

    @Test
    fun insertionIndexAndReflowPage() {
        val page = GridPacker.pack(mapOf(0 to listOf(item(1), item(2), item(3))), 3, 2).single()
        // On a page holding 1, 2 and 3 in row 0, point (1,0) is item 2's slot, so index 1; with
        // item 1 dragged, that same point becomes index 0.
        assertEquals(1, GridPacker.insertionIndex(page, 1, 0, 3, draggedId = null))
        // The dragged item's own slot does not count.
        assertEquals(0, GridPacker.insertionIndex(page, 1, 0, 3, draggedId = 1))
        // Point (0,1) lies below every item, so the insertion goes at the end, index 3.
        assertEquals(3, GridPacker.insertionIndex(page, 0, 1, 3, draggedId = null))

        val before = GridPacker.pack(mapOf(0 to listOf(item(1), item(2), item(3)), 1 to emptyList()), 3, 1)
        // In the 1×2 layout, logical page 0 becomes rendered pages 0 (items 1 and 2) and 1 (item
        // 3), and logical page 1 becomes rendered page 2.
        val after = GridPacker.pack(mapOf(0 to listOf(item(1), item(2), item(3)), 1 to emptyList()), 1, 2)
        // The anchor is followed to the continuation page that now holds it.
        assertEquals(1, GridPacker.pageAfterReflow(before, 0, after, anchorId = 3))
        // An empty old page falls back to its logical page; an index past the old pages is clamped.
        assertEquals(2, GridPacker.pageAfterReflow(before, 1, after))
        // Index 5 is clamped to the last old page, logical page 1, which maps to rendered page 2.
        assertEquals(2, GridPacker.pageAfterReflow(before, 5, after))
    }
}
