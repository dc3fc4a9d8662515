package dev.chrisbanes.haze.glass

import androidx.compose.ui.graphics.Color

/**
 * Combined input key for the glass depth effects.
 */
private data class GlassDepthInputKey(
    val blur: GlassBlurEffectKey?,
    val depth: Float,
    val interactionOptics: Boolean = false,
    val sharpDetail: Boolean = false,
    val backdropBackground: Color? = null,
)
