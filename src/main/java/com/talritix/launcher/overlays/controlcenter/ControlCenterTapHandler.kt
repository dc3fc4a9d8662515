/*
 * A single stateless object that can serve as the pointer handler for control-center tap input.
 */
package com.talritix.launcher.overlays.controlcenter

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes taps without acting on them.
internal object ControlCenterTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures keeps handling gestures until the pointer input scope is cancelled.
        detectTapGestures(onTap = {})
    }
}
