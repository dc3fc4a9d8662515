package dev.chrisbanes.haze.glass

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.ExperimentalHazeApi
import dev.chrisbanes.haze.HazeProgressive

/**
 * Optical distortion, detail, and depth-of-field settings for the glass renderer.
 *
 * All values are validated on construction.
 */
@ExperimentalHazeApi
data class GlassOptics(
    /**
     * Strength of edge refraction from `0f` (straight backdrop mapping) to `1f`
     * (strongest optical bending toward the surface edge).
     */
    val refractionStrength: Float = 0.7f,

    /**
     * Fraction of the surface height affected by optical refraction, from `0f` (no gradient
     * region) to `1f` (the gradient reaches the middle of the surface).
     */
    val refractionHeightFraction: Float = 0.25f,

    /**
     * Maximum physical displacement applied near surface edges. Must be specified, finite and
     * non-negative.
     */
    val refractionDisplacement: Dp = 15.dp,

    /**
     * Amount of background occlusion/opacity used by the glass shader, from `0f` (see-through)
     * to `1f` (opaque background suppression).
     */
    val depth: OpticalSizeValue<Float> = OpticalSizeValue.Fixed(1f),

    /**
     * Blur radius of the glass. Larger values produce softer glass blur. Every value must be
     * specified, finite and non-negative.
     */
    val blurRadius: OpticalSizeValue<Dp> = OpticalSizeValue.Fixed(14.dp),

    /**
     * Optional progressive falloff mask for surface dimming.
     */
    val progressive: HazeProgressive? = null,

    /**
     * Strength of asymmetric refraction folds from `0f` to `1f`.
     */
    val refractionFoldStrength: Float = 0f,

    /**
     * Highlight and secondary-pass multiplier for optical refraction detail from `0f` to `1f`.
     */
    val refractionDetailIntensity: Float = 0.76f,

    /**
     * Geometric profile used when edge refraction is active.
     */
    val refractionProfile: RefractionProfile = RefractionProfile.Surface,
) {
    /**
     * Every instance passes through this block, including ones made by copy(), so an out-of-range
     * value cannot get in through copy either.
     */
    init {
        // The fraction and strength fields all share the closed range 0f..1f, and both ends are
        // allowed.
        requireFiniteInRange("refractionStrength", refractionStrength, 0f..1f, "finite and in 0f..1f")
        requireFiniteInRange("refractionFoldStrength", refractionFoldStrength, 0f..1f, "finite and in 0f..1f")
        requireFiniteInRange("refractionHeightFraction", refractionHeightFraction, 0f..1f, "finite and in 0f..1f")
        // Displacement is a Dp rather than a fraction, so it has no upper bound here, only
        // specified, finite and non-negative.
        requireSpecifiedFiniteNonNegative("refractionDisplacement", refractionDisplacement)
        requireFiniteInRange("refractionDetailIntensity", refractionDetailIntensity, 0f..1f, "finite and in 0f..1f")
        // A Responsive depth is checked point by point, and each point must lie in 0f..1f just
        // like a Fixed value.
        requireSizeValue(depth) { requireFiniteInRange("depth", it, 0f..1f, "finite and in 0f..1f") }
        requireSizeValue(blurRadius) { requireSpecifiedFiniteNonNegative("blurRadius", it) }
    }

}

/** Runs [validate] on the fixed value, or on every point of a responsive [OpticalSizeValue]. */
private inline fun <T> requireSizeValue(value: OpticalSizeValue<T>, crossinline validate: (T) -> Unit) {
    // A Responsive value with no points runs no check at all and is accepted.
    when (value) {
        is OpticalSizeValue.Fixed<T> -> validate(value.value)
        is OpticalSizeValue.Responsive<T> -> value.points.forEach { validate(it.value) }
    }
}
