package com.talritix.launcher.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talritix.launcher.design.components.LocalGlassSource
import com.talritix.launcher.design.components.glassSource
import com.talritix.launcher.design.theme.LocalIFoldColors
import com.talritix.launcher.design.theme.LocalIosStatusBar
import com.talritix.launcher.design.theme.topInset
import com.talritix.launcher.home.IosStatusBar
import com.talritix.launcher.home.LauncherViewModel
import dev.chrisbanes.haze.rememberHazeState

/**
 * Opened with initialRoute "wallpaper", the stack is ["wallpaper"]. The first back shows the root
 * list and the second closes Settings.
 */
@Composable
fun SettingsScreen(vm: LauncherViewModel, initialRoute: String?, onClose: () -> Unit) {
    // Navigation stack, seeded with an optional initial page.
    var stack by remember { mutableStateOf(listOfNotNull(initialRoute)) }
    val route = stack.lastOrNull() // null = root list
    // Back pops the top page, or closes Settings from the root list.
    BackHandler { if (stack.isEmpty()) onClose() else stack = stack.dropLast(1) }

    val c = LocalIFoldColors.current
    // Glass source for the floating header, fed by the scrolling content.
    val settingsGlass = rememberHazeState()
    // Converts the header's pixel height to dp for the padding.
    val density = LocalDensity.current
    // Measured height of the floating header — drives the scroll column's top padding so the
    // title never tucks under it.
    var headerHeight by remember { mutableStateOf(60.dp) }
    val top = topInset()
    // Added to the bottom padding so the last row can scroll clear of the navigation bar.
    val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // Full-screen grouped page with the status bar above the scrolling body.
    Column(Modifier.fillMaxSize().background(c.groupedBackground)) {
        // Real-clock status bar when enabled, otherwise a spacer of the same height.
        if (LocalIosStatusBar.current) IosStatusBar(vm, top, c.isDark, false)
        else Spacer(Modifier.height(top))
        // Takes all height left below the status bar; TopStart pins the header to its top edge.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Keyed on the route so each page starts with its own scroll state.
            key(route) {
                // Content: root list, or the selected sub-page, laid out below the header.
                Column(
                    Modifier
                        .fillMaxSize()
                        // Source for the floating header's glass to blur against.
                        .glassSource(settingsGlass)
                        .background(c.groupedBackground)
                        .verticalScroll(rememberScrollState())
                        // header top inset sized to the real measured header; 24dp gap + nav-bar inset at bottom
                        .padding(top = headerHeight, bottom = bottom + 24.dp),
                ) {
                    // Large title under the floating header.
                    val title = if (route == null) "Settings" else titleFor(route)
                    // Sits inside the scrolling column, so it scrolls away under the fixed header.
                    Text(
                        title,
                        Modifier
                            .testTag("settings-title")
                            .padding(start = 20.dp, top = 4.dp, bottom = 12.dp),
                        color = c.label,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // A route with no matching branch renders only the title below.
                    when (route) {
                        // Picking a row pushes its route, so each level of depth is one stack
                        // entry.
                        null -> RootList(vm) { stack = stack + it }
                        "appearance" -> AppearancePage(vm)
                        "island" -> IslandPage(vm)
                        "search" -> SearchPage(vm)
                        "permissions" -> PermissionsPage(vm)
                        "wallpaper" -> WallpaperPage(vm)
                        "controlcenter" -> ControlCenterPage(vm)
                        "library" -> LibraryPage(vm)
                        "home" -> HomePage(vm)
                        "backup" -> BackupPage(vm)
                        "default" -> DefaultHomePage(vm)
                        "revert" -> RevertPage(vm)
                        "about" -> AboutPage()
                    }
                }
            }
            // Floating top header over the scrolling content; reports its measured height.
            CompositionLocalProvider(LocalGlassSource provides settingsGlass) {
                // Declared after the content so it draws on top of it. onSizeChanged comes before
                // padding, so the measured height includes the 12dp top and bottom padding. A
                // 20dp-tall label gives a headerHeight of 44dp.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .onSizeChanged { headerHeight = with(density) { it.height.toDp() } }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                ) {
                    // Same pop-or-close rule as the BackHandler; change both together. An empty
                    // stack means the root list, hence "Done".
                    Text(
                        if (stack.isEmpty()) "Done" else "Back",
                        Modifier.clickable { if (stack.isEmpty()) onClose() else stack = stack.dropLast(1) },
                    )
                }
            }
        }
    }
}
