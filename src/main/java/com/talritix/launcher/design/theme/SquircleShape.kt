package com.talritix.launcher.design.theme

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/**
 * Continuous squircle [Shape] with an explicit corner radius (Dp).
 *
 * The outline is built by [squirclePath], so the corners are smoothed
 * rather than circular.
 */
class SquircleShape(
    private val radius: Dp,
    private val smoothing: Float = 0.6f,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // The radius is converted with the current density, so 12.dp becomes 36 px at density 3.
        val radiusPx = with(density) { radius.toPx() }
        val path = squirclePath(
            width = size.width,
            height = size.height,
            radius = radiusPx,
            smoothing = smoothing,
        )
        // A generic path outline carries the smoothed corners, which a plain rounded rectangle
        // cannot express.
        return Outline.Generic(path)
    }
}
