package com.talritix.launcher.overlays.controlcenter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talritix.launcher.design.components.GlassSurface
import com.talritix.launcher.design.components.GlassTone
import com.talritix.launcher.design.theme.Radii
import com.talritix.launcher.design.theme.SquircleShape

/**
 * Width and height are set separately, so the tile need not be square; content is placed in the
 * surface's BoxScope.
 */
@Composable
private fun Tile(
    w: Dp,
    h: Dp,
    content: @Composable BoxScope.() -> Unit,
) {
    GlassSurface(
        Modifier.size(w, h),
        SquircleShape(Radii.controlTile),
        Radii.controlTile,
        GlassTone.Clear,
        6.dp,
        content = content,
    )
}

@Composable
private fun RoundToggle(icon: ImageVector, on: Boolean, onColor: Color, onClick: () -> Unit) {
    // Clip comes before background and clickable, so both the fill and the touch feedback stay
    // inside the 52 dp circle.
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(CircleShape)
            // Translucent white when off
            .background(if (on) onColor else Color(0x40FFFFFF))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = Color.White)
    }
}

/**
 * Square tile of the given size.
 */
@Composable
private fun SmallTile(
    size: Dp,
    icon: ImageVector,
    label: String,
    on: Boolean,
    onColor: Color,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // When on, onColor is passed at 92% alpha; when off, null is passed instead of a colour.
    GlassSurface(
        Modifier.size(size).clickable(enabled = enabled, onClick = onClick),
        SquircleShape(Radii.controlTile),
        Radii.controlTile,
        GlassTone.Clear,
        6.dp,
        if (on) onColor.copy(alpha = 0.92f) else null,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Icon and label share one tint, so a disabled tile dims both to 40% alpha together,
            // and taps do nothing.
            val tint = if (enabled) Color.White else Color.White.copy(alpha = 0.4f)
            Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = tint)
            Text(label, color = tint)
        }
    }
}
