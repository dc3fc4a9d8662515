package com.talritix.launcher.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talritix.launcher.app.collectAsStateLifecycle
import com.talritix.launcher.design.components.GlassTextButton
import com.talritix.launcher.design.theme.IosColors
import com.talritix.launcher.design.theme.IosSymbols
import com.talritix.launcher.home.LauncherViewModel

// ---------- shared building blocks ----------
private fun settingsStack(stack: MutableState<List<String>>): List<String> = stack.value

/**
 * The whole list is replaced rather than edited in place, so the state change is seen and the
 * screen recomposes.
 */
private fun setSettingsStack(stack: MutableState<List<String>>, list: List<String>) {
    stack.value = list
}

// Pops one page off the stack, or closes settings when already at the root.
private fun settingsBack(onClose: () -> Unit, stack: MutableState<List<String>>) {
    // An empty stack means the root list is showing. Otherwise dropLast makes a new list without
    // the top route, so the previous page shows again.
    if (settingsStack(stack).isEmpty()) onClose() else setSettingsStack(stack, settingsStack(stack).dropLast(1))
}

private fun settingsHeaderHeight(headerHeight: MutableState<Dp>): Dp = headerHeight.value

private fun setSettingsHeaderHeight(headerHeight: MutableState<Dp>, value: Dp) {
    headerHeight.value = value
}

@Composable
private fun settingsHeader(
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
                setSettingsHeaderHeight(headerHeight, with(density) { it.height.toDp() })
            }
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The back button is labelled with the title of the page it returns to.
        val back = if (settingsStack(stack).isEmpty()) "Home"
        else if (settingsStack(stack).size == 1) "Settings"
        else titleFor(settingsStack(stack)[settingsStack(stack).size - 2])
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
private fun RootList(vm: LauncherViewModel, go: (String) -> Unit) {
    val state by vm.state.collectAsStateLifecycle()
    val appName = stringResource(com.talritix.launcher.R.string.app_name)

    PreviewAppearance(vm)

    Group(
        footer = if (vm.isDefaultHome()) "Press Home from another app to return here."
        else "Preview mode. Choose $appName as Home to return here from other apps.",
    ) {
        // Route strings passed to go must match the keys in titleFor. Any unknown route is titled
        // "Settings" in the back button.
        Row("Default Home app", IosSymbols.home, IosColors.blue,
            if (vm.isDefaultHome()) appName else "Not set", onClick = { go("default") })
    }

    Group {
        Row("Appearance", IosSymbols.palette, IosColors.indigo,
            state.prefs.appearance.name, onClick = { go("appearance") })
        Row("Wallpaper", IosSymbols.wallpaper, IosColors.teal, onClick = { go("wallpaper") })
        Row("Home Screen & Dock", IosSymbols.gridView, IosColors.blue, onClick = { go("home") })
        Row("App organization", IosSymbols.apps, IosColors.purple, onClick = { go("library") })
        Row("Search", IosSymbols.search, IosColors.gray, onClick = { go("search") })
    }

    Group { RootListThirdGroup(go) }

    Group { RootListFourthGroup(go) }

    Group { RootListFifthGroup(vm, go) }
}
