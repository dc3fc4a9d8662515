package com.talritix.launcher.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talritix.launcher.app.collectAsStateLifecycle
import com.talritix.launcher.core.model.AppInfo
import com.talritix.launcher.design.theme.IFoldTypography
import com.talritix.launcher.design.theme.LocalIFoldColors
import com.talritix.launcher.home.LauncherViewModel
import com.talritix.launcher.library.categories.CategoryClassifier

@Composable
private fun LibraryPage(vm: LauncherViewModel) {
    val state by vm.state.collectAsStateLifecycle()
    val c = LocalIFoldColors.current
    // Matched against app labels without regard to case. Text that is blank or only whitespace
    // counts as no filter.
    var filter by remember { mutableStateOf("") }

    Group(null, "Choose categories for the optional App Library. All apps remain available in Search.") {
        BasicTextField(
            value = filter,
            onValueChange = { filter = it },
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            textStyle = IFoldTypography.bodyLarge.copy(color = c.label),
            singleLine = true,
            decorationBox = { inner ->
                if (filter.isEmpty()) Text("Filter apps", color = c.labelSecondary, fontSize = 17.sp)
                inner()
            },
        )
    }

    // Holds the app whose category picker is open. Null hides the picker, and choosing a category
    // sets it back to null.
    var editing by remember { mutableStateOf<AppInfo?>(null) }
    // Filtering runs before the limit, so an app past the first 60 still appears once the filter
    // matches it.
    Group(null, null) {
        // At most 60 matching apps are listed at once.
        state.apps
            .filter { filter.isBlank() || it.label.contains(filter, ignoreCase = true) }
            .take(60)
            .forEach { app ->
                Row(title = app.label, value = app.category.title, onClick = { editing = app })
            }
    }

    editing?.let { app ->
        Group("Move \"${app.label}\" to", null) {
            // Only assignable categories are offered. The app's present category stays in the
            // list, marked "Current".
            CategoryClassifier.assignable.forEach { cat ->
                Row(
                    title = cat.title,
                    value = if (cat == app.category) "Current" else null,
                    chevron = false,
                    onClick = { vm.setCategory(app, cat); editing = null },
                )
            }
        }
    }
}

@Composable
private fun SearchPage(vm: LauncherViewModel) {
    val state by vm.state.collectAsStateLifecycle()
    Group(
        null,
        "Search runs on the phone only. Nothing you type leaves it. The web shortcut hands your query to your default search app when you tap it.",
    ) {
        ToggleRow("Show \"Search the web\" shortcut", state.prefs.searchWebEnabled) {
            // The toggle's new value replaces only searchWebEnabled, and the other prefs are
            // copied unchanged.
            vm.updatePrefs { p -> p.copy(searchWebEnabled = it) }
        }
    }
}

@Composable
private fun ControlCenterPage(vm: LauncherViewModel) {
    val state by vm.state.collectAsStateLifecycle()
    // Here c is the view model's controls, not the color set that LibraryPage calls c.
    val c = vm.controls

    Group(
        null,
        "Swipe down from the top-right corner of the Home Screen. Wi-Fi, Bluetooth, cellular and Focus open Samsung's own panels because Android reserves those switches for the system.",
    ) {
        controlCenterOverview(vm, state)
    }

    Group(
        "Brightness and rotation lock",
        "These sliders need the \"Modify system settings\" permission. You can grant or revoke it at any time.",
    ) {
        controlCenterSliders(c)
    }
}
