/*
 * Keeps every resolved glass-effect parameter as a mutable property, each defaulting either to a
 * GlassDefaults value or to a literal constant. The hand-written equals, hashCode and toString
 * cover every property, so two holders compare, hash and print by value. Because all fields are
 * var, a holder's hash changes whenever a field is reassigned, so it must not be mutated while it
 * sits as a key in a hash-based collection.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Mutable holder for the resolved values of a glass effect.
 */
internal class GlassStyleValues(
    var shape: RoundedCornerShape = GlassDefaults.shape,
    var optics: GlassOptics = GlassDefaults.optics,
    var specularIntensity: Float = 0.48f,
    var edgeShadow: Color = GlassDefaults.edgeShadow,
    var ambientResponse: Float = 0.15f,
    var backgroundColor: Color = GlassDefaults.backgroundColor,
    var tint: Color = GlassDefaults.tint,
    var edgeSoftness: Dp = GlassDefaults.edgeSoftness,
    var lightPosition: Alignment = Alignment.Center,
    var chromaticAberrationStrength: Float = 0f,
    var surfaceProfile: SurfaceProfile = GlassDefaults.surfaceProfile,
    var chromaticAberrationMode: ChromaticAberrationMode = GlassDefaults.chromaticAberrationMode,
    var alpha: Float = 1f,
    var contrast: Float = 0f,
    var whitePoint: Float = 0.55f,
    var chromaMultiplier: Float = 1.5f,
    var contentNormalBlend: Float = 0.15f,
    var specularExponent: Float = 24f,
    var fresnelExponent: Float = 3f,
    var hoveredInteraction: GlassInteractionResponse? = null,
    var focusedInteraction: GlassInteractionResponse? = null,
    var pressedInteraction: GlassInteractionResponse? = null,
    var interactionLightRadiusFraction: Float = 0.7f,
    var interactionPositionAnimationSpec: FiniteAnimationSpec<Offset> = GlassDefaults.positionAnimationSpec,
) {
    // Floats are compared with compareTo so NaN and signed zeros behave like Float.compare.
    override fun equals(other: Any?): Boolean {
        // Identity short-circuit: the same instance is equal to itself without checking each
        // field.
        if (this === other) return true
        if (other !is GlassStyleValues) return false
        if (shape != other.shape) return false
        if (optics != other.optics) return false
        // Float.compareTo matches Float.hashCode below, which is built from the float's bits. So
        // 0f and -0f are unequal and hash differently, while NaN equals NaN and both hash alike.
        if (specularIntensity.compareTo(other.specularIntensity) != 0) return false
        if (edgeShadow != other.edgeShadow) return false
        if (ambientResponse.compareTo(other.ambientResponse) != 0) return false
        if (backgroundColor != other.backgroundColor) return false
        if (tint != other.tint) return false
        if (edgeSoftness != other.edgeSoftness) return false
        if (lightPosition != other.lightPosition) return false
        if (chromaticAberrationStrength.compareTo(other.chromaticAberrationStrength) != 0) return false
        // surfaceProfile and chromaticAberrationMode are compared by reference, so two distinct
        // instances count as different here even if their own equals would match. Hashing still
        // uses their hashCode, which stays consistent because identical references give identical
        // hashes.
        if (surfaceProfile !== other.surfaceProfile) return false
        if (chromaticAberrationMode !== other.chromaticAberrationMode) return false
        if (alpha.compareTo(other.alpha) != 0) return false
        if (contrast.compareTo(other.contrast) != 0) return false
        if (whitePoint.compareTo(other.whitePoint) != 0) return false
        if (chromaMultiplier.compareTo(other.chromaMultiplier) != 0) return false
        if (contentNormalBlend.compareTo(other.contentNormalBlend) != 0) return false
        if (specularExponent.compareTo(other.specularExponent) != 0) return false
        if (fresnelExponent.compareTo(other.fresnelExponent) != 0) return false
        // Nullable responses use Kotlin's null-aware !=. Two nulls are equal, and null against a
        // non-null response is unequal.
        if (hoveredInteraction != other.hoveredInteraction) return false
        if (focusedInteraction != other.focusedInteraction) return false
        if (pressedInteraction != other.pressedInteraction) return false
        if (interactionLightRadiusFraction.compareTo(other.interactionLightRadiusFraction) != 0) return false
        if (interactionPositionAnimationSpec != other.interactionPositionAnimationSpec) return false
        return true
    }

    override fun hashCode(): Int {
        // The hash folds the fields in the same order that equals checks them, multiplying by 31
        // at each step. For example, a first hash of 1 and a second of 2 give 1 * 31 + 2 = 33. Int
        // overflow wraps silently, which is harmless for hashing.
        var result = shape.hashCode()
        result = result * 31 + optics.hashCode()
        result = result * 31 + specularIntensity.hashCode()
        result = result * 31 + edgeShadow.hashCode()
        result = result * 31 + ambientResponse.hashCode()
        result = result * 31 + backgroundColor.hashCode()
        result = result * 31 + tint.hashCode()
        result = result * 31 + edgeSoftness.hashCode()
        result = result * 31 + lightPosition.hashCode()
        result = result * 31 + chromaticAberrationStrength.hashCode()
        result = result * 31 + surfaceProfile.hashCode()
        result = result * 31 + chromaticAberrationMode.hashCode()
        result = result * 31 + alpha.hashCode()
        result = result * 31 + contrast.hashCode()
        result = result * 31 + whitePoint.hashCode()
        result = result * 31 + chromaMultiplier.hashCode()
        result = result * 31 + contentNormalBlend.hashCode()
        result = result * 31 + specularExponent.hashCode()
        result = result * 31 + fresnelExponent.hashCode()
        // A null interaction adds 0, so an absent response and one whose hash is 0 give the same
        // value. Equals still tells them apart.
        result = result * 31 + (hoveredInteraction?.hashCode() ?: 0)
        result = result * 31 + (focusedInteraction?.hashCode() ?: 0)
        result = result * 31 + (pressedInteraction?.hashCode() ?: 0)
        result = result * 31 + interactionLightRadiusFraction.hashCode()
        result = result * 31 + interactionPositionAnimationSpec.hashCode()
        return result
    }

    /**
     * Properties are listed in declaration order, and each value is printed through its own
     * toString via string templates.
     */
    override fun toString(): String =
        "GlassStyleValues(shape=$shape, optics=$optics, specularIntensity=$specularIntensity" +
            ", edgeShadow=$edgeShadow, ambientResponse=$ambientResponse, backgroundColor=$backgroundColor" +
            ", tint=$tint, edgeSoftness=$edgeSoftness, lightPosition=$lightPosition" +
            ", chromaticAberrationStrength=$chromaticAberrationStrength, surfaceProfile=$surfaceProfile" +
            ", chromaticAberrationMode=$chromaticAberrationMode, alpha=$alpha, contrast=$contrast" +
            ", whitePoint=$whitePoint, chromaMultiplier=$chromaMultiplier, contentNormalBlend=$contentNormalBlend" +
            ", specularExponent=$specularExponent, fresnelExponent=$fresnelExponent" +
            ", hoveredInteraction=$hoveredInteraction, focusedInteraction=$focusedInteraction" +
            ", pressedInteraction=$pressedInteraction" +
            ", interactionLightRadiusFraction=$interactionLightRadiusFraction" +
            ", interactionPositionAnimationSpec=$interactionPositionAnimationSpec)"
}
