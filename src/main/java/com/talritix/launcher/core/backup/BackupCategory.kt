package com.talritix.launcher.core.backup

import kotlinx.serialization.Serializable

/** A user category override, keyed by package name. */
@Serializable
data class BackupCategory(
    val packageName: String,
    val category: String,
)
