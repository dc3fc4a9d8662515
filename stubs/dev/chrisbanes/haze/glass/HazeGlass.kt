// Stand-in for the haze-glass module of Haze (served by no registry): only what the vendored glass files and GlassSurface use.
package dev.chrisbanes.haze.glass

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawOutline
import dev.chrisbanes.haze.ExperimentalHazeApi
import dev.chrisbanes.haze.HazeInput

/**
 * Glass behind this node, drawn as a plain tinted panel: [style] is replayed, then its background
 * colour and tint are drawn inside its shape at its alpha. The stand-in has no refraction, blur or
 * motion, so it samples nothing from [source] and [reducedMotionPolicy] changes nothing.
 */
@ExperimentalHazeApi
fun Modifier.hazeGlass(
    source: HazeInput,
    style: GlassStyle,
    reducedMotionPolicy: GlassReducedMotionPolicy = GlassReducedMotionPolicy.System,
): Modifier {
    val values = GlassStyleValues().also { (style as RecordedGlassStyle).replay(it) }
    return drawBehind {
        val outline = values.shape.createOutline(size, layoutDirection, this)
        drawOutline(outline, values.backgroundColor, alpha = values.alpha)
        drawOutline(outline, values.tint, alpha = values.alpha)
    }
}
