// Stand-in for the haze-glass module of Haze (served by no registry): only what the vendored glass files and GlassSurface use.
package dev.chrisbanes.haze.glass

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Dp
import dev.chrisbanes.haze.ExperimentalHazeApi

/** One breakpoint of a responsive [OpticalSizeValue]: [value] from [shortestDimension] up. */
@ExperimentalHazeApi
data class OpticalSizePoint<out T>(val shortestDimension: Dp, val value: T)

/** Where the glass material sits in the viewport and how material pixels scale onto it. */
internal data class GlassCoordinates(val materialOrigin: Offset, val materialSize: Size, val scaleFactor: Float)

// Render inputs and cache keys of the glass renderer; the stand-in draws without shaders, so none
// of them carries anything.
internal class GlassRenderParams
internal class GlassRetainedLayerPlan
internal class GlassBlurEffectKey
internal class GlassOpticalEffectKey
internal class GlassRefractionDetailEffectKey
internal class GlassRimEffectKey
