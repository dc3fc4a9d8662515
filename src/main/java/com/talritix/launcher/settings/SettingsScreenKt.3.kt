package com.talritix.launcher.settings

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.talritix.launcher.app.collectAsStateLifecycle
import com.talritix.launcher.core.platform.SystemControls
import com.talritix.launcher.home.LauncherState
import com.talritix.launcher.home.LauncherViewModel

// Content of the Control Center page's toggle group.
@Composable
fun ControlCenterToggle(vm: LauncherViewModel, stateDelegate: State<LauncherState>) {
    val controlCenterEnabled = stateDelegate.value.prefs.controlCenterEnabled
    // Keyed on `vm`, so the lambda keeps its identity across recompositions and is rebuilt only
    // for a new view model.
    val onChange: (Boolean) -> Unit = remember(vm) {
        { v ->
            vm.updatePrefs { it.copy(controlCenterEnabled = v) }
        }
    }
    ToggleRow("Control Center", controlCenterEnabled, onCheckedChange = onChange)
}

// Content of the Control Center page's write-settings permission group.
@Composable
fun ControlCenterWriteSettingsRow(c: SystemControls) {
    val status = if (c.canWriteSettings) "Permission granted" else "Allow modifying system settings"
    val needsAction = !c.canWriteSettings
    // The lambda reads `canWriteSettings` when tapped, not the value captured for the label.
    val onClick: () -> Unit = remember(c) {
        {
            // Re-checks at click time because `status` was read at composition and may be stale;
            // once granted, the tap does nothing.
            if (!c.canWriteSettings) {
                c.requestWriteSettings()
            }
        }
    }
    Row(status, chevron = needsAction, onClick = onClick)
}

@Composable
private fun IslandPage(vm: LauncherViewModel) {
    val stateDelegate = collectAsStateLifecycle(vm.state)
    val p = stateDelegate.value.prefs
    Group(footer = "Shows now playing around the cover camera. Needs notification access to see media sessions; it reads titles only and keeps nothing.") {
        val islandEnabled = p.islandEnabled
        val onIsland: (Boolean) -> Unit = remember(vm) {
            { v ->
                vm.updatePrefs { it.copy(islandEnabled = v) }
            }
        }
        ToggleRow("Dynamic Island", islandEnabled, onCheckedChange = onIsland)
        val islandShowNotifications = p.islandShowNotifications
        val onNotifications: (Boolean) -> Unit = remember(vm) {
            { v ->
                vm.updatePrefs { it.copy(islandShowNotifications = v) }
            }
        }
        ToggleRow(
            "Show new notification titles",
            islandShowNotifications,
            onCheckedChange = onNotifications
        )
    }
    Group {
        val status =
            if (vm.media.hasNotificationAccess) "Notification access granted" else "Allow notification access"
        val needsAction = !vm.media.hasNotificationAccess
        val onClick: () -> Unit = remember(vm) {
            {
                // Re-checks at click time because the label may be stale; once access is granted,
                // the tap does nothing.
                if (!vm.media.hasNotificationAccess) {
                    vm.media.openNotificationAccessSettings()
                }
            }
        }
        Row(status, chevron = needsAction, onClick = onClick)
    }
}

@Composable
private fun PermissionsPage(vm: LauncherViewModel) {
    val context = LocalContext.current
    val c = vm.controls
    Group(
        "Required",
        "iFold is only a Home app. Internet fetches optional App Store icons and the iOS 27 wallpaper previews and downloads. Saved wallpapers and built-in icons work offline. No root, device admin or accessibility access is required."
    ) {
        val status = if (vm.isDefaultHome()) "iFold" else "Not set"
        val needsAction = !vm.isDefaultHome()
        val onClick: () -> Unit = remember(vm) {
            {
                // Re-checks at click time because the label may be stale; once iFold is the
                // default Home app, the tap does nothing.
                if (!vm.isDefaultHome()) {
                    vm.openHomeSettings()
                }
            }
        }
        Row("Default Home app", value = status, chevron = needsAction, onClick = onClick)
    }
    Group("Optional") {
        val notificationStatus = if (vm.media.hasNotificationAccess) "On" else "Off"
        val onNotificationAccess: () -> Unit = remember(vm) {
            { vm.media.openNotificationAccessSettings() }
        }
        // No guard here, so the settings page opens even when access is already On and can be
        // turned off there.
        Row("Notification access", value = notificationStatus, onClick = onNotificationAccess)
        val writeSettingsStatus = if (c.canWriteSettings) "On" else "Off"
        val onWriteSettings: () -> Unit = remember(c) {
            { c.requestWriteSettings() }
        }
        // Also unguarded, so the permission page opens in either state.
        Row("Modify system settings", value = writeSettingsStatus, onClick = onWriteSettings)
        // Checked again on every composition, so the label follows the current grant.
        val overlayStatus = if (Settings.canDrawOverlays(context)) "On" else "Off"
        val onOverlay: () -> Unit = remember(context) {
            {
                // The `package:` URI sends the user to this app's own overlay permission entry.
                context.startActivity(
                    Intent(
                        "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:" + context.packageName)
                    )
                )
            }
        }
        Row("Display over other apps", value = overlayStatus, onClick = onOverlay)
    }
    // The group is empty and exists only to show the footer text.
    Group(
        footer = "Why each one: notification access lets Control Center and the Dynamic Island see what's playing. Modify system settings drives the brightness slider and rotation lock. Display over other apps is reserved for a future floating island and does nothing yet."
    ) {}
}
