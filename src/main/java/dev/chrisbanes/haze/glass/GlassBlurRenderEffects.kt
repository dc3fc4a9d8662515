/*
 * Pairs a key with nullable native, horizontal and vertical blur render effects.
 */
package dev.chrisbanes.haze.glass

import android.graphics.RenderEffect

internal data class GlassBlurRenderEffects(
    val key: GlassBlurEffectKey,
    val native: RenderEffect?,
    val horizontal: RenderEffect?,
    val vertical: RenderEffect?,
)
