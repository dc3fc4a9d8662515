package com.talritix.launcher.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talritix.launcher.app.collectAsStateLifecycle
import com.talritix.launcher.core.model.ItemType
import com.talritix.launcher.core.model.LayoutSpec

/** Draws one placed item on the home grid as an app icon, a folder or a widget,
 * with its drag, merge and edit-mode decorations. */
@Composable
private fun GridCell(
    vm: LauncherViewModel,
    p: Placed,
    cellW: Dp,
    cellH: Dp,
    iconSize: Dp,
    spec: LayoutSpec,
    modifier: Modifier,
) {
    val state by vm.state.collectAsStateLifecycle()
    val item = p.item
    val drag = vm.drag
    val dragging = drag?.item?.id == item.id
    // Multi-cell items span whole cells, e.g. a 2x2 widget on 80dp cells is 160dp square.
    val w = cellW * p.spanX
    val h = cellH * p.spanY
    val jiggle = vm.editMode
    // True only while the current drop target is a merge into this very item; any other target or
    // no drag leaves the icon at normal scale.
    val mergeActive = (vm.drag?.target as? DropTarget.MergeInto)?.targetId == item.id
    // A damping ratio below 1 lets the 1.18 scale overshoot slightly before settling.
    val mergeScale by androidx.compose.animation.core.animateFloatAsState(
        if (mergeActive) 1.18f else 1f, spring(dampingRatio = 0.6f, stiffness = 500f), label = "merge",
    )
    // The cell keeps its size while its item is being dragged and is only made transparent, so
    // neighbouring cells do not shift.
    Box(
        modifier = modifier
            .size(w, h)
            .alpha(if (dragging) 0f else 1f),
        contentAlignment = Alignment.TopCenter,
    ) {
        when (item.type) {
            ItemType.App, ItemType.Folder -> {
                // Half of the cell height left after the icon and an 18dp label, never below 1dp
                val shim = (cellH - iconSize - 18.dp).coerceAtLeast(2.dp)
                // For example, a 96dp cell with a 60dp icon leaves 18dp, giving 9dp of top
                // padding.
                Column(
                    Modifier.padding(top = shim / 2).jiggle(jiggle),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                                Box {
                                    DraggableIcon(
                                        vm = vm, item = item,
                                        iconSize = iconSize, modifier = Modifier.scale(mergeScale),
                                    ) {
                                        if (item.type == ItemType.App) {
                                            // Without a matching app the icon content draws
                                            // nothing, while the label still falls back to an
                                            // empty string.
                                            val show = item.appKey?.let { vm.app(it) } ?: return@DraggableIcon
                                            IconImage(vm, show,
                                                shape = RoundedCornerShape(iconSize * state.prefs.iconCornerRadius),
                                            )
                                        } else {
                                            // Folder: preview of its contents
                                            vm.requestFolderIcon(item.items.mapNotNull { it.appKey })
                                            Box(
                                                Modifier
                                                    .fillMaxSize()
                                                    .clip(RoundedCornerShape(iconSize * state.prefs.iconCornerRadius))
                                                    .background(Color.White.copy(alpha = 0.14f))
                                                    .padding(3.dp),
                                            ) {
                                                FolderPreview(vm, item)
                                            }
                                        }
                                    }
                                    if (jiggle) {
                                        RemoveBadge(
                                            Modifier.align(Alignment.TopStart).offset((-6).dp, (-6).dp),
                                            remember(vm, item) { { vm.askRemove(item); Unit } },
                                        )
                                    }
                                }
                    // Hide labels completely when toggled off in settings
                    if (state.prefs.showLabels) {
                        Spacer(Modifier.height(if (spec.isExpanded) 6.dp else 4.dp))
                        // A folder without a title is labelled "Folder".
                        val labelText = if (item.type == ItemType.App) vm.app(item.appKey)?.label.orEmpty() else item.title ?: "Folder"
                        IconLabel(labelText, iconSize, expanded = spec.isExpanded)
                    }
                }
                                }
            ItemType.CustomWidget, ItemType.Widget -> {
                // Edit mode: jiggle plus a remove badge, as for apps and folders;
                // shared by system and custom widgets.
                val inset = 6.dp
                Box(
                    modifier = Modifier
                        .size(w, h)
                        .padding(inset)
                        .jiggle(jiggle),
                ) {
                    DraggableIcon(
                        vm = vm, item = item,
                        iconSize = iconSize,
                        modifier = Modifier.fillMaxSize(), widget = true,
                    ) {
                        if (item.type == ItemType.CustomWidget) {
                            CustomWidgetView(
                                vm, item,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(RoundedCornerShape(20.dp))
                                    .background(Color.White.copy(alpha = 0.10f)),
                                size = Modifier.size(w - inset * 2, h - inset * 2),
                            )
                        } else {
                            WidgetView(
                                vm, item,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(RoundedCornerShape(20.dp))
                                    .background(Color.White.copy(alpha = 0.10f)),
                                size = Modifier.size(w - inset * 2, h - inset * 2),
                            )
                        }
                    }
                    if (jiggle) {
                        RemoveBadge(
                            Modifier.align(Alignment.TopStart).offset((-4).dp, (-4).dp),
                            remember(vm, item) { { vm.askRemove(item); Unit } },
                        )
                    }
                }
            }
        }
    }
}
