package com.talritix.launcher.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talritix.launcher.app.collectAsStateLifecycle
import com.talritix.launcher.design.theme.IosColors
import com.talritix.launcher.design.theme.IosSymbols
import com.talritix.launcher.design.theme.LocalIFoldColors
import com.talritix.launcher.home.LauncherViewModel

/* ------------------------------- Root ------------------------------- */

@Composable
private fun RootList(vm: LauncherViewModel, go: (String) -> Unit) {
    val s = collectAsStateLifecycle(vm.state).value
    val p = s.prefs
    Group("Interface") {
        Row("Appearance", IosSymbols.palette, IosColors.blue, accessory = IosAccessory.Chevron) { go("appearance") }
        Row("Home screen", IosSymbols.homeScreen, IosColors.indigo, sub = "Grid, row spacing, search pill", accessory = IosAccessory.Chevron) { go("homescreen") }
        Row("Dock style", value = "Lifted", accessory = IosAccessory.Chevron) { go("dock") }
    }
    Group("Interactions") {
        Row("Gestures", IosSymbols.gesture, IosColors.purple, accessory = IosAccessory.Chevron) { go("gestures") }
    }
    Group("Controls") {
        Row("Control Center", IosSymbols.tune, IosColors.gray) { go("controlcenter") }
        Row("Dynamic Island", IosSymbols.widgets, IosColors.orange) { go("island") }
    }
    Group("System") {
        Row("Permissions", IosSymbols.lock, IosColors.red) { go("permissions") }
        Row("Backup & Restore", IosSymbols.backup, IosColors.green) { go("backup") }
    }
    Group(null, "Open the vendor settings only when you want to change a system preference.") {
        // Acts directly through the controls instead of navigating to an in-app route like the
        // other rows.
        Row("Android Settings", IosSymbols.settings, IosColors.gray) { vm.controls.openSettings() }
        Row("Go back to One UI", IosSymbols.undo, IosColors.gray) { go("revert") }
        Row("About iFold", IosSymbols.info, IosColors.gray) { go("about") }
    }
}

@Composable
private fun PreviewAppearance(vm: LauncherViewModel) {
    val status = remember { mutableStateOf<String?>(null) }
    Group(
        null,
        "Default icons, Adaptive wallpaper and standard spacing. Your app order and chosen Light or Dark mode stay the same.",
    ) {
        Row(
            "Match website preview",
            IosSymbols.palette,
            IosColors.blue,
            null,
            false,
        ) {
            // The callback overwrites the last message, so it always reflects the most recent
            // attempt. Status is remembered only while this page stays composed.
            vm.applyPreviewAppearance { applied ->
                status.value = if (applied) "Preview appearance applied" else "Couldn't apply the appearance. Try again."
            }
        }
    }
    // Nothing is drawn until the first attempt reports back.
    status.value?.let {
        Text(
            text = it,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp).testTag("preview-appearance-status"),
            color = LocalIFoldColors.current.labelSecondary,
            fontSize = 14.sp,
        )
    }
}

/* ----------------------------- Appearance ----------------------------- */

@Composable
private fun AppearancePage(vm: LauncherViewModel) {
    val state by collectAsStateLifecycle(vm.state)
    val p = state.prefs

    // The preview group sits above Theme so a one-tap reset comes before the individual settings.
    PreviewAppearance(vm)

    Group(
        "Theme",
    ) {
        // Check mark and accent come from the same comparison, so at most one of Dark and Light is
        // marked, and neither while the theme is System.
        Row("Dark", accent = p.appearance == Appearance.Dark, accessory = if (p.appearance == Appearance.Dark) IosAccessory.Check else IosAccessory.None) {
            vm.setAppearance(Appearance.Dark)
        }
        Row("Light", accent = p.appearance == Appearance.Light, accessory = if (p.appearance == Appearance.Light) IosAccessory.Check else IosAccessory.None) {
            vm.setAppearance(Appearance.Light)
        }
        // Tapping always selects System and never turns it off; the toggle only mirrors that
        // state, so leaving Auto means choosing Dark or Light.
        Row("Auto (system)", accessory = IosAccessory.Toggle(state = p.appearance == Appearance.System)) {
            vm.setAppearance(Appearance.System)
        }
    }
    Group(
        "App icons",
        "Choose a colorful, dark, clear, or tinted appearance.",
    ) {
        IconStylePicker(
            selected = p.iconStyle,
            iconThemingExempt = p.iconThemingExempt,
            themedIconsLabel = "Force third-party themed icons",
        ) { vm.setIconStyle(it) }
    }

    val icons by collectAsStateLifecycle(vm.iosIcons.progress)
    // Order matters: Off wins over any fetch progress, and a network wait is shown before running
    // counts. The total counts distinct package names, so three app entries from two packages read
    // as "x of 2 apps".
    val iosStatus = when {
        !p.iosIcons -> "Off"
        icons.waitingForNetwork -> "Waiting for internet"
        icons.running -> "Fetching ${icons.done} of ${icons.total}"
        else -> "${icons.withIcon} of ${state.apps.map { it.packageName }.distinct().size} apps"
    }
    Group(
        "iPhone icons",
        "Core icons work offline. Other apps can download their App Store artwork. System apps without a match use a consistent symbol.",
    ) {
        Row(
            "Use iPhone app icons",
            IosSymbols.palette,
            IosColors.blue,
            sub = iosStatus,
            accessory = IosAccessory.Toggle(state = p.iosIcons),
        ) { vm.setIosIcons(!p.iosIcons) }
        Row("Update missing artwork", IosSymbols.search, IosColors.blue, subtle = true) {
            vm.fetchIosIcons()
        }
    }
    Group(
        "Accent",
        "Used for buttons and links inside iFold.",
    ) {
        for (name in Accents.names) {
            // Every name in Accents.names must have a map entry, or the `!!` below throws while
            // this page is drawn.
            val value = Accents.map[name]
            Row(
                label = name,
                icon = IosSymbols.palette,
                iconTint = value!!,
                accent = p.accent == name,
                accessory = if (p.accent == name) IosAccessory.Check else IosAccessory.None,
            ) { vm.setAccent(name) }
        }
    }
    Group(
        "Status bar",
        "Hides Android's status bar while iFold is in front and shows the time, signal, Wi-Fi and battery the iPhone way. Swipe down from the top edge for notifications as before.",
    ) {
        Row(
            "Show iPhone status bar",
            accessory = IosAccessory.Toggle(state = p.replaceStatusBar),
        ) { vm.setReplaceStatusBar(!p.replaceStatusBar) }
    }
    Group {
        Row(
            "Don't show status bar on home screen",
            accessory = IosAccessory.Toggle(state = p.homeHideStatusBar),
        ) { vm.setHomeHideStatusBar(!p.homeHideStatusBar) }
    }
}
