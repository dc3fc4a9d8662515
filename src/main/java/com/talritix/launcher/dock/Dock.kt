/*
 * Renders the launcher's pinned apps and folders either as a horizontal glass bar (Dock) or as a
 * vertical scrolling column (SideDock). Both read the view model's state and drag session. Both
 * write the dock's orientation and window bounds into the shared HomeMetrics, so code holding
 * those metrics knows where the dock sits. Each item is drawn through DraggableIcon, wrapping a
 * folder or app tile. While a drag that began in the dock is active, the dragged item stays
 * composed at zero size and alpha, and is appended if the list no longer holds it; in edit mode
 * items jiggle and show a remove badge.
 */
package com.talritix.launcher.dock

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.talritix.launcher.app.collectAsStateLifecycle
import com.talritix.launcher.core.model.Container
import com.talritix.launcher.core.model.HomeItem
import com.talritix.launcher.core.model.ItemType
import com.talritix.launcher.core.model.LayoutSpec
import com.talritix.launcher.design.components.GlassSurface
import com.talritix.launcher.design.components.GlassTone
import com.talritix.launcher.design.theme.Radii
import com.talritix.launcher.design.theme.SquircleShape
import com.talritix.launcher.dragdrop.HomeMetrics
import com.talritix.launcher.home.AppTile
import com.talritix.launcher.home.DraggableIcon
import com.talritix.launcher.home.DropTarget
import com.talritix.launcher.home.FolderTile
import com.talritix.launcher.home.LauncherViewModel
import com.talritix.launcher.home.RemoveBadge
import com.talritix.launcher.home.jiggle

// ── Dock (glassmorphic, horizontal) ───────────────────────────────────────────
@Composable
fun Dock(
    vm: LauncherViewModel,
    items: List<HomeItem>,
    spec: LayoutSpec,
    metrics: HomeMetrics,
    modifier: Modifier = Modifier,
    availableWidth: Dp? = null,
) {
    // This is written on every recomposition, so whichever of Dock or SideDock composed last
    // decides the orientation stored in metrics.
    metrics.dockVertical = false
    val s by vm.state.collectAsStateLifecycle()
    // Wide layouts use a fixed 60.dp icon. Compact ones scale 60.dp by the icon-scale preference
    // clamped to 0.85–1.1, so a preference of 1.3 yields 66.dp.
    val wide = spec.isExpanded
    // On wide layouts the dock may also show up to 3 recent apps that aren't pinned.
    val iconSize = if (wide) 60.dp else 60.dp * s.prefs.iconScale.coerceIn(0.85f, 1.1f)
    // Example: a 360.dp width gives (360 − 44) / 4 = 79.dp per slot, while 412.dp gives 92.dp,
    // which is capped to 84.dp.
    val screenW = availableWidth ?: LocalConfiguration.current.screenWidthDp.dp
    // Compact docks split the screen width (minus padding) into 4 slots, capped at 84.dp.
    val slot = if (wide) 76.dp else ((screenW - 32.dp - 12.dp) / 4).coerceAtMost(84.dp)
    val dockH = if (wide) 86.dp else 92.dp
    // Recents need both a wide layout and the user preference; otherwise the list below is empty
    // and no divider is drawn.
    val showRecents = wide && s.prefs.dockRecentsOnInner

    val dockRecents = if (showRecents) {
        // Pinned apps are matched by appKey against each recent's key; filtering keeps the recent
        // order, so the three most leading unpinned entries survive.
        val pinned = items.map { it.appKey }.toSet()
        s.recent.filter { it.key !in pinned }.take(3)
    } else emptyList()
    // An empty dock is still sized as one slot, matching the Spacer added when items is empty.
    val dockedSlots = items.size.coerceAtLeast(1)
    // Example, wide with 4 docked items and 2 recents: 4×76 + 28 + 22 + 2×76 = 506.dp. Compact
    // with 79.dp slots: 4×79 + 12 = 328.dp.
    val natural = if (wide) {
        // Horizontal padding + the divider gap before the recents.
        dockedSlots * slot + 14.dp * 2 + (if (dockRecents.isNotEmpty()) (10.dp + 1.dp + 11.dp) + dockRecents.size * slot else 0.dp)
    } else {
        // Four slots plus padding.
        4 * slot + 12.dp
    }
    // Only the outer width animates; the height stays fixed.
    val animatedW by animateDpAsState(
        targetValue = natural,
        animationSpec = spring(1f, 400f), label = "dockw",
    )

    // The surface takes the animated width but a fixed height of 86.dp (wide) or 92.dp (compact).
    GlassSurface(modifier.width(animatedW).height(dockH),
        SquircleShape(Radii.dock), Radii.dock, GlassTone.Dock) {
        // Recents share the row with the docked apps, after a divider.
        Row(Modifier.fillMaxHeight().padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Compact mode gives this row the remaining weight and spaces slots evenly; wide mode
            // wraps it to its content. Its window bounds are stored in metrics.dock on each layout
            // pass.
            Row(
                Modifier.fillMaxHeight()
                    .then(if (wide) Modifier.wrapContentWidth() else Modifier.weight(1f))
                    .onGloballyPositioned { metrics.dock = it.boundsInWindow() },
                horizontalArrangement = if (wide) Arrangement.Start else Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An item dragged out of the dock keeps its place (hidden, collapsed);
                // if it is no longer in the list it is appended so it stays rendered.
                val hole = vm.drag?.takeIf { it.from == Container.Dock }?.item
                // appended is null when no dock drag is active, or when the dragged item is still
                // in items and so renders in its own place.
                val appended = if (hole != null && items.any { it.id == hole.id }) null else hole
                val renderSeq = items + listOfNotNull(appended)
                renderSeq.forEach {
                    key(it.id) {
                        // Any active drag of this id hides the slot, whichever container the drag
                        // started from.
                        val isHole = vm.drag?.item?.id == it.id
                        // The icon currently targeted for a merge is enlarged to 1.15× as
                        // feedback.
                        val isMergeHere = (vm.drag?.target as? DropTarget.MergeInto)?.targetId == it.id
                        // id -1 marks an empty placeholder slot.
                        // (if/else, not return@key: a return out of key's inline lambda is left
                        // as an unloadable marker call by the Kotlin 2.4 inliner)
                        if (it.id == LauncherViewModel.PLACEHOLDER_ID) Spacer(Modifier.width(if (wide) slot else slot - 6.dp)) else {
                        // Compact slots are 6.dp narrower than slot, leaving room within the row's
                        // SpaceEvenly spacing.
                        val slotW = if (isHole) 0.dp else (if (wide) slot else slot - 6.dp)
                        // The dragged icon is hidden and its slot collapses to zero width.
                        Box(Modifier.width(slotW).alpha(if (isHole) 0f else 1f).jiggle(vm.editMode),
                            contentAlignment = Alignment.Center) {
                            DraggableIcon(vm, it, iconSize, Modifier.scale(if (isMergeHere) 1.15f else 1f)) {
                                // Folders render their own tile; app items resolve their app
                                // through vm.app by appKey.
                                if (it.type == ItemType.Folder)
                                    FolderTile(vm, it, iconSize, s.prefs.iconStyle, s.prefs.iconTintArgb)
                                else AppTile(vm, vm.app(it.appKey), iconSize, s.prefs.iconStyle, s.prefs.iconTintArgb)
                            }
                            // In edit mode the badge sits 6.dp inside the slot's top-left corner
                            // and asks the view model to remove this item.
                            if (vm.editMode) RemoveBadge(Modifier.align(Alignment.TopStart).offset(6.dp, 6.dp)) { vm.askRemove(it) }
                        }
                    }
                    }
                }
                // Keeps an empty dock one slot wide, so it still has measurable bounds to record
                // in metrics.
                if (items.isEmpty()) Spacer(Modifier.width(slot))
            }
            if (dockRecents.isNotEmpty()) {
                // Recents use the same slot width as the docked icons.
                Box(Modifier.width(1.dp).height(44.dp).background(Color(0x4DFFFFFF)))
                Spacer(Modifier.width(10.dp))
                // Recents are plain clickable tiles that launch the app; they are not draggable
                // and get no jiggle or remove badge.
                dockRecents.forEach { app ->
                    Box(Modifier.width(slot), contentAlignment = Alignment.Center) {
                        Box(Modifier.size(iconSize).clickable { vm.launch(app) }, contentAlignment = Alignment.TopStart) {
                            AppTile(vm, app, iconSize, s.prefs.iconStyle, s.prefs.iconTintArgb)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The pinned dock as a vertical, scrollable side column with the same
 * pin/unpin drag handling as the horizontal [Dock].
 */
@Composable
fun SideDock(
    vm: LauncherViewModel,
    items: List<HomeItem>,
    metrics: HomeMetrics,
    modifier: Modifier = Modifier,
) {
    val s by vm.state.collectAsStateLifecycle()
    // Marks the dock as vertical in the shared metrics, the counterpart of Dock's assignment.
    metrics.dockVertical = true
    // The 64.dp width fits a 44.dp icon plus the column's 10.dp padding on each side.
    GlassSurface(modifier.width(64.dp), SquircleShape(24.dp), 24.dp, GlassTone.Dock) {
        // Bounds are recorded into metrics.dock as in Dock; items are spaced 16.dp apart and
        // scroll when they overflow the height.
        Column(Modifier.padding(10.dp)
            .verticalScroll(rememberScrollState())
            .onGloballyPositioned { metrics.dock = it.boundsInWindow() },
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Same hidden-hole model as the horizontal dock (see above).
            val hole = vm.drag?.takeIf { it.from == Container.Dock }?.item
            val appended = if (hole != null && items.any { it.id == hole.id }) null else hole
            (items + listOfNotNull(appended)).forEach { item ->
                key(item.id) {
                    val isHole = vm.drag?.item?.id == item.id
                    if (item.id == LauncherViewModel.PLACEHOLDER_ID) Spacer(Modifier.size(44.dp)) else {
                    // In a column the hole collapses its height rather than its width. Jiggle is
                    // also suppressed when the reduce-motion preference is on, unlike in the
                    // horizontal dock.
                    Box(Modifier.width(44.dp).height(if (isHole) 0.dp else 44.dp).alpha(if (isHole) 0f else 1f).jiggle(vm.editMode && !s.prefs.reduceMotion),
                        contentAlignment = Alignment.TopStart) {
                        DraggableIcon(vm, item, 44.dp) {
                            if (item.type == ItemType.Folder)
                                FolderTile(vm, item, 44.dp, s.prefs.iconStyle, s.prefs.iconTintArgb)
                            else AppTile(vm, vm.app(item.appKey), 44.dp, s.prefs.iconStyle, s.prefs.iconTintArgb)
                        }
                        // The badge is pulled 4.dp outside the top-left corner of the 44.dp box.
                        if (vm.editMode) RemoveBadge(Modifier.align(Alignment.TopStart).offset((-4).dp, (-4).dp)) { vm.askRemove(item) }
                    }
                }
                }
            }
            // An empty side dock keeps one 44.dp cell, so its recorded bounds are not empty.
            if (items.isEmpty()) Spacer(Modifier.size(44.dp))
        }
    }
}
