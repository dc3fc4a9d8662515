// Stand-in for the haze-glass module of Haze (served by no registry): only what the vendored glass files and GlassSurface use.
package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Starting values of [GlassStyleValues]: an unstyled glass draws nothing. */
internal object GlassDefaults {
    val shape = RoundedCornerShape(24.dp)
    val optics = GlassOptics()
    val edgeShadow = Color(0x33000000)
    val backgroundColor = Color.Transparent
    val tint = Color.Transparent
    val edgeSoftness = 1.dp
    val surfaceProfile = SurfaceProfile.Squircle
    val chromaticAberrationMode = ChromaticAberrationMode.Default
    val positionAnimationSpec: FiniteAnimationSpec<Offset> = spring()
}

/** Corner profile of the glass outline. */
enum class SurfaceProfile { Squircle }

/** How colour fringing is applied. */
enum class ChromaticAberrationMode { Default }

/** Whether glass motion follows the system reduced-motion setting or is always reduced. */
enum class GlassReducedMotionPolicy { System, Reduced }

/** The system's light or dark appearance. */
internal enum class GlassSystemAppearance { Light, Dark }
