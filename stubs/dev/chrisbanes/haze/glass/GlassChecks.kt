// Stand-in for the haze-glass module of Haze (served by no registry): only what the vendored glass files and GlassSurface use.
package dev.chrisbanes.haze.glass

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified

/** Returns [value] if it is finite and in [range]; otherwise throws, saying it must be [expected]. */
internal fun requireFiniteInRange(
    name: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    expected: String,
): Float {
    require(value.isFinite() && value in range) { "$name must be $expected, was $value" }
    return value
}

/** Returns [value] if it is finite and not negative; otherwise throws. */
internal fun requireFiniteNonNegative(name: String, value: Float): Float {
    require(value.isFinite() && value >= 0f) { "$name must be finite and non-negative, was $value" }
    return value
}

/** Returns [value] if it is specified, finite and not negative; otherwise throws. */
internal fun requireSpecifiedFiniteNonNegative(name: String, value: Dp): Dp {
    require(value.isSpecified && value.value.isFinite() && value >= 0.dp) {
        "$name must be specified, finite and non-negative, was $value"
    }
    return value
}

/** Throws unless both light position biases are finite and in -1f..1f. */
internal fun validateLightPositionBiases(horizontalBias: Float, verticalBias: Float) {
    requireFiniteInRange("lightPosition horizontalBias", horizontalBias, -1f..1f, "finite and in -1f..1f")
    requireFiniteInRange("lightPosition verticalBias", verticalBias, -1f..1f, "finite and in -1f..1f")
}

/** [value], or 0f when it is NaN or infinite. */
internal fun finiteOrZero(value: Float): Float = if (value.isFinite()) value else 0f
