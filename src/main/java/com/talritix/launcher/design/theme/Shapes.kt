package com.talritix.launcher.design.theme

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asComposePath
import androidx.graphics.shapes.CornerRounding
import androidx.graphics.shapes.RoundedPolygon
import androidx.graphics.shapes.rectangle
import androidx.graphics.shapes.toPath

/**
 * Builds a Compose [Path] for a squircle rectangle of [width] x [height] devicePixels.
 *
 * Uses RoundedPolygon.rectangle with smoothed corners. [smoothing] is the corner
 * smoothing (0..1); [radius] is clamped to half the shortest side internally.
 * Returns an empty path when either side is not positive.
 */
fun squirclePath(
    width: Float,
    height: Float,
    radius: Float,
    smoothing: Float = 0.6f,
): Path {
    // A zero or negative side returns an empty path, so the shape draws and clips nothing.
    if (width <= 0f || height <= 0f) return Path()
    // Radius is capped at half the shorter side: 100 x 60 with radius 40 uses 30.
    val safeRadius = radius.coerceAtMost(minOf(width, height) / 2f)
    // Centring at half the size keeps the path within 0..width and 0..height, matching outline
    // coordinates.
    val shape = RoundedPolygon.rectangle(
        width = width,
        height = height,
        rounding = CornerRounding(safeRadius, smoothing),
        centerX = width / 2f,
        centerY = height / 2f,
    )
    return shape.toPath().asComposePath()
}

/** Platform icon shape — proportional squircle with default parameters. */
val IconShape = ProportionalSquircleShape()
