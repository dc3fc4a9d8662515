// Stand-in for the haze-glass module of Haze (served by no registry): only what the vendored glass files and GlassSurface use.
package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.ui.geometry.Offset

/** The interaction states a glass responds to, in the order they are applied. */
internal enum class GlassInteractionState { Focused, Hovered, Pressed }

/** Scope of a hovered/focused/pressed block; the values it holds become the response. */
@GlassStyleDsl
class GlassInteractionScope internal constructor() {
    internal var lightingIntensity: GlassResponseValue<Float>? = null
    internal var refractionMultiplier: GlassResponseValue<Float>? = null
    internal var whitePointDelta: GlassResponseValue<Float>? = null
    internal var scaleX: GlassResponseValue<Float>? = null
    internal var scaleY: GlassResponseValue<Float>? = null
}

/** Runs [block] once and keeps what it declared. */
internal fun buildGlassInteractionResponse(block: GlassInteractionScope.() -> Unit): GlassInteractionResponse =
    GlassInteractionScope().apply(block).let {
        GlassInteractionResponse(it.lightingIntensity, it.refractionMultiplier, it.whitePointDelta, it.scaleX, it.scaleY)
    }

/** One state's declared values; null leaves the property to another state. */
internal data class GlassInteractionResponse(
    val lightingIntensity: GlassResponseValue<Float>?,
    val refractionMultiplier: GlassResponseValue<Float>?,
    val whitePointDelta: GlassResponseValue<Float>?,
    val scaleX: GlassResponseValue<Float>?,
    val scaleY: GlassResponseValue<Float>?,
)

/** A declared value with the specs for animating into ([toSpec]) and out of ([fromSpec]) it. */
internal data class GlassResponseValue<T>(
    val value: T,
    val toSpec: FiniteAnimationSpec<T>?,
    val fromSpec: FiniteAnimationSpec<T>?,
)

/** A state's response; [revision] changes whenever the response is replaced. */
internal data class GlassInteractionSlot(val response: GlassInteractionResponse, val revision: Int)

internal data class GlassInteractionSlots(
    val focused: GlassInteractionSlot?,
    val hovered: GlassInteractionSlot?,
    val pressed: GlassInteractionSlot?,
)

/** Which states are active now. */
internal data class GlassInteractionSignals(val focused: Boolean, val hovered: Boolean, val pressed: Boolean) {
    fun isActive(state: GlassInteractionState): Boolean = when (state) {
        GlassInteractionState.Focused -> focused
        GlassInteractionState.Hovered -> hovered
        GlassInteractionState.Pressed -> pressed
    }
}

/** The resolved owner and value of each interaction property. */
internal data class GlassInteractionTargets(
    val lightingIntensity: OwnedGlassResponseValue<Float>,
    val refractionMultiplier: OwnedGlassResponseValue<Float>,
    val whitePointDelta: OwnedGlassResponseValue<Float>,
    val scaleX: OwnedGlassResponseValue<Float>,
    val scaleY: OwnedGlassResponseValue<Float>,
)

/** Interaction values in viewport pixels, as handed to the renderer. */
internal data class GlassInteractionUniforms(
    val position: Offset,
    val radiusPx: Float,
    val lightingIntensity: Float,
    val refractionMultiplier: Float,
    val whitePointDelta: Float,
)

/** Layout of the interaction patch; the stand-in renders none. */
internal class GlassInteractionTopology
