/*
 * Converts between stored ItemEntity rows and HomeItem models, saving enums as ordinals and the
 * custom widget kind by its name. toEntity writes one item without its children, and toModelTree
 * rebuilds the folder nesting from the flat rows.
 */
package com.talritix.launcher.core.database

import com.talritix.launcher.core.model.Container
import com.talritix.launcher.core.model.CustomWidgetKind
import com.talritix.launcher.core.model.HomeItem
import com.talritix.launcher.core.model.ItemType

/**
 * Enum ordinals index entries directly, so an out-of-range stored value throws, while an
 * unrecognised custom widget name becomes null.
 */
fun ItemEntity.toModel(children: List<HomeItem> = emptyList()) = HomeItem(
    id = id,
    container = Container.entries[container],
    page = page,
    position = position,
    type = ItemType.entries[type],
    appKey = appKey,
    folderId = folderId,
    title = title,
    appWidgetId = appWidgetId,
    widgetProvider = widgetProvider,
    customWidget = customWidget?.let { runCatching { CustomWidgetKind.valueOf(it) }.getOrNull() },
    spanX = spanX,
    spanY = spanY,
    children = children,
)

fun HomeItem.toEntity() = ItemEntity(
    id = id,
    container = container.ordinal,
    page = page,
    position = position,
    type = type.ordinal,
    appKey = appKey,
    folderId = folderId,
    title = title,
    appWidgetId = appWidgetId,
    widgetProvider = widgetProvider,
    customWidget = customWidget?.name,
    spanX = spanX,
    spanY = spanY,
)

/** Rebuild the nested tree from flat entities. */
fun List<ItemEntity>.toModelTree(): List<HomeItem> {
    val byFolder = filter { it.container == Container.Folder.ordinal }.groupBy { it.folderId }
    // Sorts by container ordinal, then page, then position, so every Home item comes before every
    // Dock item.
    val top = filter { it.container != Container.Folder.ordinal }
        .sortedWith(compareBy({ it.container }, { it.page }, { it.position }))
    return top.map { e ->
        val kids = if (e.type == ItemType.Folder.ordinal) {
            (byFolder[e.id] ?: emptyList()).sortedBy { it.position }.map { it.toModel() }
        } else emptyList()
        e.toModel(kids)
    }
}
