package dev.chrisbanes.haze.glass

/**
 * Replayable snapshot of a mutate block.
 *
 * [then] concatenates write lambdas. [replay] invokes each write, in order, against the given
 * [GlassStyleValues].
 */
internal class RecordedGlassStyle(
    private val writes: List<(GlassStyleValues) -> Unit>,
) : GlassStyle {
    /**
     * Writes run in recorded order, so a later write sees earlier ones.
     */
    fun replay(values: GlassStyleValues) {
        writes.forEach { write -> write(values) }
    }

    /**
     * This style's writes come first, and other's writes replay after them.
     */
    fun then(other: RecordedGlassStyle): GlassStyle =
        RecordedGlassStyle(writes + other.writes)
}
