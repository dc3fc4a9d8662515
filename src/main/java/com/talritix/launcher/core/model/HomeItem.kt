/*
 * Describes one placed launcher item, which Mapping converts to and from a flat ItemEntity row.
 */
package com.talritix.launcher.core.model

/**
 * Children are filled in only for folders; both spans default to one cell.
 */
data class HomeItem(
    val id: Long,
    val container: Container,
    val page: Int,
    val position: Int,
    val type: ItemType,
    val appKey: String? = null,
    val folderId: Long? = null,
    val title: String? = null,
    val appWidgetId: Int? = null,
    val widgetProvider: String? = null,
    val customWidget: CustomWidgetKind? = null,
    val spanX: Int = 1,
    val spanY: Int = 1,
    val children: List<HomeItem> = emptyList(),
)
