// Stand-in for the haze-glass module of Haze (served by no registry): only what the vendored glass files and GlassSurface use.
package dev.chrisbanes.haze.glass

import dev.chrisbanes.haze.ExperimentalHazeApi

/** A glass style: [GlassStyleScope] writes, recorded in call order and replayed onto [GlassStyleValues]. */
@ExperimentalHazeApi
interface GlassStyle {
    /** This style's writes, then those of [block]. */
    fun then(block: GlassStyleScope.() -> Unit): GlassStyle =
        (this as RecordedGlassStyle).then(GlassStyle(block) as RecordedGlassStyle)

    companion object {
        /** The [GlassStyleValues] defaults, with nothing written over them. */
        val regular: GlassStyle = GlassStyle {}

        /** See-through glass: no background occlusion. */
        val clear: GlassStyle = GlassStyle { optics(depth = 0f) }
    }
}

/** Records the writes [block] makes on a [GlassStyleScope]. */
@ExperimentalHazeApi
fun GlassStyle(block: GlassStyleScope.() -> Unit): GlassStyle {
    val writes = mutableListOf<GlassStyleValues.() -> Unit>()
    GlassStyleScope(writes).block()
    return RecordedGlassStyle(writes)
}

/** Keeps a nested glass builder block from calling the enclosing one. */
@DslMarker
annotation class GlassStyleDsl
