package com.talritix.launcher.dragdrop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

import com.talritix.launcher.core.model.HomeItem
import com.talritix.launcher.core.model.LayoutSpec
import com.talritix.launcher.home.RenderedPage

/**
 * Measured geometry of the home screen, used for drop hit-testing.
 *
 * Sentinel convention: a Rect with all-zero edges means "not laid out yet" (e.g. `grid == Rect.Zero` before
 * the first measure). [DropTargets.hitTest] treats zero as "geometry unknown → no target".
 */
class HomeMetrics {
    /**
     * Only these and the folder rects are Compose state, so writes to the other fields trigger no
     * recomposition.
     */
    var grid: Rect by mutableStateOf(Rect.Zero)
    var dock: Rect by mutableStateOf(Rect.Zero)

    var cellW: Float = 0f
    var cellH: Float = 0f
    var splitColumn: Int = 0
    var hingeGap: Float = 0f
    var dockVertical: Boolean = false

    /** Pages as currently rendered, continuation pages included. */
    var renderedPages: List<RenderedPage> = emptyList()
    /** Pages as drawn: the drop preview, with its placeholder. */
    var drawnPages: List<RenderedPage> = emptyList()
    /** Dock items (for the Dock zone slots + the "is slot free" check). */
    var dockItems: List<HomeItem> = emptyList()
    /**
     * While null, hitTest returns no target at all.
     */
    var spec: LayoutSpec? = null

    // Folder sheet (null = no folder open)
    var folderId: Long? = null
    var folderGrid: Rect? by mutableStateOf(null)
    /**
     * If either folder rect is null, the folder branch is skipped even when a folder is open.
     */
    var folderSheet: Rect? by mutableStateOf(null)  // the sheet-panel bounds (for the outside-sheet test)
    var folderCellW: Float = 0f
    /**
     * Must be at least 1, or the column clamp gets an empty range and throws.
     */
    var folderColumns: Int = 3

    /**
     * Its size is the upper bound of the folder insertion index.
     */
    var folderItems: List<HomeItem> = emptyList()
}
