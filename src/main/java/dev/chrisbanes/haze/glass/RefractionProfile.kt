package dev.chrisbanes.haze.glass

import androidx.compose.ui.unit.Dp
import dev.chrisbanes.haze.ExperimentalHazeApi

/**
 * Describes where refraction response is concentrated within a glass surface.
 *
 * - [Surface] keeps full refraction across the surface.
 * - [Edge] keeps the center clear and refracts only the rim band.
 */
@ExperimentalHazeApi
public sealed interface RefractionProfile {

    /** Applies refraction across the whole surface. */
    public object Surface : RefractionProfile

    /**
     * Applies refraction to a rim band and leaves interior pixels unrefracted.
     *
     * [width] must be specified, finite and non-negative.
     */
    public data class Edge(public val width: Dp) : RefractionProfile {
        /**
         * Checked once at construction, so every Edge band width is usable; zero is allowed.
         */
        init {
            requireSpecifiedFiniteNonNegative("width", width)
        }
    }
}
