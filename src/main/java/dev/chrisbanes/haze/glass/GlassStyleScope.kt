/*
 * Collects glass style settings as a list of deferred writes. Each setter first checks its
 * argument, then appends a lambda that assigns one field of GlassStyleValues, so a value that
 * fails its check never reaches the list. The list belongs to whoever constructs the scope, and
 * this class only appends to it; the writes are applied elsewhere. Nothing is deduplicated, so
 * calling the same setter twice leaves two writes for that field in call order.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAbsoluteAlignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.ExperimentalHazeApi
import dev.chrisbanes.haze.HazeProgressive

/**
 * Scope for building a glass style. Each call records a write against [GlassStyleValues],
 * appended in call order.
 */
@ExperimentalHazeApi
@GlassStyleDsl
class GlassStyleScope internal constructor(
    private val writes: MutableList<GlassStyleValues.() -> Unit>,
) {

    fun hovered(response: GlassInteractionScope.() -> Unit) {
        // The response block runs here, once, inside buildGlassInteractionResponse. The write
        // captures only the finished result, so applying the write later never runs the block
        // again.
        val recorded = buildGlassInteractionResponse(response)
        writes += { hoveredInteraction = recorded }
    }

    fun focused(response: GlassInteractionScope.() -> Unit) {
        val recorded = buildGlassInteractionResponse(response)
        writes += { focusedInteraction = recorded }
    }

    fun pressed(response: GlassInteractionScope.() -> Unit) {
        val recorded = buildGlassInteractionResponse(response)
        writes += { pressedInteraction = recorded }
    }

    fun interactionLightRadiusFraction(radiusFraction: Float) {
        // The check runs before anything is appended, so a rejected value stops this call and
        // leaves the list unchanged. This range goes up to 2f, unlike the 0f..1f ranges most other
        // setters use.
        val validated = requireFiniteInRange(
            "interactionLightRadiusFraction",
            radiusFraction,
            0f..2f,
            "finite and in 0f..2f",
        )
        writes += { interactionLightRadiusFraction = validated }
    }

    fun interactionPositionAnimationSpec(animationSpec: FiniteAnimationSpec<Offset>) {
        writes += { interactionPositionAnimationSpec = animationSpec }
    }

    fun shape(shape: RoundedCornerShape) {
        // The this qualifier points at the GlassStyleValues property on the lambda receiver,
        // because the parameter has the same name.
        writes += { this.shape = shape }
    }

    fun optics(
        refractionStrength: Float = 0.7f,
        refractionHeightFraction: Float = 0.25f,
        refractionDisplacement: Dp = 15.dp,
        depth: Float = 1f,
        blurRadius: Dp = 14.dp,
        progressive: HazeProgressive? = null,
        refractionFoldStrength: Float = 0f,
        refractionDetailIntensity: Float = 0.76f,
        refractionProfile: RefractionProfile = RefractionProfile.Surface,
    ) {
        // Wraps depth and blurRadius in OpticalSizeValue.Fixed and passes the result to the
        // GlassOptics overload, so both forms record the same kind of write. For example,
        // optics(blurRadius = 20.dp) records a GlassOptics whose blur is Fixed(20.dp), with every
        // other field at the default shown above.
        optics(
            GlassOptics(
                refractionStrength = refractionStrength,
                refractionHeightFraction = refractionHeightFraction,
                refractionDisplacement = refractionDisplacement,
                depth = OpticalSizeValue.Fixed(depth),
                blurRadius = OpticalSizeValue.Fixed(blurRadius),
                progressive = progressive,
                refractionFoldStrength = refractionFoldStrength,
                refractionDetailIntensity = refractionDetailIntensity,
                refractionProfile = refractionProfile,
            ),
        )
    }

    fun optics(optics: GlassOptics) {
        // Assigns the whole GlassOptics object, so nothing is merged with the fields of an earlier
        // optics call.
        writes += { this.optics = optics }
    }

    fun specularIntensity(intensity: Float) {
        val validated = requireFiniteInRange(
            "specularIntensity",
            intensity,
            0f..1f,
            "finite and in 0f..1f",
        )
        writes += { specularIntensity = validated }
    }

    fun edgeShadow(color: Color) {
        // Rejects Color.Unspecified only. A specified color with zero alpha, such as
        // Color.Transparent, still passes.
        require(color.isSpecified) { "edgeShadow must be specified" }
        writes += { edgeShadow = color }
    }

    fun ambientResponse(response: Float) {
        val validated = requireFiniteInRange(
            "ambientResponse",
            response,
            0f..1f,
            "finite and in 0f..1f",
        )
        writes += { ambientResponse = validated }
    }

    fun backgroundColor(color: Color) {
        require(color.isSpecified) { "backgroundColor must be specified" }
        writes += { backgroundColor = color }
    }

    fun tint(color: Color) {
        require(color.isSpecified) { "tint must be specified" }
        writes += { tint = color }
    }

    fun edgeSoftness(softness: Dp) {
        val validated = requireSpecifiedFiniteNonNegative("edgeSoftness", softness)
        writes += { edgeSoftness = validated }
    }

    fun lightPosition(alignment: Alignment) {
        // Only BiasAlignment and BiasAbsoluteAlignment have their biases checked. Any other
        // Alignment implementation is recorded as it is, without a check.
        when (alignment) {
            is BiasAlignment -> validateLightPositionBiases(
                horizontalBias = alignment.horizontalBias,
                verticalBias = alignment.verticalBias,
            )
            is BiasAbsoluteAlignment -> validateLightPositionBiases(
                horizontalBias = alignment.horizontalBias,
                verticalBias = alignment.verticalBias,
            )
            else -> Unit
        }
        writes += { lightPosition = alignment }
    }

    fun chromaticAberrationStrength(strength: Float) {
        val validated = requireFiniteInRange(
            "chromaticAberrationStrength",
            strength,
            0f..1f,
            "finite and in 0f..1f",
        )
        writes += { chromaticAberrationStrength = validated }
    }

    fun surfaceProfile(profile: SurfaceProfile) {
        // Recorded with no check, like interactionPositionAnimationSpec, shape and
        // chromaticAberrationMode.
        writes += { surfaceProfile = profile }
    }

    fun chromaticAberrationMode(mode: ChromaticAberrationMode) {
        writes += { chromaticAberrationMode = mode }
    }

    fun alpha(alpha: Float) {
        val validated = requireFiniteInRange(
            "alpha",
            alpha,
            0f..1f,
            "finite and in 0f..1f",
        )
        writes += { this.alpha = validated }
    }

    fun contrast(contrast: Float) {
        // Unlike alpha, contrast accepts negative values. contrast(-0.5f) is recorded, while
        // alpha(-0.5f) or contrast(1.5f) is rejected before any write is added. whitePoint uses
        // the same -1f..1f range.
        val validated = requireFiniteInRange(
            "contrast",
            contrast,
            -1f..1f,
            "finite and in -1f..1f",
        )
        writes += { this.contrast = validated }
    }

    fun whitePoint(whitePoint: Float) {
        val validated = requireFiniteInRange(
            "whitePoint",
            whitePoint,
            -1f..1f,
            "finite and in -1f..1f",
        )
        writes += { this.whitePoint = validated }
    }

    fun chromaMultiplier(multiplier: Float) {
        // Like interactionLightRadiusFraction, this allows values up to 2f, so
        // chromaMultiplier(1.5f) is recorded even though the same value would fail alpha or
        // specularIntensity.
        val validated = requireFiniteInRange(
            "chromaMultiplier",
            multiplier,
            0f..2f,
            "finite and in 0f..2f",
        )
        writes += { chromaMultiplier = validated }
    }

    fun contentNormalBlend(blend: Float) {
        val validated = requireFiniteInRange(
            "contentNormalBlend",
            blend,
            0f..1f,
            "finite and in 0f..1f",
        )
        writes += { contentNormalBlend = validated }
    }

    fun specularExponent(exponent: Float) {
        // No range is passed here. Only the check named for finite, non-negative values runs, and
        // fresnelExponent uses the same check.
        val validated = requireFiniteNonNegative("specularExponent", exponent)
        writes += { specularExponent = validated }
    }

    fun fresnelExponent(exponent: Float) {
        val validated = requireFiniteNonNegative("fresnelExponent", exponent)
        writes += { fresnelExponent = validated }
    }
}
