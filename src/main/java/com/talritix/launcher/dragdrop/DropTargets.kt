package com.talritix.launcher.dragdrop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import com.talritix.launcher.core.model.Container
import com.talritix.launcher.core.model.HomeItem
import com.talritix.launcher.core.model.ItemType
import com.talritix.launcher.home.DropTarget
import com.talritix.launcher.home.GridPacker
import com.talritix.launcher.home.LauncherViewModel
import com.talritix.launcher.home.RenderedPage
import kotlin.math.abs

object DropTargets {

    fun hitTest(
        m: HomeMetrics,
        pointer: Offset,
        dragged: HomeItem,
        currentRenderedPage: Int,
        folderOpen: Boolean,
        edgePx: Float,
    ): HitResult {
        // Without a layout spec nothing can be placed, so there is no target and no page-turn
        // edge.
        val spec = m.spec ?: return HitResult(null, 0, false)
        val isApp = dragged.type == ItemType.App
        val isWidget = dragged.type == ItemType.Widget || dragged.type == ItemType.CustomWidget

        // --- Folder sheet has topmost hit priority. ---
        // The sheet's hit area is inflated by 1.5 × edgePx.
        if (folderOpen) {
            val sheet = m.folderSheet
            val grid = m.folderGrid
            if (sheet != null && grid != null) {
                // The sheet is inflated so that a finger slightly past its border still counts as
                // inside and does not leave the folder.
                if (!sheet.inflate(edgePx * 1.5f).contains(pointer)) {
                    // Outside the sheet → leave-folder.
                    return HitResult(null, 0, leftFolder = true)
                }
                val folderId = m.folderId ?: return HitResult(null, 0, false)
                if (!isApp) return HitResult(null, 0, false)
                // folderCellW is also used as the row height, so folder cells are treated as
                // square. Clamping the width to 1 keeps the division finite.
                val col = (((pointer.x - grid.left) / m.folderCellW.coerceAtLeast(1f)).toInt().coerceIn(0, m.folderColumns - 1))
                val i = (col + ((pointer.y - grid.top) / m.folderCellW.coerceAtLeast(1f)).toInt().coerceAtLeast(0) * m.folderColumns)
                    .coerceIn(0, m.folderItems.size)
                return HitResult(DropTarget.Folder(folderId, i), 0, false)
            }
        }

        // --- Dock ---
        if (!isWidget && m.dock != Rect.Zero && m.dock.inflate(edgePx * 0.6f).contains(pointer)) {
            // A full dock only accepts items that already live in it.
            // Vertical dock → slots run along Y; horizontal → along X. The drop-target index is the slot the
            // finger is in (0 = top for vertical, left→right for horizontal); the merge band is measured along
            // the same axis.
            val slots = m.dockItems.size + 1
            // Reordering an item already in a full dock is still allowed.
            if (m.dockItems.size >= spec.dockSlots && dragged.container != Container.Dock) {
                return HitResult(null, 0, false)
            }
            val dockLen = if (m.dockVertical) m.dock.bottom - m.dock.top else m.dock.right - m.dock.left
            val along = if (m.dockVertical) pointer.y else pointer.x
            val start = if (m.dockVertical) m.dock.top else m.dock.left
            // The dock is split into size + 1 insertion slots. For example, dockLen 400 with 3
            // items gives 100px slots, and along − start = 250 gives index 2.
            val i = (((along - start) / (dockLen / slots)).toInt()).coerceIn(0, m.dockItems.size)
            // The icon under the finger uses size slots rather than size + 1. The divisor is kept
            // at least 1 so an empty dock does not divide by zero.
            val overIcon = m.dockItems.getOrNull(((along - start) / (dockLen / m.dockItems.size.coerceAtLeast(1))).toInt()
                .coerceIn(0, (m.dockItems.size - 1).coerceAtLeast(0)))
            if (isApp && overIcon != null && m.dockItems.isNotEmpty()) {
                val slot = dockLen / m.dockItems.size
                val cAlong = start + (m.dockItems.indexOf(overIcon) + 0.5f) * slot
                // Merging only happens within 22% of a slot from the icon centre. With 100px slots
                // that is 22px either side.
                if (abs(along - cAlong) < slot * 0.22f &&
                    (overIcon.type == ItemType.App || overIcon.type == ItemType.Folder)) {
                    return HitResult(DropTarget.MergeInto(overIcon.id), 0, false)
                }
            }
            return HitResult(DropTarget.Dock(i), 0, false)
        }

        // --- Home grid ---
        val atEdge = when {
            // The edge is computed before the containment test so the page-turn signal is still
            // reported outside the grid.
            pointer.x < m.grid.left + edgePx -> -1
            pointer.x > m.grid.right - edgePx -> 1
            else -> 0
        }
        if (!m.grid.inflate(edgePx).contains(pointer)) return HitResult(null, atEdge, false)
        val page = m.renderedPages.getOrNull(currentRenderedPage)
            ?: RenderedPage(m.renderedPages.lastOrNull()?.let { it.logicalPage + 1 } ?: 0, 0, emptyList())
        // Rect.Zero inflated by edgePx can still contain a pointer near the origin, so unmeasured
        // geometry is rejected here. A positive cellW also prevents division by zero.
        if (m.grid == Rect.Zero || m.cellW <= 0) return HitResult(null, atEdge, false)

        // Which cell, skipping the fold-hinge gap: past the hinge, x is shifted left by the gap so the
        // right panel's columns line up.
        val xAdj = run {
            val gx = pointer.x - m.grid.left
            // The switch happens at the middle of the hinge gap. With cellW 100, splitColumn 4 and
            // hingeGap 40, gx 450 becomes 410, which is column 4.
            if (gx >= m.cellW * m.splitColumn + m.hingeGap / 2f) gx - m.hingeGap else gx
        }
        val col = (xAdj / m.cellW).toInt().coerceIn(0, spec.columns - 1)
        val row = ((pointer.y - m.grid.top) / m.cellH).toInt().coerceIn(0, spec.rows - 1)

        // Merge band: only for an app dragged over a 1×1 app or folder.
        if (isApp) {
            // The icon drawn under the finger, on the page as drawn; the preview's placeholder is no merge target.
            val over = m.drawnPages.getOrNull(currentRenderedPage)?.placed?.firstOrNull {
                col in it.col until (it.col + it.spanX) && row in it.row until (it.row + it.spanY) && it.item.id != LauncherViewModel.PLACEHOLDER_ID
            }
            // Only spanX is checked, so a cell one column wide but taller still qualifies.
            if (over != null && (over.item.type == ItemType.App || over.item.type == ItemType.Folder) && over.spanX == 1) {
                // The merge center sits 42% down the cell so it lands on the icon, not its label.
                val xHinge = if (over.col >= m.splitColumn) m.hingeGap else 0f
                val cx = m.grid.left + (over.col + 0.5f) * m.cellW + xHinge
                val cy = m.grid.top + over.row * m.cellH + m.cellH * 0.42f   // the icon, not the label
                // The merge zone is ±28% of the width and ±26% of the height around the icon
                // centre.
                val bandX = m.cellW * 0.28f
                val bandY = m.cellH * 0.26f
                if (abs(pointer.x - cx) < bandX &&
                    abs(pointer.y - cy) < bandY
                ) {
                    return HitResult(DropTarget.MergeInto(over.item.id), atEdge, false)
                }
            }
        }

        // Insertion index. Count the items on earlier continuation pages of this same logical page (multi-grid
        // pages render as several pages sharing a logicalPage): the displayed `page` is the one the finger is over,
        // the rest precede it in `renderedPages` and must be added so the index refers to the whole logical page.
        val precedingOnPage = m.renderedPages
            .filter { it.logicalPage == page.logicalPage && it.continuation < page.continuation }
            .sumOf { it.placed.size }
        // draggedId keeps the dragged item's own slot from shifting the index.
        val idx = GridPacker.insertionIndex(page, col, row, spec.columns, draggedId = dragged.id) + precedingOnPage
        return HitResult(DropTarget.Home(page.logicalPage, idx), atEdge, false)
    }
}
