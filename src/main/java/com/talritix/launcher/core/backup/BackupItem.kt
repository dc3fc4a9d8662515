/*
 * Serializable backup record of one layout entry, holding its placement, size in cells and
 * optional app, folder, title or widget references.
 */
package com.talritix.launcher.core.backup

import kotlinx.serialization.Serializable

/**
 * When decoding, any absent field with a default falls back to it, so null references and 1×1
 * spans are assumed.
 */
@Serializable
data class BackupItem(
    val id: Long,
    val container: Int,
    val page: Int,
    val position: Int,
    val type: Int,
    val appKey: String? = null,
    val folderId: Long? = null,
    val title: String? = null,
    val widgetProvider: String? = null,
    val customWidget: String? = null,
    val spanX: Int = 1,
    val spanY: Int = 1,
)
