/*
 * Hosts the launcher UI. The activity obtains the LauncherViewModel and ties widget listening,
 * media start and the default-home check to its lifecycle callbacks. LauncherRoot reads the view
 * model's state and shows a blank box, onboarding, settings, or the home screen with its overlays.
 * It derives a layout spec from window size, posture and preferences. A LaunchedEffect hides or
 * shows the system bars for the iOS-style header and remembers the screen size it last hid them
 * at, so bars swiped back in stay visible for a while. Back presses close the topmost dismissible
 * layer first.
 */
package com.talritix.launcher.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.talritix.launcher.home.LauncherViewModel
import dagger.hilt.android.AndroidEntryPoint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.talritix.launcher.core.model.LayoutMode
import com.talritix.launcher.design.components.Backdrop
import com.talritix.launcher.design.components.LocalGlassReduceMotion
import com.talritix.launcher.design.components.LocalGlassSource
import com.talritix.launcher.design.components.ProvideBackdrop
import com.talritix.launcher.design.components.glassSource
import com.talritix.launcher.design.theme.IFoldTheme
import com.talritix.launcher.design.theme.LocalIFoldColors
import com.talritix.launcher.design.theme.LocalIosStatusBar
import com.talritix.launcher.design.theme.topInset
import com.talritix.launcher.foldable.layout.FoldTransition
import com.talritix.launcher.foldable.layout.HomeViewport
import com.talritix.launcher.foldable.layout.LayoutSpecs
import com.talritix.launcher.foldable.state.rememberPosture
import com.talritix.launcher.folders.FolderOverlay
import com.talritix.launcher.home.ContextMenuOverlay
import com.talritix.launcher.home.HomeScreen
import com.talritix.launcher.home.IosStatusBar
import com.talritix.launcher.home.Overlay
import com.talritix.launcher.home.RemoveSheet
import com.talritix.launcher.library.CategorySheet
import com.talritix.launcher.library.search.SearchOverlay
import com.talritix.launcher.onboarding.OnboardingScreen
import com.talritix.launcher.overlays.controlcenter.ControlCenterOverlay
import com.talritix.launcher.overlays.liveactivities.DynamicIsland
import com.talritix.launcher.settings.SettingsScreen
import com.talritix.launcher.widgets.host.WidgetPickerOverlay
import dev.chrisbanes.haze.rememberHazeState
import kotlinx.coroutines.delay

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    /**
     * Obtained through viewModels(), so the same instance survives configuration changes and is
     * passed to every composable through LauncherRoot.
     */
    private val vm: LauncherViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw the content behind the system bars.
        enableEdgeToEdge()
        setContent {
            LauncherRoot(vm)
        }
    }

    // Widget updates are listened for only while the activity is started.
    override fun onStart() {
        super.onStart()
        vm.widgets.startListening()
        vm.media.start()
    }

    override fun onStop() {
        super.onStop()
        vm.widgets.stopListening()
    }

    override fun onResume() {
        super.onResume()
        // Re-checked on each resume, so a change of default home made while the activity was in
        // the background shows up when it returns.
        vm.refreshDefaultHome()
    }

    // A HOME intent delivered to the running activity returns to the home screen.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.hasCategory(Intent.CATEGORY_HOME)) vm.returnHome()
    }
}

@Composable
fun LauncherRoot(vm: LauncherViewModel) {
    // Collection pauses with the lifecycle, so this state stops updating while the activity is
    // stopped.
    val state by vm.state.collectAsStateLifecycle()
    val prefs = state.prefs
    val posture by rememberPosture()
    val density = LocalDensity.current

    // The iOS-style header is active only when the pref is on, onboarding is
    // finished and the state has loaded.
    val iosBar = prefs.iosStatusBar && prefs.onboardingDone && state.ready
    // True while the system status bar takes space at the top. It flips when the bars are hidden
    // or swiped back in, which restarts the effect below.
    val systemBarShowing = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() > 0.dp
    val view = LocalView.current
    val config = LocalConfiguration.current
    // Screen size in dp, used as the key for which configuration the bars were last hidden at; a
    // rotation or unfold yields a new key.
    val configKey = IntSize(config.screenWidthDp, config.screenHeightDp)
    // Holds the configKey at which the bars were last hidden, or null when they have not been
    // hidden in header mode.
    var revealDismissedFor by remember { mutableStateOf<IntSize?>(null) }

    // Restarts whenever header mode, bar visibility or screen size changes; a restart cancels any
    // pending delay.
    LaunchedEffect(iosBar, systemBarShowing, configKey) {
        // Without an Activity in the context chain there is no window to control, so the effect
        // stops here.
        val controller = WindowCompat.getInsetsController(
            view.context.findActivity()?.window ?: return@LaunchedEffect, view,
        )
        controller.systemBarsBehavior = if (iosBar) {
            // Lets a swipe bring the hidden bars back temporarily.
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
        }
        if (!iosBar) {
            // Leaving the header mode: forget the last hide and show the bars.
            revealDismissedFor = null
            controller.show(WindowInsetsCompat.Type.systemBars())
            return@LaunchedEffect
        }
        // The bars are back although they were already hidden for this screen
        // size: leave them visible for a while before hiding them again.
        if (systemBarShowing && revealDismissedFor == configKey) {
            // Example: hiding at size 673x841 sets revealDismissedFor to that size. A swipe shows
            // the bars, systemBarShowing becomes true, and the effect restarts with the same key.
            // It waits 3.5 s, then hides them again. After a rotation the key differs, so the bars
            // are hidden at once.
            delay(3500)
        }
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Recorded after hiding, so the next reveal at this same size gets the delay.
        revealDismissedFor = configKey
    }

    // The header is drawn only while the system status bar is not showing.
    CompositionLocalProvider(LocalIosStatusBar provides (iosBar && !systemBarShowing)) {
    // tintArgb is a packed ARGB int turned into the theme's tint colour.
    IFoldTheme(appearance = prefs.appearance, tint = Color(prefs.tintArgb)) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Window size in whole dp, truncated, which feeds the layout spec and its remember
            // keys.
            val w = maxWidth.value.toInt()
            val h = maxHeight.value.toInt()
            // Recomputed only when size, posture, grid density or layout mode changes.
            val spec = remember(w, h, posture, prefs.gridDensity, prefs.layoutMode) {
                val base = LayoutSpecs.forWindow(w, h, posture, prefs.gridDensity)
                // Unified mode on an expanded window uses a fixed 4-column grid,
                // adjusted by one column for the grid density setting.
                if (prefs.layoutMode == LayoutMode.Unified && base.isExpanded) {
                    // Only the sign of gridDensity counts: -2 gives 5 columns, 0 gives 4, 3 gives
                    // 3.
                    val extraColumns = when {
                        prefs.gridDensity < 0 -> 1
                        prefs.gridDensity > 0 -> -1
                        else -> 0
                    }
                    // The Unified expanded layout has 6 rows, 4 dock slots and no side dock. It is
                    // dual-pane unless the posture is tabletop.
                    base.copy(columns = 4 + extraColumns, rows = 6,
                        dockSlots = 4,
                        dualPane = !base.isTabletop,
                        sideDock = false,
                    )
                } else base
            }
            // In dual-pane layouts home content starts at the middle of the window.
            val startDp = if (spec.dualPane) maxWidth * 0.5f else 0.dp
            // 44 dp converted to pixels for the current density is written to the view model on
            // each recomposition of this box.
            vm.edgePx = with(density) { 44.dp.toPx() }
            // Window size in rounded pixels, used to pick the wallpaper orientation and to size
            // the backdrop.
            val windowSz = with(density) { IntSize(maxWidth.roundToPx(), maxHeight.roundToPx()) }
            // Wallpaper variant for the window's orientation and the current appearance.
            val wallpaper = state.wallpaper?.forWindow(
                windowSz.width > windowSz.height,
                LocalIFoldColors.current.isDark,
            )
            val backdrop = remember(wallpaper, windowSz) {
                // Without a wallpaper both images are null and the luminance falls back to 0.4.
                Backdrop(sharp = wallpaper?.sharp, blurred = wallpaper?.blurred, window = windowSz, luminance = wallpaper?.luminance ?: 0.4f)
            }

            // Two glass sources: one for the wallpaper, one for the home screen.
            val wallpaperHaze = rememberHazeState()
            val homeHaze = rememberHazeState()
            CompositionLocalProvider(
                LocalGlassSource provides wallpaperHaze,
                LocalGlassReduceMotion provides prefs.reduceMotion,
            ) {
            ProvideBackdrop(backdrop) {
                if (!state.ready) Box(Modifier.fillMaxSize()) // blank until the state is ready
                else if (!prefs.onboardingDone) {
                    OnboardingScreen(vm) { vm.completeOnboarding() }
                } else if (vm.settingsOpen) {
                    // Settings is drawn without a glass source.
                    CompositionLocalProvider(LocalGlassSource provides null) {
                        SettingsScreen(vm, vm.settingsRoute) { vm.closeSettings() }
                    }
                } else {
                    val ov = vm.overlay
                    // When the launcher is the default home, back is always consumed and never
                    // finishes the activity. Otherwise back is consumed only while there is
                    // something to close or the user is off the first page.
                    val backOpen =
                        vm.isDefaultHome || ov !is Overlay.None || vm.editMode || vm.contextMenu != null || vm.removeDialog != null ||
                            vm.currentPage != 0   // back returns to the first page
                    BackHandler(backOpen) {
                        // Each press closes one layer, in priority order: remove dialog, then
                        // context menu, then overlay, then edit mode. With none of these open, it
                        // returns to page 0.
                        when {
                            vm.removeDialog != null -> vm.dismissRemove()
                            vm.contextMenu != null -> vm.dismissContextMenu()
                            ov !is Overlay.None -> vm.closeOverlays()
                            vm.editMode -> vm.exitEditMode()
                            else -> vm.currentPage = 0
                        }
                    }
                    FoldTransition(
                        viewport = when {
                            spec.isTabletop -> HomeViewport.Tabletop
                            spec.isExpanded -> HomeViewport.Inner
                            else -> HomeViewport.Cover
                        },
                        reduceMotion = prefs.reduceMotion,
                    ) {
                    // Home is the glass source for the layers drawn above it.
                    Box(Modifier.fillMaxSize().glassSource(homeHaze)) {
                        HomeScreen(vm, spec, vm.metrics, onOpenSettings = vm::openSettings)
                    }
                    // Layers drawn above home blur the home screen rather than the wallpaper.
                    CompositionLocalProvider(LocalGlassSource provides homeHaze) {
                    if (prefs.islandEnabled) {
                        // In dual-pane layouts the island sits over the right half.
                        Box(Modifier.align(Alignment.TopEnd).fillMaxWidth(if (spec.dualPane) 0.5f else 1f)) {
                            DynamicIsland(vm, topInset(), Modifier.align(Alignment.TopCenter), false, prefs.reduceMotion)
                        }
                    }
                    when (val o = ov) {
                        is Overlay.Folder -> {
                            val folder = state.item(o.folderId)
                            // The folder id may no longer exist in state. The overlay is then
                            // closed from an effect keyed on it, not during composition.
                            if (folder == null) LaunchedEffect(o) { vm.closeOverlays() }
                            else FolderOverlay(vm, folder, spec)
                        }
                        // Search can open settings at the route it passes back.
                        Overlay.Search -> SearchOverlay(vm, spec) { vm.openSettings(it) }
                        Overlay.ControlCenter -> ControlCenterOverlay(vm, spec)
                        Overlay.WidgetPicker -> WidgetPickerOverlay(vm, spec)
                        is Overlay.Category -> CategorySheet(vm, o.category, spec)
                        Overlay.None -> {}
                    }
                    // The context menu and remove sheet come after the overlays, so they are drawn
                    // above them.
                    vm.contextMenu?.let { ContextMenuOverlay(vm, it) }
                    vm.removeDialog?.let { RemoveSheet(vm, it) }
                    }
                    // The iOS-style header, shown while the system status bar is hidden.
                    if (iosBar && !systemBarShowing) {
                        IosStatusBar(
                            vm, topInset(),
                            darkGlyphs = if (ov is Overlay.None) null else true,
                            launcherBorder = (spec.isExpanded || spec.sideDock) && ov is Overlay.None,
                            modifier = Modifier.align(Alignment.TopCenter).padding(start = startDp),
                        )
                    }
                    }
                }
            }
            }
        }
    }
    }
}

/**
 * Unwraps ContextWrapper base contexts until an Activity is found, or returns null when the chain
 * ends. Tail recursion compiles to a loop, so deep wrapper chains do not grow the stack.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
