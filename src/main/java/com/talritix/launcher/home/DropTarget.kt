package com.talritix.launcher.home

/**
 * Куда будет брошена перетаскиваемая иконка.
 */
sealed interface DropTarget {
    /** Ячейка дока. */
    data class Dock(val index: Int) : DropTarget

    /** Ячейка внутри папки. */
    data class Folder(val folderId: Long, val index: Int) : DropTarget

    /** Ячейка домашнего экрана. */
    data class Home(val page: Int, val index: Int) : DropTarget

    /** Бросок поверх элемента с id [targetId]. */
    data class MergeInto(val targetId: Long) : DropTarget

    /** Бросок в библиотеку приложений: элемент убирается с домашнего экрана. */
    data object RemoveToApps : DropTarget
}
