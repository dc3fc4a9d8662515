package com.talritix.launcher.home

/**
 * One rendered home page: a part ([continuation]) of logical page [logicalPage]
 * with its items' resolved placements.
 */
data class RenderedPage(
    val logicalPage: Int,
    val continuation: Int,
    val placed: List<Placed>,
    val paneColumns: Int = 0,
    val paneRows: Int = 0,
    /** Whether the first pane sits on the right side. */
    val firstPaneOnRight: Boolean = false,
    val companionColumn: Int? = null,
) {
    /** Id of the first item past the first pane's columns, else of the first item. */
    val visibleAnchorId: Long? get() =
        (if (paneColumns > 0) placed.firstOrNull { it.col >= paneColumns } else null)?.item?.id
            ?: placed.firstOrNull()?.item?.id
}
