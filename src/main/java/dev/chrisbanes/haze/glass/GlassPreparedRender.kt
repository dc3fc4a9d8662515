/*
 * Bundles render parameters, interaction uniforms and topology, a retained-layer plan, alpha and
 * effect keys into one value; as a data class, two instances are equal when every field matches.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.ui.unit.IntSize

/**
 * groupCompositeSize and the blur, refraction-detail and rim keys may be null, while opticalKey
 * must always be given.
 */
internal data class GlassPreparedRender(
  val params: GlassRenderParams,
  val interactionUniforms: GlassInteractionUniforms,
  val interactionTopology: GlassInteractionTopology,
  val interactionPatchSize: IntSize,
  val plan: GlassRetainedLayerPlan,
  val alpha: Float,
  val groupCompositeSize: IntSize?,
  val blurKey: GlassBlurEffectKey?,
  val opticalKey: GlassOpticalEffectKey,
  val refractionDetailKey: GlassRefractionDetailEffectKey?,
  val rimKey: GlassRimEffectKey?,
)
