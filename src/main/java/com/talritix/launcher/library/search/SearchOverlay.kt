/*
 * Renders a search sheet over the launcher, driven by the view model's search query and state. The
 * text field writes each edit into vm.searchQuery, and the next composition reads it back to
 * derive app results from vm.search and settings matches from the fixed settingsIndex list. A
 * blank query shows a row of recent apps; any other query shows grouped sections in a lazy list.
 * Every result either launches an app, starts a web search, or passes a settings route to the
 * caller before closing the overlays. Each composable collects vm.state itself to read icon and
 * search preferences; focus is requested when the overlay appears and the keyboard is hidden when
 * it leaves.
 */
package com.talritix.launcher.library.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talritix.launcher.app.collectAsStateLifecycle
import com.talritix.launcher.core.model.AppInfo
import com.talritix.launcher.core.model.LayoutSpec
import com.talritix.launcher.design.components.GlassSurface
import com.talritix.launcher.design.components.GlassTextButton
import com.talritix.launcher.design.components.GlassTone
import com.talritix.launcher.design.theme.IFoldTypography
import com.talritix.launcher.design.theme.IosColors
import com.talritix.launcher.design.theme.IosSymbols
import com.talritix.launcher.design.theme.Radii
import com.talritix.launcher.design.theme.SquircleShape
import com.talritix.launcher.design.theme.topInset
import com.talritix.launcher.home.AppTile
import com.talritix.launcher.home.IconLabel
import com.talritix.launcher.home.LauncherViewModel

/**
 * Spotlight-style search overlay: a top-anchored glass sheet, centered and
 * width-capped on expanded layouts, full width otherwise. An empty query shows
 * "Suggestions"; a query shows grouped "Top Hit / Applications / iFold Settings /
 * Search the web" sections. Enter launches the top hit, or searches the web when
 * nothing matches. Tapping outside closes the overlay.
 */
@Composable
fun SearchOverlay(
    vm: LauncherViewModel,
    spec: LayoutSpec,
    onOpenSettings: (String) -> Unit,
) {
    val state by vm.state.collectAsStateLifecycle()
    val focusRequester = remember { FocusRequester() }
    val query = vm.searchQuery
    // Re-run the search only when its inputs change.
    val apps = state.apps
    val recent = state.recent
    // remember keeps the list until one of its keys changes. Keying on apps and recent as well as
    // query makes the search run again when either list changes while the text stays the same;
    // with only query as a key, the old list would stay on screen until the next keystroke.
    val results = remember(query, apps, recent) { vm.search(query) }
    // Keyed only on query, because settingsIndex is a fixed top-level list. A blank query gives no
    // hits. Otherwise it keeps every entry whose title contains the raw query, ignoring case, in
    // list order. For example, "back" matches two entries: the backup one and the go-back one.
    val settingsHits = remember(query) {
        if (query.isBlank()) emptyList()
        else settingsIndex.filter { it.title.contains(query, ignoreCase = true) }
    }
    val topInset = topInset()
    // Read on each composition, so the sheet's bottom padding follows the keyboard as it opens and
    // closes.
    val imeBottom = WindowInsets.ime.asPaddingValues().calculateBottomPadding()
    // 10000.dp acts as no cap, so fillMaxWidth takes the full width. On expanded layouts the sheet
    // stops at 560.dp.
    val maxWidth = if (spec.isExpanded) 560.dp else 10000.dp
    val keyboard = LocalSoftwareKeyboardController.current

    // Runs once when the overlay enters composition. That is after the focusRequester modifier on
    // the text field has been attached, so the request has a target.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // Hides the keyboard when the overlay leaves composition, however it was closed. keyboard may
    // be null, and then nothing happens.
    DisposableEffect(Unit) {
        onDispose { keyboard?.hide() }
    }

    // Tapping outside the sheet dismisses the overlay.
    val scrimInteraction = remember { MutableInteractionSource() }
    // A fresh interaction source with indication = null means a tap on the backdrop closes the
    // overlays without drawing a ripple across the whole screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(
                interactionSource = scrimInteraction,
                indication = null,
                onClick = { vm.closeOverlays() },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Glass search sheet: top-anchored, full-width in portrait, scaled to a
        // centered readable width on expanded, lifted above the keyboard.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .widthIn(max = maxWidth)
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = topInset + 12.dp, bottom = imeBottom),
        ) {
            // Search field with a Cancel button.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // weight(1f) gives the field whatever row width the Cancel button leaves.
                // cornerRadius 26.dp is half of the 52.dp height, which matches the circle shape.
                GlassSurface(
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp),
                    shape = CircleShape,
                    cornerRadius = 26.dp,
                    tone = GlassTone.Regular,
                    elevation = 8.dp,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            IosSymbols.search,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = Color(0xCCFFFFFF),
                        )
                        Spacer(Modifier.width(8.dp))
                        Box(Modifier.weight(1f)) {
                            if (query.isEmpty()) {
                                Text(
                                    "Search",
                                    color = Color(0x99FFFFFF),
                                    fontSize = 17.sp,
                                )
                            }
                            BasicTextField(
                                value = query,
                                onValueChange = { vm.searchQuery = it },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .focusRequester(focusRequester)
                                    .testTag("spotlight-input"),
                                textStyle = IFoldTypography.bodyLarge.copy(
                                    color = Color.White, fontSize = 17.sp,
                                ),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                                keyboardActions = KeyboardActions(
                                    onGo = {
                                        val top = results.firstOrNull()
                                        when {
                                            // Go launches the first result of the current
                                            // composition. With no results, it searches the web
                                            // only if that preference is on and the query is not
                                            // blank. Otherwise the key does nothing and the
                                            // overlay stays open.
                                            top != null -> vm.launch(top)
                                            state.prefs.searchWebEnabled && query.isNotBlank() ->
                                                vm.webSearch(query)
                                        }
                                    },
                                ),
                                singleLine = true,
                                cursorBrush = SolidColor(Color.White),
                            )
                        }
                    }
                }
                // Closes the overlays the same way a backdrop tap does.
                GlassTextButton(text = "Cancel", onClick = { vm.closeOverlays() })
            }
            Spacer(Modifier.height(14.dp))
            // isBlank, not isEmpty, so whitespace-only input counts as no query here.
            if (query.isBlank()) {
                // take returns fewer items when recent is shorter. With no recent apps,
                // SuggestionRow draws nothing, not even its header.
                SuggestionRow(
                    vm,
                    recent.take(if (spec.isExpanded) 8 else 4),
                    title = "Suggestions",
                )
            } else {
                // Each section is a single lazy item. The rows inside a section are composed
                // together rather than lazily.
                LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (results.isNotEmpty()) {
                        item {
                            // The first result is the same app that Go would launch, drawn in the
                            // large row style.
                            ResultGroup(title = "Top Hit") { AppRow(vm, results.first(), large = true) }
                        }
                    }
                    // Shown only with at least two results, so a lone match appears only as the
                    // Top Hit.
                    if (results.size > 1) {
                        item {
                            ResultGroup(title = "Applications") {
                                Column {
                                    // Shows results two through seven. With 10 results, drop(1)
                                    // leaves 9, take(6) keeps 6, and the last 3 are not listed.
                                    results.drop(1).take(6).forEach { AppRow(vm, it) }
                                }
                            }
                        }
                    }
                    if (settingsHits.isNotEmpty()) {
                        item {
                            ResultGroup(title = "iFold Settings") {
                                Column {
                                    settingsHits.forEach { hit ->
                                        Row(
                                            modifier = Modifier.fillMaxWidth().clickable {
                                                // The route is handed to the caller first, then the
                                                // overlays close, so navigation begins before the
                                                // sheet goes away.
                                                onOpenSettings(hit.route)
                                                vm.closeOverlays()
                                            }.padding(horizontal = 14.dp, vertical = 10.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            Box(
                                                Modifier.size(30.dp).clip(SquircleShape(8.dp))
                                                    .background(IosColors.Gray),
                                                contentAlignment = Alignment.Center,
                                            ) {
                                                Icon(
                                                    IosSymbols.settings,
                                                    null,
                                                    tint = Color.White,
                                                    modifier = Modifier.size(18.dp),
                                                )
                                            }
                                            Spacer(Modifier.width(12.dp))
                                            Text(hit.title, color = Color.White, fontSize = 16.sp)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Web search fallback, when enabled in prefs.
                    if (state.prefs.searchWebEnabled) {
                        // Offered for every non-blank query while the preference is on, even when
                        // apps or settings also matched. A null title gives the group no header.
                        item {
                            ResultGroup(title = null) {
                                Row(
                                    modifier = Modifier.fillMaxWidth().clickable {
                                        vm.webSearch(query)
                                    }.padding(horizontal = 14.dp, vertical = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Box(
                                        Modifier.size(30.dp).clip(SquircleShape(8.dp))
                                            .background(IosColors.Blue),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Icon(
                                            IosSymbols.language,
                                            null,
                                            tint = Color.White,
                                            modifier = Modifier.size(18.dp),
                                        )
                                    }
                                    Spacer(Modifier.width(12.dp))
                                    Column {
                                        Text("Search the web", color = Color.White, fontSize = 16.sp)
                                        // Echoes the raw query in quotes, including any leading or
                                        // trailing spaces.
                                        Text(
                                            "\"$query\"",
                                            color = Color(0x99FFFFFF),
                                            fontSize = 13.sp,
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
}

/**
 * A translucent result group: optional section header above its rows, inside a
 * glass surface with the menu radius.
 */
@Composable
private fun ResultGroup(title: String?, content: @Composable () -> Unit) {
    // The header only gets start and top padding. Each content row brings its own horizontal
    // padding of 14.dp, so the header lines up with the row text.
    GlassSurface(
        modifier = Modifier.fillMaxWidth(),
        shape = SquircleShape(Radii.menu),
        cornerRadius = Radii.menu,
        tone = GlassTone.Regular,
        elevation = 6.dp,
    ) {
        Column {
            if (title != null) {
                Text(
                    title,
                    modifier = Modifier.padding(start = 14.dp, top = 12.dp),
                    color = Color(0xD9FFFFFF),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            content()
        }
    }
}

/**
 * Draws one app result that launches on tap. large switches the tile between 52.dp and 36.dp, the
 * vertical padding between 12.dp and 8.dp, and the label between 18.sp semibold and 16.sp normal,
 * and adds an "Application" subtitle. It collects vm.state itself, only to pass the icon style and
 * tint preferences to AppTile.
 */
@Composable
private fun AppRow(vm: LauncherViewModel, app: AppInfo, large: Boolean = false) {
    val state by vm.state.collectAsStateLifecycle()
    Row(
        modifier = Modifier.fillMaxWidth().clickable { vm.launch(app) }
            .padding(horizontal = 14.dp, vertical = if (large) 12.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppTile(
            vm, app,
            size = if (large) 52.dp else 36.dp,
            style = state.prefs.iconStyle,
            tint = state.prefs.iconTintArgb,
        )
        Spacer(Modifier.width(12.dp))
        Column {
            Text(
                app.label,
                color = Color.White,
                fontSize = if (large) 18.sp else 16.sp,
                fontWeight = if (large) FontWeight.SemiBold else FontWeight.Normal,
            )
            if (large) {
                Text("Application", color = Color(0xD9FFFFFF), fontSize = 13.sp)
            }
        }
    }
}

/**
 * Draws a titled glass strip of tappable app tiles, each of which launches its app. State is
 * collected before the early return so the icon preferences are ready when there are apps. The
 * header is skipped too when the list is empty.
 */
@Composable
internal fun SuggestionRow(vm: LauncherViewModel, apps: List<AppInfo>, title: String) {
    val state by vm.state.collectAsStateLifecycle()
    if (apps.isEmpty()) return
    Column {
        Text(
            title,
            modifier = Modifier.padding(start = 14.dp, bottom = 6.dp),
            color = Color(0xB3FFFFFF),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        GlassSurface(
            modifier = Modifier.fillMaxWidth(),
            shape = SquircleShape(Radii.menu),
            cornerRadius = Radii.menu,
            tone = GlassTone.Regular,
            elevation = 6.dp,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // SpaceEvenly spreads however many tiles are passed in across the row. The caller
                // limits the count, to 4 or 8 in the overlay above.
                apps.forEach { app ->
                    Column(
                        modifier = Modifier.clickable { vm.launch(app) },
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        AppTile(
                            vm, app, size = 56.dp,
                            style = state.prefs.iconStyle,
                            tint = state.prefs.iconTintArgb,
                        )
                        Spacer(Modifier.height(5.dp))
                        // The label width matches the 56.dp tile so each caption stays centered
                        // under its icon.
                        IconLabel(app.label, 56.dp, Modifier, false, true)
                    }
                }
            }
        }
    }
}

/**
 * Each entry pairs a searchable title with the route string given to onOpenSettings. The order
 * here is the order in which matches are listed, because filter keeps list order.
 */
private val settingsIndex = listOf(
    SettingsHit("Appearance", "appearance"),
    SettingsHit("Wallpaper", "wallpaper"),
    SettingsHit("Home Screen & Dock", "home"),
    SettingsHit("App organization", "library"),
    SettingsHit("Search", "search"),
    SettingsHit("Control Center", "controlcenter"),
    SettingsHit("Dynamic Island", "island"),
    SettingsHit("Permissions", "permissions"),
    SettingsHit("Backup & Restore", "backup"),
    SettingsHit("Default Home app", "default"),
    SettingsHit("Go back to One UI", "revert"),
    SettingsHit("About iFold", "about"),
)
