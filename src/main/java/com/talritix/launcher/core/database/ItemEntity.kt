package com.talritix.launcher.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One row in `items`: a single workspace item (app, folder, widget or
 * custom widget) placed on the desktop, the dock or inside a folder.
 */
@Entity(
    tableName = "items",
    indices = [
        Index("container"),
        Index("page", "position"),
        Index("folderId"),
        Index("appKey"),
    ],
)
/**
 * Indices on container, page plus position, folderId and appKey serve lookups by any of those
 * columns. An id of 0 lets Room assign a new key on insert. Spans default to a single 1x1 cell.
 */
data class ItemEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,

    /** Container this row lives in (desktop, dock or folder). */
    val container: Int,

    /** Desktop page index; 0 by default. */
    val page: Int = 0,

    /** Slot index on the page (or within a folder). */
    val position: Int = 0,

    val type: Int,

    /** Stable identity for an APP item. Null for rows that carry their own
     *  payload. */
    val appKey: String? = null,

    /** If this item sits inside a folder, the folder item's id. */
    val folderId: Long? = null,

    /** Display label as a plain string. */
    val title: String? = null,

    /** AppWidgetManager id, WIDGET rows only. */
    val appWidgetId: Int? = null,

    /** Provider of a WIDGET row. */
    val widgetProvider: String? = null,

    /** Serialised payload of a custom widget row, kept as a raw string. */
    val customWidget: String? = null,

    val spanX: Int = 1,
    val spanY: Int = 1,
)
