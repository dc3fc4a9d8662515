package com.talritix.launcher.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.talritix.launcher.core.model.IconStyle
import com.talritix.launcher.core.platform.IosIconSource
import com.talritix.launcher.core.preferences.UserPrefs
import com.talritix.launcher.design.theme.AppearanceMode
import com.talritix.launcher.home.LauncherViewModel

/**
 * Every change goes through vm.updatePrefs with a copy of the current prefs.
 */
@Composable
private fun AppearancePage(prefs: UserPrefs, vm: LauncherViewModel, iosStatus: String) {
    Section {
        // Labels must stay in the same order as AppearanceMode.entries: the selected segment comes
        // from the ordinal, and a tap maps back through entries[i].
        SegmentedRow(listOf("Automatic", "Light", "Dark"), prefs.appearance.ordinal) { i ->
            vm.updatePrefs { copy(appearance = AppearanceMode.entries[i]) }
        }
    }
    Section {
        // Labels come from IconStyle.entries, so segment index and enum ordinal always line up.
        SegmentedRow(IconStyle.entries.map { it.title }, prefs.iconStyle.ordinal) { i ->
            vm.updatePrefs { copy(iconStyle = IconStyle.entries[i]) }
        }
        // The icon tint only applies to the tinted icon style.
        if (prefs.iconStyle == IconStyle.Tinted) {
            TintPicker(current = prefs.iconTintArgb, onPick = { vm.updatePrefs { copy(iconTintArgb = it) } })
        }
    }
    val progress by IosIconSource.progress.collectAsState()
    Section("APP STORE ICONS") {
        ToggleRow("Use App Store icons", prefs.iosIcons) { vm.updatePrefs { copy(iosIcons = it) } }
        Row("Status", value = iosStatus, showChevron = false)
        // Refresh is offered only while App Store icons are enabled.
        if (prefs.iosIcons) Row("Refresh icons", showChevron = false) { vm.refreshIosIcons() }
    }
    Section("ACCENT COLOUR") {
        TintPicker(current = prefs.tintArgb, onPick = { vm.updatePrefs { copy(tintArgb = it) } })
    }
    Section {
        ToggleRow("iOS status bar", prefs.iosStatusBar) { vm.updatePrefs { copy(iosStatusBar = it) } }
    }
    Section("MOTION & HAPTICS") {
        ToggleRow("Reduce motion", prefs.reduceMotion) { vm.updatePrefs { copy(reduceMotion = it) } }
        ToggleRow("Haptics", prefs.hapticsEnabled) { vm.updatePrefs { copy(hapticsEnabled = it) } }
    }
}
