package com.talritix.launcher.core.preferences

import com.talritix.launcher.core.model.IconStyle
import com.talritix.launcher.core.model.LayoutMode
import com.talritix.launcher.design.theme.AppearanceMode

/**
 * The accent is stored resolved (ARGB long) rather than as a preset enum.
 */
data class UserPrefs(
    val onboardingDone: Boolean = false,
    val appearance: AppearanceMode = AppearanceMode.System,
    val tintArgb: Long = 0xFF0A84FFL,
    val iconStyle: IconStyle = IconStyle.Default,
    val iconTintArgb: Long = 0xFF5E5CE6L,
    val iosIcons: Boolean = true,
    val iosStatusBar: Boolean = true,
    val showLabels: Boolean = true,
    val gridDensity: Int = 0,
    val iconScale: Float = 1f,
    val layoutMode: LayoutMode = LayoutMode.Adaptive,
    val wallpaperId: String = "ios27_light",
    val wallpaperApplyToSystem: Boolean = false,
    val dockRecentsOnInner: Boolean = true,
    val newAppsToHome: Boolean = true,
    val appLibraryEnabled: Boolean = false,
    val searchWebEnabled: Boolean = true,
    val controlCenterEnabled: Boolean = true,
    val islandEnabled: Boolean = false,
    val islandShowNotifications: Boolean = false,
    val reduceMotion: Boolean = false,
    val hapticsEnabled: Boolean = true,
    val lastSeenVersion: Int = 0,
)
