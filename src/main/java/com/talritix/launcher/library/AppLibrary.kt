/*
 * Builds the App Library screen from the view model's state. libraryGroups turns the installed
 * apps and the recent list into ordered category groups. AppLibraryPage shows a search pill above
 * either a filtered alphabetical list or a grid of category cards. CategorySheet reruns
 * libraryGroups to show the apps of one category in a modal grid. Each composable collects
 * vm.state on its own, and taps go back to the view model through launch, openCategory and
 * closeOverlays.
 */
package com.talritix.launcher.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talritix.launcher.app.collectAsStateLifecycle
import com.talritix.launcher.core.model.AppCategory
import com.talritix.launcher.core.model.AppInfo
import com.talritix.launcher.core.model.IconStyle
import com.talritix.launcher.core.model.LayoutSpec
import com.talritix.launcher.design.components.GlassSurface
import com.talritix.launcher.design.components.GlassTextButton
import com.talritix.launcher.design.components.GlassTone
import com.talritix.launcher.design.components.rememberWallpaperInk
import com.talritix.launcher.design.components.wallpaperLabelStyle
import com.talritix.launcher.design.theme.IosSymbols
import com.talritix.launcher.design.theme.Radii
import com.talritix.launcher.design.theme.SquircleShape
import com.talritix.launcher.design.theme.IFoldTypography
import com.talritix.launcher.home.AppTile
import com.talritix.launcher.home.LauncherViewModel
import com.talritix.launcher.library.categories.CategoryClassifier
import java.util.Locale

/** App Library cards: Suggestions, Recently Added, then the remaining categories in library order. */
fun libraryGroups(apps: List<AppInfo>, recent: List<AppInfo>): List<Pair<AppCategory, List<AppInfo>>> {
    // groupBy keeps each category's apps in the order of the input list, and a category with no
    // apps has no map entry at all.
    val byCategory = apps.groupBy { it.category }
    // Non-system apps installed within the last 7 days, newest first.
    val weekAgo = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
    // The cutoff is taken from the wall clock at every call, so the same inputs can give a
    // different list later; an app newer than the cutoff also stays in its own category, so it can
    // appear in two groups.
    val recentlyAdded = apps
        .filter { it.installTime > weekAgo && !it.isSystem }
        .sortedByDescending { it.installTime }

    val out = mutableListOf<Pair<AppCategory, List<AppInfo>>>()
    // Suggestions is capped at the first four entries of recent, and it is skipped entirely when
    // recent is empty.
    if (recent.isNotEmpty()) out += AppCategory.Suggestions to recent.take(4)
    if (recentlyAdded.isNotEmpty()) out += AppCategory.RecentlyAdded to recentlyAdded
    // The first two entries of libraryOrder are dropped. Each remaining category is added in
    // libraryOrder's order, and only if byCategory holds at least one app for it.
    for (c in CategoryClassifier.libraryOrder.drop(2)) {
        val list = byCategory[c]
        if (list != null && list.isNotEmpty()) out += c to list
    }
    return out
}

/** App Library page: search field on top, category cards below. */
@Composable
fun AppLibraryPage(vm: LauncherViewModel, spec: LayoutSpec) {
    val s by vm.state.collectAsStateLifecycle()
    // The query lives only in remember, so it is lost on configuration change or when the page
    // leaves composition.
    var query by remember { mutableStateOf("") }

    // Groups are recomputed only when s.apps or s.recent change, not on every recomposition of the
    // page.
    val groups = remember(s.apps, s.recent) { libraryGroups(s.apps, s.recent) }

    // The side gutter is 28dp on expanded layouts and 16dp otherwise; it pads both the search pill
    // and the content below.
    val gutter = if (spec.isExpanded) 28.dp else 16.dp
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = gutter),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Search pill.
        GlassSurface(
            Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = CircleShape,
            cornerRadius = 26.dp,
            tone = GlassTone.Regular,
            elevation = 4.dp,
        ) {
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(IosSymbols.search, null, Modifier.size(17.dp), tint = Color(0xCCFFFFFF))
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the field the width left after the icon and spacer. The
                // placeholder sits under the text field in the same Box and is drawn only while
                // the query is empty.
                Box(Modifier.weight(1f)) {
                    if (query.isEmpty()) {
                        Text("App Library", color = Color(0xB3FFFFFF), fontSize = 16.sp)
                    }
                    BasicTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = IFoldTypography.bodyLarge.copy(color = Color.White, fontSize = 16.sp),
                        singleLine = true,
                        cursorBrush = SolidColor(Color.White),
                    )
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        // A query of only spaces counts as blank and keeps the category grid. Otherwise the
        // untrimmed query is matched case-insensitively against each label, so "cam" matches
        // "Camera".
        if (query.isNotBlank()) {
            AlphabeticalList(vm, s.apps.filter { it.label.contains(query, true) })
        } else {
            // Category cards: 2 columns on compact screens, 3 or 4 on expanded ones.
            val cols = when {
                // The landscape check applies only when the layout is expanded, so a compact
                // landscape screen still gets 2 columns.
                spec.isExpanded && spec.isLandscape -> 4
                spec.isExpanded -> 3
                else -> 2
            }
            LazyVerticalGrid(
                columns = GridCells.Fixed(cols),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Cards are keyed by category name, and lazy grid keys must be unique.
                items(groups, key = { it.first.name }) { (cat, apps) ->
                    CategoryTile(vm, cat, apps, spec)
                }
            }
        }
    }
}

/**
 * Draws one square card with up to seven icons and the category title below it. A tap on the card
 * opens the category through vm.openCategory, while full-size slots carry their own click that
 * launches the app.
 */
@Composable
private fun CategoryTile(vm: LauncherViewModel, category: AppCategory, apps: List<AppInfo>, spec: LayoutSpec) {
    val s by vm.state.collectAsStateLifecycle()
    Column {
        GlassSurface(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { vm.openCategory(category) },
            shape = SquircleShape(Radii.folder),
            cornerRadius = Radii.folder,
            tone = GlassTone.Regular,
            elevation = 6.dp,
        ) {
            // The 12dp padding sets the inner width that the slot sizes are split from.
            BoxWithConstraints(Modifier.fillMaxSize().padding(12.dp)) {
                // For example, an inner width of 150dp gives big = 70dp and mini = 31dp. Two minis
                // plus their 8dp gap then fill exactly one big slot, so both rows keep the same
                // width.
                val big = (maxWidth - 10.dp) / 2
                val mini = (big - 8.dp) / 2
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Two large icons on top; below, a third large icon next to
                    // either a 2×2 block of mini icons or a fourth large icon.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        TileSlot(vm, apps.getOrNull(0), big, s.prefs.iconStyle, s.prefs.iconTintArgb)
                        TileSlot(vm, apps.getOrNull(1), big, s.prefs.iconStyle, s.prefs.iconTintArgb)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        TileSlot(vm, apps.getOrNull(2), big, s.prefs.iconStyle, s.prefs.iconTintArgb)
                        // With more than four apps, the fourth slot becomes a 2×2 block showing
                        // apps at indices 3 to 6, and any app past index 6 is not shown. With
                        // exactly four, the fourth app is large. Slots for missing indices become
                        // empty spacers.
                        if (apps.size > 4) {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                    TileSlot(vm, apps.getOrNull(3), mini, s.prefs.iconStyle, s.prefs.iconTintArgb, mini = true)
                                    TileSlot(vm, apps.getOrNull(4), mini, s.prefs.iconStyle, s.prefs.iconTintArgb, mini = true)
                                }
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                    TileSlot(vm, apps.getOrNull(5), mini, s.prefs.iconStyle, s.prefs.iconTintArgb, mini = true)
                                    TileSlot(vm, apps.getOrNull(6), mini, s.prefs.iconStyle, s.prefs.iconTintArgb, mini = true)
                                }
                            }
                        } else {
                            TileSlot(vm, apps.getOrNull(3), big, s.prefs.iconStyle, s.prefs.iconTintArgb)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // Wallpaper-aware title colour and shadow.
        val ink = rememberWallpaperInk()
        // The title is limited to one line and inset 6dp to line up with the card's rounded
        // corner.
        Text(
            text = category.title,
            modifier = Modifier
                .padding(start = 6.dp)
                .then(ink.modifier),
            maxLines = 1,
            style = wallpaperLabelStyle.copy(
                color = ink.color,
                fontSize = 13.sp,
                shadow = ink.shadow,
            ),
        )
    }
}

/**
 * A null app still takes a Spacer of the same size, so a card with fewer apps keeps its grid
 * shape.
 */
@Composable
private fun TileSlot(vm: LauncherViewModel, app: AppInfo?, size: Dp, style: IconStyle, tint: Long, mini: Boolean = false) {
    if (app == null) {
        Spacer(Modifier.size(size))
    } else {
        // Only full-size slots launch their app directly.
        val openClick = if (mini) {
            // A mini slot adds no click handler of its own.
            Modifier
        } else {
            Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { vm.launch(app) }
        }
        // The click modifier is applied after size, so the tap area matches the slot exactly.
        Box(Modifier.size(size).then(openClick), contentAlignment = Alignment.TopStart) {
            AppTile(vm, app, size, style, tint)
        }
    }
}

/**
 * Lists apps one per row, sorted by label, and launches an app on tap.
 */
@Composable
fun AlphabeticalList(vm: LauncherViewModel, apps: List<AppInfo>) {
    val s by vm.state.collectAsStateLifecycle()
    // Lowercasing with Locale.ROOT makes the sort ignore case and the device language, so "apple"
    // comes before "Zoom", while a plain string compare would put "Zoom" first. The sort reruns
    // only when the apps list changes.
    val sorted = remember(apps) { apps.sortedBy { it.label.lowercase(Locale.ROOT) } }
    GlassSurface(
        Modifier.fillMaxWidth(),
        shape = SquircleShape(Radii.menu),
        cornerRadius = Radii.menu,
        tone = GlassTone.Regular,
        elevation = 6.dp,
    ) {
        LazyColumn(Modifier.fillMaxWidth()) {
            // Rows are keyed by app key, which must be unique within the filtered list.
            items(sorted, key = { it.key }) { app ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { vm.launch(app) }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each row re-reads icon style and tint from the state this list collected, so
                    // a change in prefs recomposes the rows.
                    AppTile(
                        vm, app,
                        size = 44.dp,
                        style = s.prefs.iconStyle,
                        tint = s.prefs.iconTintArgb,
                    )
                    Spacer(Modifier.width(14.dp))
                    Text(app.label, fontSize = 16.sp, color = Color.White, maxLines = 1)
                }
            }
        }
    }
}

/** Centered modal grid with the apps of one category; tapping outside or Done closes it. */
@Composable
fun CategorySheet(vm: LauncherViewModel, category: AppCategory, spec: LayoutSpec) {
    // Shows one category's apps in a centered grid. Taps on the full-screen backdrop or on Done
    // call vm.closeOverlays.
    val s by vm.state.collectAsStateLifecycle()
    // The full grouping is rebuilt and searched for this category, so the sheet lists the same
    // apps the card grouped. Suggestions therefore shows at most four. If the category has dropped
    // out of the groups, the sheet shows an empty grid.
    val apps = remember(s.apps, s.recent, category) {
        libraryGroups(s.apps, s.recent).firstOrNull { it.first == category }?.second ?: emptyList()
    }
    // The sheet uses 5 columns on expanded layouts and 4 otherwise, whatever the orientation.
    val cols = if (spec.isExpanded) 5 else 4

    Box(
        Modifier
            .fillMaxSize()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { vm.closeOverlays() },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .safeDrawingPadding()
                .padding(16.dp)
                .widthIn(max = if (spec.isExpanded) 520.dp else 360.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = category.title,
                    modifier = Modifier.weight(1f),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color.White,
                )
                // Done calls the same closeOverlays as a tap on the backdrop.
                GlassTextButton("Done", onClick = { vm.closeOverlays() })
            }
            Spacer(Modifier.height(12.dp))
            GlassSurface(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 520.dp),
                shape = SquircleShape(Radii.folder),
                cornerRadius = Radii.folder,
                tone = GlassTone.Regular,
                elevation = 16.dp,
            ) {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(cols),
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Each tile gets its own click that launches the app. The tiles are keyed by
                    // app key, so duplicate keys within a category would break the lazy grid.
                    items(apps, key = { it.key }) { app ->
                        AppTile(
                            vm, app, 64.dp, s.prefs.iconStyle, s.prefs.iconTintArgb,
                            Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { vm.launch(app) },
                        )
                    }
                }
            }
        }
    }
}
