/*
 * Renders the launcher's Settings as a full-screen Compose page: a root list plus one composable
 * per sub-page, each reading LauncherViewModel state and acting through vm.updatePrefs or other vm
 * calls. SettingsScreen keeps navigation as a list of route strings, where a push appends, a pop
 * drops the last entry, and an empty list shows the root list. The same MutableState objects for
 * the stack and the header height are handed to SettingsHeader, so the header and the scrolling
 * body share them. Sub-pages keep their own short-lived status text in remembered state and fill
 * it from completion callbacks the view model invokes. Photo, backup and default-home flows go
 * through activity-result launchers registered during composition, and backup file I/O runs on
 * Dispatchers.IO inside the page's coroutine scope.
 */
package com.talritix.launcher.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talritix.launcher.BuildConfig
import com.talritix.launcher.R
import com.talritix.launcher.app.collectAsStateLifecycle
import com.talritix.launcher.core.model.AppInfo
import com.talritix.launcher.core.model.IconStyle
import com.talritix.launcher.core.model.LayoutMode
import com.talritix.launcher.core.platform.WallpaperRepository
import com.talritix.launcher.core.preferences.UserPrefs
import com.talritix.launcher.design.components.LocalGlassSource
import com.talritix.launcher.design.components.glassSource
import com.talritix.launcher.design.theme.AppearanceMode
import com.talritix.launcher.design.theme.IFoldTypography
import com.talritix.launcher.design.theme.IosColors
import com.talritix.launcher.design.theme.IosSymbols
import com.talritix.launcher.design.theme.LocalIFoldColors
import com.talritix.launcher.design.theme.LocalIosStatusBar
import com.talritix.launcher.design.theme.topInset
import com.talritix.launcher.home.IosStatusBar
import com.talritix.launcher.home.LauncherState
import com.talritix.launcher.home.LauncherViewModel
import com.talritix.launcher.library.categories.CategoryClassifier
import dev.chrisbanes.haze.rememberHazeState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The remember has no key, so initialRoute seeds the stack only on first composition. For example,
 * initialRoute "wallpaper" gives ["wallpaper"]. One Back leaves [] and shows the root list, and a
 * second Back calls onClose.
 */
@Composable
fun SettingsScreen(vm: LauncherViewModel, initialRoute: String?, onClose: () -> Unit) {
    // Navigation stack, seeded with an optional initial page.
    val stackState = remember { mutableStateOf(listOfNotNull(initialRoute)) }
    // Assigning stack writes through stackState, the same object passed to SettingsHeader, so
    // pushes made here and pops made there change one stack.
    var stack by stackState
    val route = stack.lastOrNull() // null = root list
    // Back pops the top page, or closes Settings from the root list.
    BackHandler { if (stack.isEmpty()) onClose() else stack = stack.dropLast(1) }

    val c = LocalIFoldColors.current
    // Glass source for the floating header, fed by the scrolling content.
    val settingsGlass = rememberHazeState()
    val density = LocalDensity.current
    // Measured height of the floating header — drives the scroll column's top padding so the
    // title never tucks under it.
    val headerHeightState = remember { mutableStateOf(60.dp) }
    val headerHeight by headerHeightState
    // Height used both for the status bar and for the spacer that replaces it, so content starts
    // at the same place either way.
    val top = topInset()
    // Added to the scroll column's bottom padding so the last row can scroll clear of the
    // navigation bar.
    val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // Full-screen grouped page with the status bar above the scrolling body.
    Column(Modifier.fillMaxSize().background(c.groupedBackground)) {
        // Real-clock status bar when enabled, otherwise a spacer of the same height.
        if (LocalIosStatusBar.current) IosStatusBar(vm, top, c.isDark, false)
        else Spacer(Modifier.height(top))
        // Takes all height left under the status bar. The content column and the header are both
        // anchored top-start here, so the header overlaps the top of the content.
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
                    // The test tag lets UI tests find the page title whatever route is showing.
                    Text(
                        title,
                        Modifier
                            .testTag("settings-title")
                            .padding(start = 20.dp, top = 4.dp, bottom = 12.dp),
                        color = c.label,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // There is no else branch, so a route string that matches none of these shows
                    // only its title.
                    when (route) {
                        // The callback appends the chosen route. For example, [] becomes
                        // ["appearance"], which changes route and swaps in a fresh scroll state
                        // through key(route).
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
                // Declared after the content so it draws on top of it. Its back button keeps the
                // BackHandler's pop-or-close rule.
                SettingsHeader(onClose, stackState, density, headerHeightState)
            }
        }
    }
}

/* ------------------------------- Root ------------------------------- */

// Rows of the root list's lower groups; RootList wraps each in its Group.
@Composable
internal fun RootListControlsGroup(go: (String) -> Unit) {
    // Each string pushed here must match a branch of the route when in SettingsScreen, or the page
    // will show only a title.
    Row("Control Center", IosSymbols.tune, IosColors.Gray) { go("controlcenter") }
    Row("Dynamic Island", IosSymbols.widgets, IosColors.Orange) { go("island") }
}

@Composable
internal fun RootListSystemGroup(go: (String) -> Unit) {
    Row("Permissions", IosSymbols.lock, IosColors.Red) { go("permissions") }
    Row("Backup & Restore", IosSymbols.backup, IosColors.Green) { go("backup") }
}

@Composable
internal fun RootListOtherGroup(vm: LauncherViewModel, go: (String) -> Unit) {
    // Doesn't push a route. It hands off to vm.controls.openSettings, so the stack stays as it is.
    Row("Android Settings", IosSymbols.settings, IosColors.Gray) { vm.controls.openSettings() }
    Row("Go back to One UI", IosSymbols.undo, IosColors.Gray) { go("revert") }
    Row("About iFold", IosSymbols.info, IosColors.Gray) { go("about") }
}

/**
 * Status starts as null, so no message appears until the view model's callback reports whether the
 * preview appearance was applied.
 */
@Composable
internal fun PreviewAppearance(vm: LauncherViewModel) {
    val status = remember { mutableStateOf<String?>(null) }
    Group(
        null,
        "Default icons, Adaptive wallpaper and standard spacing. Your app order and chosen Light or Dark mode stay the same.",
    ) {
        Row(
            "Match website preview",
            IosSymbols.palette,
            IosColors.Blue,
            null,
            false,
        ) {
            // The single boolean from the callback selects the message. A repeated tap overwrites
            // the earlier message.
            vm.applyPreviewAppearance { applied ->
                status.value = if (applied) "Preview appearance applied" else "Couldn't apply the appearance. Try again."
            }
        }
    }
    // Drawn below the group, and only after the first callback has set a message.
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
    // Collected with the lifecycle-aware helper, so the page recomposes on each new LauncherState
    // while it is visible.
    val state by vm.state.collectAsStateLifecycle()
    val p = state.prefs

    PreviewAppearance(vm)

    val icons by vm.iosIcons.progress.collectAsStateLifecycle()
    // Checks run in order: a disabled preference wins, then waiting for network, then a running
    // fetch. For example, iosIcons on and running with done 12 of total 40 gives "Fetching 12 of
    // 40". The last case counts distinct package names, so two entries sharing one package count
    // as one app.
    val iosStatus = when {
        !p.iosIcons -> "Off"
        icons.waitingForNetwork -> "Waiting for internet"
        icons.running -> "Fetching ${icons.done} of ${icons.total}"
        else -> "${icons.withIcon} of ${state.apps.map { it.packageName }.distinct().size} apps"
    }
    // The rows themselves, each writing its preference through vm.updatePrefs.
    AppearancePage(p, vm, iosStatus)
}

/**
 * Overload taking the current prefs. It draws the groups, and every tap builds a copy of the prefs
 * and passes it to vm.updatePrefs.
 */
@Composable
private fun AppearancePage(prefs: UserPrefs, vm: LauncherViewModel, iosStatus: String) {
    Group {
        // The selected index is the enum ordinal, and a tap stores entries[i]. The three labels
        // must therefore stay in the same order as AppearanceMode's entries.
        SegmentedRow(listOf("Automatic", "Light", "Dark"), prefs.appearance.ordinal) { i ->
            vm.updatePrefs { p -> p.copy(appearance = AppearanceMode.entries[i]) }
        }
    }
    Group {
        // Labels come from the enum itself, so the segment index and IconStyle.entries always line
        // up.
        SegmentedRow(IconStyle.entries.map { it.title }, prefs.iconStyle.ordinal) { i ->
            vm.updatePrefs { p -> p.copy(iconStyle = IconStyle.entries[i]) }
        }
        // The icon tint only applies to the tinted icon style.
        if (prefs.iconStyle == IconStyle.Tinted) {
            // Writes iconTintArgb, which is separate from the accent colour stored in tintArgb
            // below.
            TintPicker(current = prefs.iconTintArgb, onPick = { vm.updatePrefs { p -> p.copy(iconTintArgb = it) } })
        }
    }
    val progress by vm.iosIcons.progress.collectAsStateLifecycle()
    Group("APP STORE ICONS") {
        ToggleRow("Use App Store icons", prefs.iosIcons) { vm.updatePrefs { p -> p.copy(iosIcons = it) } }
        // Display-only row with no click action. Its text is the status string computed by the
        // caller.
        Row("Status", value = iosStatus, chevron = false)
        // Refresh is offered only while the preference is on.
        if (prefs.iosIcons) Row("Refresh icons", chevron = false) { vm.refreshIosIcons() }
    }
    Group("ACCENT COLOUR") {
        // Uses the same swatch list as the icon tint, but stores into tintArgb.
        TintPicker(current = prefs.tintArgb, onPick = { vm.updatePrefs { p -> p.copy(tintArgb = it) } })
    }
    Group {
        ToggleRow("iOS status bar", prefs.iosStatusBar) { vm.updatePrefs { p -> p.copy(iosStatusBar = it) } }
    }
    Group("MOTION & HAPTICS") {
        ToggleRow("Reduce motion", prefs.reduceMotion) { vm.updatePrefs { p -> p.copy(reduceMotion = it) } }
        ToggleRow("Haptics", prefs.hapticsEnabled) { vm.updatePrefs { p -> p.copy(hapticsEnabled = it) } }
    }
}

/** Swatch row of tint colours. `onPick` receives the ARGB to store. */
@Composable
private fun TintPicker(current: Long, onPick: (Long) -> Unit) {
    // Ten fixed swatches. A stored colour outside this list leaves every swatch unringed.
    val colors = listOf(
        IosColors.Blue, IosColors.Indigo, IosColors.Purple, IosColors.Pink,
        IosColors.Red, IosColors.Orange, IosColors.Yellow, IosColors.Green,
        IosColors.Teal, IosColors.Gray,
    )
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // A Compose Color built from sRGB keeps its ARGB int in the upper 32 bits of value, so the
        // unsigned shift yields it as a non-negative Long. For example, opaque white gives
        // 0xFFFFFFFF, which is 4294967295.
        colors.forEach { c ->
            val argb = c.value.toLong() ushr 32
            // Exact equality with the stored Long, so the ring appears only when current was
            // written from the same swatch encoding.
            val selected = argb == current
            // The selected swatch gets a 3dp white ring. A tap passes this swatch's ARGB to
            // onPick.
            Box(
                Modifier.size(28.dp).clip(CircleShape).background(c)
                    .then(if (selected) Modifier.border(3.dp, Color.White, CircleShape) else Modifier)
                    .clickable { onPick(argb) },
            )
        }
    }
}

/**
 * Wallpaper settings: the iOS 27 set, the built-in wallpapers, the user's own
 * photo, and matching the Samsung lock screen.
 */
@Composable
private fun WallpaperPage(vm: LauncherViewModel) {
    // Kept as a State object rather than a delegate, so each section reads state.value itself.
    val state = vm.state.collectAsStateLifecycle()
    val ctx = LocalContext.current
    // The last wallpaper action's outcome, shown above the groups.
    val status = remember { mutableStateOf<String?>(null) }
    // Holds the id of the wallpaper being loaded, or null. Both wallpaper grids share it, so only
    // one load can be in flight across the two sections.
    val loading = remember { mutableStateOf<String?>(null) }
    // Registered during composition, as activity-result launchers must be. A successful import
    // reports through the same status line as the other actions.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        // A cancelled pick (null uri) leaves the status untouched.
        uri?.let { vm.importWallpaper(it) { ok -> status.value = if (ok) "Wallpaper updated" else "Couldn't read that image" } }
    }
    // Single status line for every action on this page. Each new result replaces the last one.
    status.value?.let { Text(it, Modifier.padding(horizontal = 20.dp, vertical = 8.dp).testTag("wallpaper-status"), color = LocalIFoldColors.current.labelSecondary, fontSize = 14.sp) }

    Group(
        "iOS 27",
        "Adaptive follows Light and Dark mode, with matching landscape artwork. Included offline. Other colors download once. Apple artwork via 9to5Mac.",
    ) {
        // Receives the context so its source row can start a view intent.
        DownloadWallpaperSection(vm, ctx, state, loading, status)
    }
    Group("Built in") {
        BuiltInWallpaperSection(vm, state, loading, status)
    }
    Group("Your photos") {
        // The photo section gets the picker launcher from this page, because the launcher has to
        // be registered here.
        CustomPhotoSection(picker, vm, state)
    }
    Group(
        "Samsung lock screen",
        "Sets the same wallpaper on One UI's lock screen so the two match. iFold never replaces the lock screen itself.",
    ) {
        // Lock-screen actions report into the same status line as the wallpaper picks.
        LockScreenSection(vm, status)
    }
}

// Ignores the pick while another wallpaper is still loading.
private fun selectWallpaper(
    vm: LauncherViewModel,
    loading: MutableState<String?>,
    status: MutableState<String?>,
    id: String,
    title: String,
) {
    // A second tap while a load is running returns without changing the status or the selection.
    if (loading.value != null) return
    // The id is set before the request so the grids can mark which entry is loading.
    loading.value = id
    status.value = "Loading $title…"
    // The callback clears loading on success and on failure, which lets the next pick through.
    vm.setWallpaper(id) { ok ->
        loading.value = null
        status.value = if (ok) "Wallpaper updated" else "Couldn't download. Your wallpaper is unchanged. Try again when online."
    }
}

// Sections of the wallpaper page: the downloadable and built-in wallpaper grids,
// the custom photo picker, and the lock screen actions.
@Composable
private fun DownloadWallpaperSection(
    vm: LauncherViewModel,
    ctx: Context,
    state: State<LauncherState>,
    loading: MutableState<String?>,
    status: MutableState<String?>,
) {
    // The grid receives id and title pairs. The id is what gets stored and compared with
    // prefs.wallpaperId.
    val entries = WallpaperRepository.ios27.map { it.id to it.title }
    val selected = state.value.prefs.wallpaperId
    val isLoading = loading.value
    // Keyed only on vm. loading and status are the same remembered objects on every recomposition,
    // so the cached lambda still writes to the live state.
    val onSelect = remember(vm) { { id: String, title: String -> selectWallpaper(vm, loading, status, id, title) } }
    WallpaperGrid(vm, entries, selected, isLoading, onSelect)
    // Cached per context. The lambda starts a plain ACTION_VIEW intent for the artwork's source
    // page.
    val openSource = remember(ctx) {
        {
            ctx.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://9to5mac.com/2026/06/10/download-the-new-ios-27-and-ipados-27-wallpapers-here/"),
                ),
            )
        }
    }
    Row("Wallpaper source", chevron = true, onClick = openSource)
}

@Composable
private fun BuiltInWallpaperSection(
    vm: LauncherViewModel,
    state: State<LauncherState>,
    loading: MutableState<String?>,
    status: MutableState<String?>,
) {
    // Built-in entries go through the same selectWallpaper guard, so a pick here is ignored while
    // a download from the other grid is loading.
    val entries = WallpaperRepository.builtIns.map { it.id to it.title }
    val selected = state.value.prefs.wallpaperId
    val isLoading = loading.value
    val onSelect = remember(vm) { { id: String, title: String -> selectWallpaper(vm, loading, status, id, title) } }
    WallpaperGrid(vm, entries, selected, isLoading, onSelect)
}

@Composable
private fun CustomPhotoSection(
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    vm: LauncherViewModel,
    state: State<LauncherState>,
) {
    // ImageOnly limits the system photo picker to images. The chosen uri comes back to the
    // callback registered in WallpaperPage.
    val onChooseFromPhotos = remember(picker) {
        {
            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }
    Row("Choose from Photos", chevron = true, onClick = onChooseFromPhotos)
    // Shown only when the view model reports a stored custom image. "On" marks it as the current
    // wallpaper when wallpaperId is "custom".
    if (vm.hasCustomWallpaper()) {
        val value = if (state.value.prefs.wallpaperId == "custom") "On" else null
        // Calls setWallpaper directly with a no-op callback. It bypasses selectWallpaper, so there
        // is no loading guard and no status message.
        val onUseCustom: () -> Unit = remember(vm) { { vm.setWallpaper("custom") } }
        Row("Use my photo", value = value, onClick = onUseCustom)
    }
}

@Composable
private fun LockScreenSection(vm: LauncherViewModel, status: MutableState<String?>) {
    // Both actions only report through status. The stored wallpaper preference isn't changed here.
    val onApplyLock = remember(vm) { { applyLockScreenWallpaper(vm, status) } }
    Row("Apply to lock screen", onClick = onApplyLock)
    val onApplyBoth = remember(vm) { { applyLockAndHomeWallpaper(vm, status) } }
    Row("Apply to lock screen and One UI home", onClick = onApplyBoth)
}

private fun applyLockScreenWallpaper(vm: LauncherViewModel, status: MutableState<String?>) {
    // Applies to the system lock screen only.
    vm.applyWallpaperToSystem(
        lock = true,
        home = false,
        onDone = { ok ->
            status.value = if (ok) "Lock screen wallpaper set" else "Samsung declined the change"
        },
    )
}

private fun applyLockAndHomeWallpaper(vm: LauncherViewModel, status: MutableState<String?>) {
    // Applies to both the lock and the system home wallpaper, with one combined message.
    vm.applyWallpaperToSystem(
        lock = true,
        home = true,
        onDone = { ok ->
            status.value = if (ok) "Wallpapers set" else "Samsung declined the change"
        },
    )
}

// Home Screen settings section; each group and toggle updates the launcher preferences.
@Composable
private fun HomePage(vm: LauncherViewModel) {
    val state by vm.state.collectAsStateLifecycle()
    val prefs = state.prefs
    Group(
        "Layout",
        "Adaptive keeps one set of apps and re-flows pages for the cover and inner screens. Unified uses the cover-screen grid on both.",
    ) {
        // Labels come from LayoutMode itself, so the ordinal and the index written back always
        // match.
        SegmentedRow(
            LayoutMode.entries.map { it.title },
            selected = prefs.layoutMode.ordinal,
            onSelect = { i -> vm.updatePrefs { p -> p.copy(layoutMode = LayoutMode.entries[i]) } },
        )
    }
    // For example, gridDensity -1 selects segment 0, "Roomy". Tapping "Dense", at index 2, stores
    // gridDensity 1.
    Group("Grid") {
        // Segment index is the grid density shifted by one.
        SegmentedRow(
            listOf("Roomy", "Default", "Dense"),
            selected = prefs.gridDensity + 1,
            onSelect = { i -> vm.updatePrefs { p -> p.copy(gridDensity = i - 1) } },
        )
        ToggleRow(
            "Show app labels",
            checked = prefs.showLabels,
            onChange = { v -> vm.updatePrefs { p -> p.copy(showLabels = v) } },
        )
        // Stored values are 0.88, 1 and 1.12, and they are read back through a tolerance band. For
        // example, 1.12 is above 1.05, so it shows "Large". A value like 0.97 shows "Regular" and
        // is only rewritten when a segment is tapped.
        SegmentedRow(
            listOf("Small icons", "Regular", "Large"),
            selected = when {
                prefs.iconScale < 0.95f -> 0
                prefs.iconScale > 1.05f -> 2
                else -> 1
            },
            onSelect = { i -> vm.updatePrefs { p -> p.copy(iconScale = listOf(0.88f, 1f, 1.12f)[i]) } },
        )
    }
    Group("Dock") {
        ToggleRow(
            "Recent apps in wide single-page dock",
            checked = prefs.dockRecentsOnInner,
            onChange = { v -> vm.updatePrefs { p -> p.copy(dockRecentsOnInner = v) } },
        )
    }
    Group(
        "Home pages",
        "Apps stay on your Home pages. Search opens over the same screen. You can add an optional App Library after the last page.",
    ) {
        ToggleRow(
            "Show App Library page",
            checked = prefs.appLibraryEnabled,
            onChange = { v -> vm.updatePrefs { p -> p.copy(appLibraryEnabled = v) } },
        )
    }
    Group("New apps") {
        ToggleRow(
            "Add new apps to Home Screen",
            checked = prefs.newAppsToHome,
            onChange = { v -> vm.updatePrefs { p -> p.copy(newAppsToHome = v) } },
        )
    }
    // The tap calls vm.resetLayout straight away. This code shows no confirmation step.
    Group(footer = "Rebuilds pages and the dock from scratch. Folders and widgets are removed.") {
        Row(
            "Reset Home Screen layout",
            chevron = false,
            destructive = true,
            onClick = { vm.resetLayout() },
        )
    }
}

@Composable
private fun LibraryPage(vm: LauncherViewModel) {
    val state by vm.state.collectAsStateLifecycle()
    val c = LocalIFoldColors.current
    // The filter text is local to this page and starts empty each time the page is opened.
    var filter by remember { mutableStateOf("") }

    Group(null, "Choose categories for the optional App Library. All apps remain available in Search.") {
        // The placeholder is drawn only while the filter is empty, beneath the inner field.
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

    // The app picked for recategorising. Null hides the category picker group.
    var editing by remember { mutableStateOf<AppInfo?>(null) }
    // Matching is a case-insensitive substring test, so "ma" matches both "Maps" and "Gmail". A
    // filter of only spaces counts as blank and lists every app.
    Group(null, null) {
        // At most 60 matching apps are listed at once.
        state.apps
            .filter { filter.isBlank() || it.label.contains(filter, ignoreCase = true) }
            .take(60)
            .forEach { app ->
                Row(title = app.label, value = app.category.title, onClick = { editing = app })
            }
    }

    // The picker appears below the list. Choosing a category calls vm.setCategory and then clears
    // editing, which closes the picker.
    editing?.let { app ->
        Group("Move \"${app.label}\" to", null) {
            // Only assignable categories are listed, and the app's present category is marked
            // "Current".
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
        // Writes searchWebEnabled through vm.updatePrefs. The toggle shows the collected prefs
        // value.
        ToggleRow("Show \"Search the web\" shortcut", state.prefs.searchWebEnabled) {
            vm.updatePrefs { p -> p.copy(searchWebEnabled = it) }
        }
    }
}

@Composable
private fun ControlCenterPage(vm: LauncherViewModel) {
    // Passed on as a State object. Here c names vm.controls, not the colour set used on other
    // pages.
    val state = vm.state.collectAsStateLifecycle()
    val c = vm.controls

    Group(
        null,
        "Swipe down from the top-right corner of the Home Screen. Wi-Fi, Bluetooth, cellular and Focus open Samsung's own panels because Android reserves those switches for the system.",
    ) {
        ControlCenterToggle(vm, state)
    }

    Group(
        "Brightness and rotation lock",
        "These sliders need the \"Modify system settings\" permission. You can grant or revoke it at any time.",
    ) {
        ControlCenterWriteSettingsRow(c)
    }
}

@Composable
private fun BackupPage(vm: LauncherViewModel) {
    val context = LocalContext.current
    // The scope is cancelled when this page leaves composition, for example when key(route)
    // changes, so a backup still running at that point is cancelled with it.
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<String?>(null) }
    // Asks the user where to create a JSON document. The suggested file name is supplied at
    // launch.
    val createLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri: Uri? ->
        if (uri != null) {
            scope.launch { createBackup(vm, context, uri, status) }
        }
    }
    val openLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            scope.launch { restoreBackup(vm, context, uri, status) }
        }
    }
    Group(
        footer = "A JSON file with your pages, dock, folders, categories and settings. Android widgets aren't portable between installs and are left out.",
    ) {
        // Suggested name only. The user can rename the file in the system file picker.
        Row("Save backup file", onClick = { createLauncher.launch("ifold-backup.json") })
        Row(
            "Restore from file",
            onClick = { openLauncher.launch(arrayOf("application/json", "text/plain", "*/*")) },
        )
    }
    // Set only after a save or restore finishes, so the line stays empty until then.
    status.value?.let {
        Text(
            text = it,
            modifier = Modifier.padding(horizontal = 32.dp),
            color = LocalIFoldColors.current.labelSecondary,
            fontSize = 14.sp,
        )
    }
}

/** Writes [LauncherViewModel.exportBackup] to the document at [uri]. */
private suspend fun createBackup(vm: LauncherViewModel, context: Context, uri: Uri, status: MutableState<String?>) {
    // Any exception from the export, from opening the stream or from writing turns into a false
    // result.
    val ok = runCatching {
        // The export runs on the calling dispatcher. Only the stream work moves to Dispatchers.IO.
        val text = vm.exportBackup()
        withContext(Dispatchers.IO) {
            // checkNotNull turns a null stream into an exception, which runCatching then records
            // as failure. toByteArray encodes the text as UTF-8.
            checkNotNull(context.contentResolver.openOutputStream(uri)).use { it.write(text.toByteArray()) }
        }
    }.isSuccess
    status.value = if (ok) "Backup saved" else "Couldn't save the backup file"
}

/** Reads the document at [uri] and applies it with [LauncherViewModel.importBackup]. */
private suspend fun restoreBackup(vm: LauncherViewModel, context: Context, uri: Uri, status: MutableState<String?>) {
    // A null stream or a read error becomes null text. The bytes are decoded as UTF-8.
    val text = runCatching {
        withContext(Dispatchers.IO) {
            checkNotNull(context.contentResolver.openInputStream(uri)).use { it.readBytes().decodeToString() }
        }
    }.getOrNull()
    // A file that can't be read or decoded leaves everything as it was.
    val ok = text != null && vm.importBackup(text)
    // The message depends on both the read and the boolean that importBackup returns.
    status.value = if (ok) "Backup restored" else "Couldn't restore that file. Nothing was changed."
}

@Composable
private fun DefaultHomePage(vm: LauncherViewModel) {
    val appName = stringResource(R.string.app_name)
    // The activity result is ignored. Coming back from the picker triggers a refresh, whatever the
    // user chose.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        vm.refreshDefaultHome()
    }
    // Keyed on Unit, so it refreshes once each time this page enters composition.
    LaunchedEffect(Unit) { vm.refreshDefaultHome() }
    Group(
        footer = if (vm.isDefaultHome) {
            "$appName is your Home app. Phone, Camera and other apps open normally; press Home to return here."
        } else {
            "You're previewing $appName as an app. Choose it in Android's Home picker so the Home gesture returns here."
        },
    ) {
        // The elvis branch is inside the if, so it runs only when the app isn't the default and no
        // intent is available, and then falls back to the settings screen. When the app is already
        // the default, a tap does nothing.
        Row(
            if (vm.isDefaultHome) "$appName is the default Home app" else "Choose $appName as Home app",
            chevron = !vm.isDefaultHome,
            onClick = {
                if (!vm.isDefaultHome) vm.requestDefaultHomeIntent()?.let { launcher.launch(it) }
                    ?: vm.openHomeSettings()
            },
        )
        // Always opens the default-apps settings, whether or not the app is currently the default.
        Row("Open Android's Default apps settings", onClick = vm::openHomeSettings)
    }
    Group(
        header = "Closing your Galaxy Fold",
        footer = "In Samsung Display settings, open Continue apps on cover screen and enable $appName. Samsung controls whether the cover screen stays on when you fold shut.",
    ) {
        DefaultHomeDisplayRow(vm)
    }
}

@Composable
private fun DefaultHomeDisplayRow(vm: LauncherViewModel) {
    // Opens the system display settings through vm.controls. The group footer explains what to
    // change there.
    Row(
        "Open Android display settings",
        IosSymbols.gridView,
        IosColors.Blue,
        onClick = vm.controls::openDisplaySettings
    )
}

@Composable
private fun RevertPage(vm: LauncherViewModel) {
    val c = LocalIFoldColors.current
    // Plain instruction text, indented like the other pages' footnotes. It has no actions.
    Column(Modifier.padding(horizontal = 32.dp)) {
        Text(
            "Nothing on this phone was modified. Going back is a settings change, not a reset.",
            color = c.label,
            fontSize = 17.sp,
            lineHeight = 23.sp
        )
        Spacer(Modifier.height(16.dp))
        listOf(
            "1. Open Settings, then Apps.",
            "2. Tap Choose default apps, then Home app.",
            "3. Pick One UI Home. Samsung's launcher is back immediately.",
            "4. Optional: uninstall iFold like any other app.",
        ).forEach { s ->
            Text(s, color = c.label, fontSize = 16.sp, lineHeight = 24.sp)
        }
    }
    Spacer(Modifier.height(20.dp))
    // Same settings shortcut as the second row on the default-home page.
    Group {
        Row("Open Default apps settings", onClick = vm::openHomeSettings)
    }
}

@Composable
private fun AboutPage() {
    val c = LocalIFoldColors.current
    Group {
        // The version comes from the generated BuildConfig. The row has no click action.
        Row("Version ${BuildConfig.VERSION_NAME}")
    }
    Text(
        "Your apps remain Android apps. Layout and launcher search stay on your device. Optional icon and wallpaper requests go to their artwork providers; no analytics or advertising SDK is included.",
        modifier = Modifier.padding(horizontal = 32.dp),
        color = c.labelSecondary,
        fontSize = 14.sp,
        lineHeight = 19.sp
    )
}
