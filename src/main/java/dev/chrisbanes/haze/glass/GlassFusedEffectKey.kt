/*
 * Combines blur, depth, optical, detail, interaction and backdrop inputs into one value;
 * data-class equality compares every field.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.graphics.Color

private data class GlassFusedEffectKey(
    val blur: GlassBlurEffectKey?,
    val depth: Float,
    val optical: GlassOpticalEffectKey,
    val detail: GlassRefractionDetailEffectKey?,
    val interaction: GlassInteractionUniforms?,
    val backdropBackground: Color?,
)
