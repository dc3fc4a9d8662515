package com.talritix.launcher.core.backup

import kotlinx.serialization.Serializable

/** The scalar settings preserved in a backup. */
@Serializable
data class BackupPrefs(
    val appearance: String,
    val tintArgb: Long,
    val iconStyle: String,
    val iconTintArgb: Long,
    val showLabels: Boolean,
    val gridDensity: Int,
    val iconScale: Float,
    val layoutMode: String,
    val wallpaperId: String,
    val dockRecentsOnInner: Boolean,
    val newAppsToHome: Boolean,
    val searchWebEnabled: Boolean,
    val controlCenterEnabled: Boolean,
    val islandEnabled: Boolean,
    val reduceMotion: Boolean,
    val hapticsEnabled: Boolean,
    // Optional in a backup; missing values fall back to these defaults.
    val iosIcons: Boolean = true,
    val iosStatusBar: Boolean = true,
    val appLibraryEnabled: Boolean = false
)
