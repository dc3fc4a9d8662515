package com.talritix.launcher.home

import com.talritix.launcher.core.model.AppCategory

/** On top of the home screen, at most one overlay is open. */
sealed interface Overlay {
    /**
     * None means no overlay is open, so the overlay itself needs no null.
     */
    data object None : Overlay
    data object ControlCenter : Overlay
    data object WidgetPicker : Overlay
    data object Search : Overlay
    data class Folder(val folderId: Long) : Overlay
    data class Category(val category: AppCategory) : Overlay
}
