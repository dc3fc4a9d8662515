package com.talritix.launcher.core.model

/** Pure description of a grid: pages + dock. */
data class LayoutSpec(
    val columns: Int,
    val rows: Int,
    val dockSlots: Int,
    val isExpanded: Boolean,
    val isLandscape: Boolean,
    val isTabletop: Boolean,
    val folderColumns: Int,
    val folderRows: Int,
    /** True when the dock is a side rail, enabling the spread page+dock sub-grid. */
    val sideDock: Boolean = false,
    /** True when the device shows the dual-pane layout. */
    val dualPane: Boolean = false,
) {
    /**
     * Cells per page, excluding the dock: 6 columns by 5 rows gives 30. Folder and dock sizes are
     * separate fields.
     */
    val capacity: Int get() = columns * rows

    /**
     * True on an expanded device with a side dock, outside dual-pane, with at least six columns.
     */
    fun isSpread(): Boolean = isExpanded && sideDock && !dualPane && columns >= 6
}
