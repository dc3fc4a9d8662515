/*
 * Turns one frame's interaction overlay into shader uniforms. The two flags report whether
 * lighting or optical effects would be visible, and uniforms places the material-local position
 * into the coordinate space by scaling it with scaleFactor and adding materialOrigin, then sizes
 * the radius from the material's shorter side.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.center
import androidx.compose.ui.geometry.isFinite

/**
 * Frame-resolved interaction overlay in material-local pixels.
 */
internal data class ResolvedGlassInteraction(
    val position: Offset,
    val radiusFraction: Float,
    val lightingIntensity: Float,
    val refractionMultiplier: Float,
    val whitePointDelta: Float,
) {

    /**
     * Lighting needs both a positive intensity and a positive radius, so a zero radius turns it
     * off whatever the intensity.
     */
    val hasLighting: Boolean
        get() = lightingIntensity > 0f && radiusFraction > 0f

    /**
     * Optics count only with a positive radius and either a refraction multiplier other than the
     * neutral 1 or a shifted white point.
     */
    val hasOptics: Boolean
        get() = radiusFraction > 0f &&
            (
                refractionMultiplier != 1f ||
                    whitePointDelta != 0f
                )

    fun uniforms(coordinates: GlassCoordinates): GlassInteractionUniforms {
        val viewportCenter = coordinates.materialOrigin + coordinates.materialSize.center
        val scaledPosition = position * coordinates.scaleFactor +
            coordinates.materialOrigin
        // Non-finite positions fall back to the material center.
        val interactionPosition = scaledPosition.takeIf { it.isFinite } ?: viewportCenter
        // The radius scales the shorter side, e.g. a 200×100 material with radiusFraction 0.5
        // gives 50px; the product goes through finiteOrZero and is then clamped at zero.
        val materialDimension = coordinates.materialSize.minDimension
        return GlassInteractionUniforms(
            position = interactionPosition,
            radiusPx = finiteOrZero(materialDimension * radiusFraction)
                .coerceAtLeast(0f),
            lightingIntensity = lightingIntensity,
            refractionMultiplier = refractionMultiplier,
            whitePointDelta = whitePointDelta,
        )
    }
}
