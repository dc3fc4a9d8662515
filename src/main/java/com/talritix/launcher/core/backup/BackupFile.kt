/*
 * Serializable backup snapshot of items, preferences and categories, with format number and
 * creation time.
 */
package com.talritix.launcher.core.backup

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding accept input missing format or categories.
 */
@Serializable
data class BackupFile(
    val format: Int = 1,
    val createdAt: Long,
    val items: List<BackupItem>,
    val prefs: BackupPrefs,
    val categories: List<BackupCategory> = emptyList(),
)
