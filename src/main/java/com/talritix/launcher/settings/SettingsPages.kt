/*
 * Builds the settings screens: a header with a back button, the root list, and the wallpaper,
 * Control Center, island and permission pages. Navigation state is a MutableState holding a stack
 * of route strings. Pages request a route through go, settingsBack pops one or closes settings,
 * and titleFor turns routes into back-button titles. Pref changes go through vm.updatePrefs with a
 * copy of the prefs. Tap handlers are remembered per view model, controls object or context, so
 * they keep their identity across recompositions. Permission rows read their grant when composed
 * and check it again when tapped.
 */
package com.talritix.launcher.settings

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talritix.launcher.R
import com.talritix.launcher.app.collectAsStateLifecycle
import com.talritix.launcher.core.platform.SystemControls
import com.talritix.launcher.design.components.GlassTextButton
import com.talritix.launcher.design.theme.IosColors
import com.talritix.launcher.design.theme.IosSymbols
import com.talritix.launcher.design.theme.LocalIFoldColors
import com.talritix.launcher.design.theme.SquircleShape
import com.talritix.launcher.home.LauncherState
import com.talritix.launcher.home.LauncherViewModel

// ---------- shared building blocks ----------

// Pops one page off the stack, or closes settings when already at the root.
private fun settingsBack(onClose: () -> Unit, stack: MutableState<List<String>>) {
    // An empty stack means the root list is showing. Otherwise dropLast makes a new list without
    // the top route, so the previous page shows again.
    if (stack.value.isEmpty()) onClose() else stack.value = stack.value.dropLast(1)
}

/**
 * Writes the measured height to headerHeight on every size change, so any composable reading that
 * state follows the header's size. The back button's label and action both follow the stack.
 */
@Composable
internal fun SettingsHeader(
    onClose: () -> Unit,
    stack: MutableState<List<String>>,
    density: Density,
    headerHeight: MutableState<Dp>,
) {
    // onSizeChanged comes before padding, so the measured height includes the 6.dp top and bottom
    // padding.
    Row(
        Modifier
            .fillMaxWidth()
            .onSizeChanged {
                // onSizeChanged reports pixels, so the height is converted to Dp with the given
                // density. For example, 120 px at density 2.0 is stored as 60.dp.
                headerHeight.value = with(density) { it.height.toDp() }
            }
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The back button is labelled with the title of the page it returns to.
        val back = if (stack.value.isEmpty()) "Home"
        else if (stack.value.size == 1) "Settings"
        else titleFor(stack.value[stack.value.size - 2])
        // Stack examples: an empty stack shows "Home" and closes on tap; ["home"] shows
        // "Settings"; ["home", "wallpaper"] shows titleFor("home"), "Home Screen & Dock". themed
        // is true, so the label takes the theme tint.
        GlassTextButton(back, { settingsBack(onClose, stack) }, Modifier, IosSymbols.chevronLeft, true)
    }
}

// ---------- titles ----------
fun titleFor(route: String): String = when (route) {
    "default" -> "Default Home App"
    "permissions" -> "Permissions"
    "appearance" -> "Appearance"
    "wallpaper" -> "Wallpaper"
    "home" -> "Home Screen & Dock"
    "library" -> "App organization"
    "search" -> "Search"
    "island" -> "Dynamic Island"
    "controlcenter" -> "Control Center"
    "backup" -> "Backup & Restore"
    "revert" -> "Go Back to One UI"
    "about" -> "About"
    else -> "Settings"
}

// ---------- ROOT ----------
@Composable
internal fun RootList(vm: LauncherViewModel, go: (String) -> Unit) {
    // Read through a delegate, so the appearance row's value follows prefs changes.
    val state by vm.state.collectAsStateLifecycle()
    val appName = stringResource(R.string.app_name)

    PreviewAppearance(vm)

    // The footer and the row's value both depend on isDefaultHome, read at composition.
    Group(
        footer = if (vm.isDefaultHome) "Press Home from another app to return here."
        else "Preview mode. Choose $appName as Home to return here from other apps.",
    ) {
        // Route strings passed to go must match the keys in titleFor. Any unknown route is titled
        // "Settings" in the back button.
        Row("Default Home app", IosSymbols.home, IosColors.Blue,
            if (vm.isDefaultHome) appName else "Not set", onClick = { go("default") })
    }

    // No title or footer; each row pushes the route named in its go call.
    Group {
        // The only row in this group with a trailing value: the current appearance's name.
        Row("Appearance", IosSymbols.palette, IosColors.Indigo,
            state.prefs.appearance.name, onClick = { go("appearance") })
        Row("Wallpaper", IosSymbols.wallpaper, IosColors.Teal, onClick = { go("wallpaper") })
        Row("Home Screen & Dock", IosSymbols.gridView, IosColors.Blue, onClick = { go("home") })
        Row("App organization", IosSymbols.apps, IosColors.Purple, onClick = { go("library") })
        Row("Search", IosSymbols.search, IosColors.Gray, onClick = { go("search") })
    }

    // Each remaining group delegates its rows to a helper that receives go, so those rows can
    // navigate too.
    Group("Controls") { RootListControlsGroup(go) }

    Group("System") { RootListSystemGroup(go) }

    Group(null, "Open the vendor settings only when you want to change a system preference.") { RootListOtherGroup(vm, go) }
}

// Lays out wallpaper thumbnails in rows of three, highlights the selected one
// and shows its name below it.
@Composable
internal fun WallpaperGrid(
  vm: LauncherViewModel,
  wallpapers: List<Pair<String, String>>,
  selectedId: String,
  loading: String?,
  onSelect: (String, String) -> Unit,
) {
  // Outer column: 12dp of padding around the grid and 16dp between rows.
  Column(
    modifier = Modifier.fillMaxWidth().padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
  ) {
    // Each row holds up to three pairs of id and name. For example, 7 wallpapers give rows of 3, 3
    // and 1, and the last row gets two spacers. An empty list draws no rows.
    wallpapers.chunked(3).forEach { row ->
      Row(
        modifier  = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment     = Alignment.Top,
      ) {
        // Each pair destructures to id and name. Tiles weighted 1f share the width left after the
        // 12dp gaps equally.
        row.forEach { (id, name) ->
          var thumb by remember(id) { mutableStateOf<ImageBitmap?>(null) }
          // Both the state and the effect are keyed on id, so a new id clears the old thumbnail
          // and loads a fresh preview.
          LaunchedEffect(id) { thumb = vm.wallpaperPreview(id) }
          // selected and loading are independent. With selectedId "a" and loading "b", tile a
          // keeps its blue border and caption while tile b's caption reads "Loading…".
          val selected = selectedId == id
          // While loading is non-null, taps are disabled on every tile, not just the one loading.
          // The test tag and selected semantics let tests find each tile and check its state.
          Column(
            modifier = Modifier
              .weight(1f)
              .testTag("wallpaper-$id")
              .semantics { this.selected = selected }
              .clickable(enabled = loading == null) { onSelect(id, name) },
            horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            // Theme colours are read once per tile, for the background, the placeholder tint and
            // the caption.
            val c = LocalIFoldColors.current
            // border comes after clip and background, so the 2dp ring is drawn over the tile's
            // content, and only on the selected tile.
            Box(
              modifier = Modifier
                .fillMaxWidth()
                .height(132.dp)
                .clip(SquircleShape(16.dp))
                .background(c.groupedBackground)
                .then(
                  if (selected) Modifier.border(2.dp, IosColors.Blue, SquircleShape(16.dp))
                  else Modifier
                ),
              contentAlignment = Alignment.Center,
            ) {
              // The local copy is needed for the null check, because a delegated property cannot
              // be smart-cast.
              val img = thumb
              if (img != null) {
                // On the selected tile the image is inset 3dp so it clears the 2dp border, and its
                // corners use the smaller 14dp radius.
                Image(
                  bitmap = img,
                  contentDescription = null,
                  modifier = Modifier
                    .fillMaxSize()
                    .padding(if (selected) 3.dp else 0.dp)
                    .clip(SquircleShape(14.dp)),
                  contentScale = ContentScale.Crop,
                )
              } else {
                // The placeholder shows until the preview arrives, and stays if the preview is
                // null.
                Icon(IosSymbols.wallpaper, null, tint = c.labelSecondary)
              }
            }
            // The name is a small caption under the tile and turns blue on the
            // selected one.
            Text(
              text = if (loading == id) "Loading…" else name,
              modifier = Modifier.padding(top = 5.dp),
              color = if (selected) IosColors.Blue else c.label,
              fontSize = 13.sp,
            )
          }
        }
        // Pad an incomplete last row so tiles keep equal width.
        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
      }
    }
  }
}

// Content of the Control Center page's toggle group.
@Composable
fun ControlCenterToggle(vm: LauncherViewModel, state: State<LauncherState>) {
    // Read from state.value during composition, so the toggle recomposes when prefs change.
    val controlCenterEnabled = state.value.prefs.controlCenterEnabled
    // Keyed on `vm`, so the lambda keeps its identity across recompositions and is rebuilt only
    // for a new view model.
    val onChange: (Boolean) -> Unit = remember(vm) {
        { v ->
            vm.updatePrefs { it.copy(controlCenterEnabled = v) }
        }
    }
    // onChange receives the new value. The transform copies whatever prefs updatePrefs supplies
    // and replaces only controlCenterEnabled.
    ToggleRow("Control Center", controlCenterEnabled, onChange = onChange)
}

// Content of the Control Center page's write-settings permission group.
@Composable
fun ControlCenterWriteSettingsRow(c: SystemControls) {
    // Label and chevron come from reads of canWriteSettings at composition; the chevron shows only
    // while permission is missing.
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

/**
 * Island settings: two pref toggles and a notification-access row whose label and tap follow
 * vm.media.
 */
@Composable
internal fun IslandPage(vm: LauncherViewModel) {
    // Kept as a State object and read through value, so the reads below subscribe this page to
    // prefs changes.
    val state = vm.state.collectAsStateLifecycle()
    val p = state.value.prefs
    Group(footer = "Shows now playing around the cover camera. Needs notification access to see media sessions; it reads titles only and keeps nothing.") {
        val islandEnabled = p.islandEnabled
        val onIsland: (Boolean) -> Unit = remember(vm) {
            { v ->
                vm.updatePrefs { it.copy(islandEnabled = v) }
            }
        }
        ToggleRow("Dynamic Island", islandEnabled, onChange = onIsland)
        val islandShowNotifications = p.islandShowNotifications
        // ToggleRow is not given islandEnabled, so this switch stays live whatever the first one
        // is set to.
        val onNotifications: (Boolean) -> Unit = remember(vm) {
            { v ->
                vm.updatePrefs { it.copy(islandShowNotifications = v) }
            }
        }
        ToggleRow(
            "Show new notification titles",
            islandShowNotifications,
            onChange = onNotifications
        )
    }
    // A separate group, so the access row sits apart from the toggles and their footer.
    Group {
        val status =
            if (vm.media.hasNotificationAccess) "Notification access granted" else "Allow notification access"
        // Chevron only while access is missing, matching the guard in the tap handler.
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

/**
 * Lists the default-home requirement and three optional grants, each with a status read at
 * composition.
 */
@Composable
internal fun PermissionsPage(vm: LauncherViewModel) {
    val context = LocalContext.current
    val c = vm.controls
    Group(
        "Required",
        "iFold is only a Home app. Internet fetches optional App Store icons and the iOS 27 wallpaper previews and downloads. Saved wallpapers and built-in icons work offline. No root, device admin or accessibility access is required."
    ) {
        val status = if (vm.isDefaultHome) "iFold" else "Not set"
        val needsAction = !vm.isDefaultHome
        // Keyed on vm alone, because both isDefaultHome and openHomeSettings are reached through
        // it at tap time.
        val onClick: () -> Unit = remember(vm) {
            {
                // Re-checks at click time because the label may be stale; once iFold is the
                // default Home app, the tap does nothing.
                if (!vm.isDefaultHome) {
                    vm.openHomeSettings()
                }
            }
        }
        // Here the status is passed as value next to a fixed title, unlike the island page, where
        // the status is the title itself.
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
        // Remembered on c rather than vm, because the lambda touches only the controls object.
        val onWriteSettings: () -> Unit = remember(c) {
            { c.requestWriteSettings() }
        }
        // Also unguarded, so the permission page opens in either state.
        Row("Modify system settings", value = writeSettingsStatus, onClick = onWriteSettings)
        // Checked again on every composition, so the label follows the current grant.
        val overlayStatus = if (Settings.canDrawOverlays(context)) "On" else "Off"
        // Keyed on context, since the lambda captures it to launch the activity and to build the
        // package URI. The action string is the value of
        // Settings.ACTION_MANAGE_OVERLAY_PERMISSION.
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
