package com.talritix.launcher.dragdrop

import com.talritix.launcher.home.DropTarget

/**
 * One pointer sample resolved into its effective interaction.
 *
 * @param target The resolved drop target (a [DropTarget]), or `null` when the
 *   pointer is over a zone that can't accept the dragged item (e.g. a full dock for an item not already in it,
 *   outside the home grid, or anything over an open folder that isn't an app).
 * @param atEdge -1 = left, +1 = right, 0 = not on the home-grid page-turn band.
 * @param leftFolder True while a folder is open and the pointer is outside its sheet.
 */
data class HitResult(
    val target: DropTarget?,
    val atEdge: Int,
    val leftFolder: Boolean,
)
