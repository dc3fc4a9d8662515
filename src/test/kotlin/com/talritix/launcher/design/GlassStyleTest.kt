/*
 * Tests the argument checks of the GlassStyle builder. Each recorded style is replayed into a
 * fresh GlassStyleValues and compared with an untouched GlassStyleValues.
 */
package com.talritix.launcher.design

import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.ExperimentalHazeApi
import dev.chrisbanes.haze.glass.GlassStyle
import dev.chrisbanes.haze.glass.GlassStyleScope
import dev.chrisbanes.haze.glass.GlassStyleValues
import dev.chrisbanes.haze.glass.RecordedGlassStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalHazeApi::class)
class GlassStyleTest {
    private val defaults = GlassStyleValues()

    /**
     * Assumes the GlassStyle builder returns a RecordedGlassStyle; replay writes its recorded
     * calls into the new values object.
     */
    private fun GlassStyle.values() = GlassStyleValues().also { (this as RecordedGlassStyle).replay(it) }

    /** Each setter refuses an out-of-range, non-finite or unspecified value and records nothing. */
    @Test
    fun badValuesAreRefusedAndRecordNothing() {
        // Each entry breaks one rule: alpha above 1, a NaN intensity, contrast just below -1, a
        // negative exponent, unspecified colour or dp, a bias outside ±1, refraction 2 and a
        // negative blur.
        val bad: List<GlassStyleScope.() -> Unit> = listOf(
            { alpha(1.5f) },
            { specularIntensity(Float.NaN) },
            { contrast(-1.01f) },
            { fresnelExponent(-1f) },
            { tint(Color.Unspecified) },
            { edgeSoftness(Dp.Unspecified) },
            { lightPosition(BiasAlignment(2f, 0f)) },
            { optics(refractionStrength = 2f) },
            { optics(blurRadius = (-1).dp) },
        )
        for (write in bad) {
            var error: Throwable? = null
            // The exception is caught inside the builder block, so building still succeeds and the
            // recorded style can be inspected.
            val style = GlassStyle { error = runCatching { write() }.exceptionOrNull() }
            assertTrue("$error", error is IllegalArgumentException)
            assertEquals(defaults, style.values())
        }
        // The ends of a range are accepted and recorded.
        val edges = GlassStyle { contrast(-1f); alpha(1f); edgeSoftness(0.dp) }.values()
        assertEquals(listOf(-1f, 1f, 0.dp), listOf(edges.contrast, edges.alpha, edges.edgeSoftness))
    }
}
