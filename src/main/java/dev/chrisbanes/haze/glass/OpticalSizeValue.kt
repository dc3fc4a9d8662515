package dev.chrisbanes.haze.glass

import dev.chrisbanes.haze.ExperimentalHazeApi

/**
 * Defines an optical value that is either fixed or selected from breakpoints by the shortest
 * resolved glass dimension.
 */
@ExperimentalHazeApi
public sealed interface OpticalSizeValue<out T> {

    /** Uses the same [value] regardless of resolved size. */
    @JvmInline
    public value class Fixed<out T>(public val value: T) : OpticalSizeValue<T>

    /**
     * Selects values from monotonic [points] by the shortest resolved glass dimension.
     */
    @JvmInline
    public value class Responsive<out T> private constructor(
        public val points: List<OpticalSizePoint<T>>,
    ) : OpticalSizeValue<T> {
        /**
         * At least two points are required, since fewer would leave nothing to choose between.
         */
        init {
            require(points.size >= 2) { "points must contain at least two values" }

            // Each point is compared with the one before it.
            for (index in 1 until points.size) {
                // Equal dimensions are rejected as well, so each breakpoint is distinct.
                require(points[index].shortestDimension > points[index - 1].shortestDimension) {
                    "points shortest dimensions must be strictly increasing"
                }
            }
        }

        /** Creates a responsive value from strictly increasing shortest-dimension points. */
        public constructor(vararg points: OpticalSizePoint<T>) :
            this(buildList(points.size) { addAll(points) })

        /** Creates a responsive value from strictly increasing shortest-dimension points. */
        public constructor(points: Collection<OpticalSizePoint<T>>) :
            this(buildList(points.size) { addAll(points) })
    }
}
