/*
 * Handles one pointer press on a home icon or widget. A short tap launches a non-widget item
 * outside edit mode. A long press opens the context menu, or starts a drag when already in edit
 * mode. Drag movement goes to the view model, which ends or cancels the drag depending on how the
 * pointer finished. iconPressed stays true for the whole gesture.
 */
package com.talritix.launcher.home

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toAndroidRect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talritix.launcher.core.model.HomeItem
import kotlin.math.abs

suspend fun AwaitPointerEventScope.awaitDraggableIconGesture(
    widget: Boolean,
    vm: LauncherViewModel,
    item: HomeItem,
    haptics: HapticFeedback,
    density: Density,
    iconBitmap: ImageBitmap?,
    bounds: MutableState<Rect>,
    iconSize: Dp,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Outside edit mode, a widget's down event is left unconsumed so the widget's own content
    // still receives it.
    if (!widget || vm.editMode) down.consume()
    vm.iconPressed = true
    try {
        // Null means the pointer lifted or was cancelled before the long-press timeout.
        val longPress = awaitLongPressOrCancellation(down.id)
        if (longPress == null) {
            val up = currentEvent.changes.firstOrNull { it.id == down.id }
            // Only a genuine up event that no other handler consumed counts as a tap.
            if (up != null && up.changedToUpIgnoreConsumed() && !up.isConsumed && !widget && !vm.editMode) {
                up.consume()
                vm.launchItem(item, bounds.value.toAndroidRect())
            }
            return
        }

        if (vm.state.value.prefs.hapticsEnabled) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        // The pointer position is local to the icon, so adding the icon's top-left places it in
        // the bounds' coordinate space.
        val root = bounds.value.topLeft + longPress.position
        var pending = !vm.editMode
        var travel = 0f
        if (pending) vm.showContextMenu(item, bounds.value)
        else vm.startDrag(item, root, with(density) { iconSize.toPx() }, iconBitmap)

        // Returns false when the pointer is cancelled rather than lifted.
        val completed = drag(longPress.id) { change ->
            val delta = change.positionChange()
            travel += abs(delta.x) + abs(delta.y)
            val point = bounds.value.topLeft + change.position
            // Moving far enough while the context menu is shown turns the press into a drag.
            if (pending && travel > 10.dp.toPx()) {
                pending = false
                vm.startDrag(item, point, with(density) { iconSize.toPx() }, iconBitmap)
            }
            // Until a drag exists, moves are neither consumed nor forwarded.
            if (vm.drag == null) return@drag
            change.consume()
            vm.dragMoved(point)
        }
        // A press that never became a drag has no drag to end or cancel.
        if (pending) return
        if (completed) vm.endDrag()
        else vm.cancelDrag()
    } finally {
        // Runs on every exit, including the tap return and cancellation.
        vm.iconPressed = false
    }
}
