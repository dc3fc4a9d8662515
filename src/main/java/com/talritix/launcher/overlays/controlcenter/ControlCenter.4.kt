package com.talritix.launcher.overlays.controlcenter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talritix.launcher.design.components.GlassSurface
import com.talritix.launcher.design.components.GlassTone
import com.talritix.launcher.design.theme.Radii
import com.talritix.launcher.design.theme.SquircleShape

@Composable
private fun VerticalSlider(
    w: Dp, h: Dp, icon: ImageVector,
    initial: Float,
    onChange: (Float) -> Unit,
    onReleaseWithoutPermission: () -> Unit,
) {
    // Keyed on nothing, so only the first `initial` is used; later changes to it don't reset the
    // slider.
    var value by remember { mutableFloatStateOf(initial) }
    // Both pointerInput blocks are keyed on Unit, so they keep the onChange and release callbacks
    // from first composition.
    val dragModifier = Modifier
        .size(w, h)
        .pointerInput(Unit) {
            // Only a completed drag triggers the release callback; a cancelled drag does not.
            detectDragGestures(
                onDragEnd = { onReleaseWithoutPermission() },
                onDrag = { change, _ ->
                    val ratio = (1f - change.position.y / size.height).coerceIn(0f, 1f)
                    value = ratio
                    onChange(value)
                },
            )
        }
        .pointerInput(Unit) {
            // A tap has no drag end, so it reports the release itself.
            detectTapGestures { offset ->
                val ratio = (1f - offset.y / size.height).coerceIn(0f, 1f)
                value = ratio
                onChange(value)
                onReleaseWithoutPermission()
            }
        }
    GlassSurface(
        dragModifier,
        SquircleShape(Radii.controlTile),
        Radii.controlTile,
        GlassTone.Clear,
        6.dp,
    ) {
        // Fill from bottom.
        Canvas(Modifier.fillMaxSize()) {
            val fillHeight = size.height * value
            drawRect(
                color = Color(0xE6FFFFFF),
                topLeft = Offset(0f, size.height * (1f - value)),
                size = androidx.compose.ui.geometry.Size(size.width, fillHeight),
            )
        }
        Icon(
            icon,
            contentDescription = null,
            tint = if (value > 0.15f) Color(0xFF1C1C1E) else Color.White,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp)
                .size(26.dp),
        )
    }
}
