package com.talritix.launcher.home

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.talritix.launcher.app.collectAsStateLifecycle
import com.talritix.launcher.core.model.HomeItem
import com.talritix.launcher.core.model.ItemType
import com.talritix.launcher.design.theme.Radii
import com.talritix.launcher.design.theme.SquircleShape
import com.talritix.launcher.widgets.custom.CustomWidget
import com.talritix.launcher.widgets.host.AndroidWidget

@Composable
private fun GridCell(
    item: HomeItem,
    vm: LauncherViewModel,
    cellWpx: Float,
    cellHpx: Float,
    iconSize: Dp,
    editMode: Boolean,
    pad: Dp,
) {
    val state by vm.state.collectAsStateLifecycle()
    // Pixels become dp, then scale by span, e.g. 270px at density 3 is 90dp, and span 2 gives
    // 180dp.
    val w = (cellWpx / LocalDensity.current.density).dp * item.type.spanW
    val h = (cellHpx / LocalDensity.current.density).dp * item.type.spanH
    if (item.type == ItemType.App || item.type == ItemType.Folder) {
        DraggableIcon(
            vm = vm, item = item, iconSize = iconSize,
            modifier = Modifier.size(w, h),
        ) {
            if (item.type == ItemType.App) {
                AppTile(vm, vm.app(item.appKey), iconSize, state.prefs.iconStyle, state.prefs.iconTintArgb)
            } else {
                FolderTile(vm, item, iconSize, state.prefs.iconStyle, state.prefs.iconTintArgb)
            }
        }
    } else {
        DraggableIcon(
            vm = vm, item = item, iconSize = iconSize, widget = true,
            modifier = Modifier.size(w, h),
        ) {
            // If there is no custom widget payload and no appWidgetId, the cell renders empty.
            if (item.type == ItemType.CustomWidget && item.customWidget != null) {
                CustomWidget(item.customWidget, vm.controls, Modifier.fillMaxSize())
            } else if (item.appWidgetId != null) {
                AndroidWidget(
                    vm.widgets, item.appWidgetId,
                    w - 2 * pad, h - 2 * pad,
                    onEnterEdit = remember(vm) { { vm.enterEditMode() } },
                    modifier = Modifier.fillMaxSize(),
                )
                // Overlay drawn over the hosted widget while editing
                if (editMode) Box(
                    Modifier
                        .fillMaxSize()
                        .clip(SquircleShape(Radii.controlTile))
                        .background(Color(0))
                )
            }
        }
    }
}

@Composable
fun DraggableIcon(
    vm: LauncherViewModel,
    item: HomeItem,
    iconSize: Dp,
    modifier: Modifier = Modifier,
    widget: Boolean = false,
    content: @Composable () -> Unit
) {
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current
    // The state holder is remembered so the pointer lambda reads the latest bounds written by
    // onGloballyPositioned.
    val boundsDelegate = remember { mutableStateOf(Rect.Zero) }
    var bounds by boundsDelegate
    val state by vm.state.collectAsStateLifecycle()
    val icon = if (item.type == ItemType.App) {
        rememberAppIcon(vm, vm.app(item.appKey), state.prefs.iconStyle, state.prefs.iconTintArgb)
    } else null

    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier
            .onGloballyPositioned { bounds = it.boundsInWindow() }
            .pointerInput(item.id) {
                awaitEachGesture {
                    // requireUnconsumed = false so the press is still seen when the content
                    // underneath has already consumed it.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // Widgets and edit mode never start a drag here; the gesture just ends after
                    // the down.
                    if (widget) return@awaitEachGesture
                    if (vm.editMode) return@awaitEachGesture
                    // Window-space center captured at press time, so the drag starts from where
                    // the tile sits on screen.
                    val startPoint = bounds.center
                    val pressPoint = down.position
                    // Null when the pointer lifts or is cancelled before the long-press timeout,
                    // so a short tap never starts a drag.
                    val longPress = awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    vm.startDrag(item.id, longPress.position, startPoint, pressPoint, icon?.thumb())
                    // Consuming the release keeps the tile's own tap handling from firing after a
                    // drag; endDrag runs on release and on cancellation alike.
                    waitForUpOrCancellation()?.consume()
                    vm.endDrag()
                }
            },
        content = { content() },
    )
}
