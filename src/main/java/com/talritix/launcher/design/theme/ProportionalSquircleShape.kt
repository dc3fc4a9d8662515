package com.talritix.launcher.design.theme

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Squircle whose corner radius is a fraction of the shorter side of the
 * actual size, computed at createOutline time.
 */
class ProportionalSquircleShape(
    private val fraction: Float = Radii.iconFraction,
    private val smoothing: Float = 0.6f,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // The radius is recomputed for every size, so the corner follows the shape. A 60×40 size
        // with fraction 0.225 gives r = 9.
        val r = minOf(size.width, size.height) * fraction
        return Outline.Generic(squirclePath(size.width, size.height, r, smoothing))
    }
}
