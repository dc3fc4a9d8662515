package com.talritix.launcher.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import com.talritix.launcher.app.collectAsStateLifecycle
import com.talritix.launcher.core.model.LayoutMode
import com.talritix.launcher.home.LauncherViewModel

// Home Screen settings section; each group and toggle updates the launcher preferences.
@Composable
private fun HomePage(vm: LauncherViewModel) {
    // Each updatePrefs call copies the current prefs and changes only one field, leaving the
    // others as they are.
    val state by vm.state.collectAsStateLifecycle()
    val prefs = state.prefs
    Group(
        "Layout",
        "Adaptive keeps one set of apps and re-flows pages for the cover and inner screens. Unified uses the cover-screen grid on both.",
    ) {
        // The labels are built from LayoutMode.entries in order, so the ordinal used for selection
        // and the index used on select point to the same mode.
        SegmentedRow(
            LayoutMode.entries.map { it.title },
            selected = prefs.layoutMode.ordinal,
            onSelect = { i -> vm.updatePrefs { copy(layoutMode = LayoutMode.entries[i]) } },
        )
    }
    // Density -1, 0 and 1 map to segments 0, 1 and 2, so density is expected to stay within -1..1.
    Group("Grid") {
        // Segment index is the grid density shifted by one.
        SegmentedRow(
            listOf("Roomy", "Default", "Dense"),
            selected = prefs.gridDensity + 1,
            onSelect = { i -> vm.updatePrefs { copy(gridDensity = i - 1) } },
        )
        ToggleRow(
            "Show app labels",
            checked = prefs.showLabels,
            onChange = { v -> vm.updatePrefs { copy(showLabels = v) } },
        )
        SegmentedRow(
            listOf("Small icons", "Regular", "Large"),
            selected = when {
                // Stored scales are 0.88, 1 and 1.12, so the 0.95–1.05 band maps each one back to
                // its segment. Any other value falls into the nearest bucket, for example 0.9
                // shows as Small.
                prefs.iconScale < 0.95f -> 0
                prefs.iconScale > 1.05f -> 2
                else -> 1
            },
            onSelect = { i -> vm.updatePrefs { copy(iconScale = listOf(0.88f, 1f, 1.12f)[i]) } },
        )
    }
    Group("Dock") {
        ToggleRow(
            "Recent apps in wide single-page dock",
            checked = prefs.dockRecentsOnInner,
            onChange = { v -> vm.updatePrefs { copy(dockRecentsOnInner = v) } },
        )
    }
    Group(
        "Home pages",
        "Apps stay on your Home pages. Search opens over the same screen. You can add an optional App Library after the last page.",
    ) {
        ToggleRow(
            "Show App Library page",
            checked = prefs.appLibraryEnabled,
            onChange = { v -> vm.updatePrefs { copy(appLibraryEnabled = v) } },
        )
    }
    Group("New apps") {
        ToggleRow(
            "Add new apps to Home Screen",
            checked = prefs.newAppsToHome,
            onChange = { v -> vm.updatePrefs { copy(newAppsToHome = v) } },
        )
    }
    Group(description = "Rebuilds pages and the dock from scratch. Folders and widgets are removed.") {
        Row(
            "Reset Home Screen layout",
            showChevron = false,
            destructive = true,
            onClick = { vm.resetLayout() },
        )
    }
}
