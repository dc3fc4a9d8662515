/*
 * Decides, for each glass property, which active interaction state's response controls it, and
 * which animation spec should carry a change. resolveGlassInteractionTargets runs resolve once per
 * property over the focused, hovered and pressed slots. Each result records the winning state,
 * slot and declaration, plus a fallback identity. selectTransitionSpec compares two such results
 * with the slots and signals from before and after, then picks the incoming declaration's toSpec
 * or the outgoing one's fromSpec.
 */
package dev.chrisbanes.haze.glass

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.ui.geometry.Offset
import kotlin.math.absoluteValue

/**
 * Each property resolves on its own, so scaleX and lightingIntensity can be owned by different
 * states at once.
 */
internal fun resolveGlassInteractionTargets(
  slots: GlassInteractionSlots,
  signals: GlassInteractionSignals,
): GlassInteractionTargets =
  GlassInteractionTargets(
    lightingIntensity =
      resolve(signals, slots, identity = 0f) { response -> response.lightingIntensity },
    refractionMultiplier =
      resolve(signals, slots, identity = 1f) { response -> response.refractionMultiplier },
    whitePointDelta =
      resolve(signals, slots, identity = 0f) { response -> response.whitePointDelta },
    scaleX = resolve(signals, slots, identity = 1f) { response -> response.scaleX },
    scaleY = resolve(signals, slots, identity = 1f) { response -> response.scaleY },
  )

// Active states are applied in order, so a later state with a declaration wins over an earlier one.
private fun resolve(
  signals: GlassInteractionSignals,
  slots: GlassInteractionSlots,
  identity: Float,
  selector: (GlassInteractionResponse) -> GlassResponseValue<Float>?,
): OwnedGlassResponseValue<Float> {
  var state: GlassInteractionState? = null
  var slot: GlassInteractionSlot? = null
  var declaration: GlassResponseValue<Float>? = null

  fun apply(candidateState: GlassInteractionState, active: Boolean, candidateSlot: GlassInteractionSlot?) {
    // An inactive state or an empty slot leaves the earlier winner in place.
    if (!active || candidateSlot == null) {
      return
    }
    // A slot whose response declares nothing for this property does not override an earlier
    // declaration.
    val candidate = selector(candidateSlot.response) ?: return
    state = candidateState
    slot = candidateSlot
    declaration = candidate
  }

  // Pressed runs last. If focused and pressed are both active and both declare scaleX, pressed
  // owns it.
  apply(GlassInteractionState.Focused, signals.focused, slots.focused)
  apply(GlassInteractionState.Hovered, signals.hovered, slots.hovered)
  apply(GlassInteractionState.Pressed, signals.pressed, slots.pressed)

  return OwnedGlassResponseValue(
    state = state,
    owner = slot,
    declaration = declaration,
    identity = identity,
  )
}

internal fun selectTransitionSpec(
  previous: OwnedGlassResponseValue<Float>,
  next: OwnedGlassResponseValue<Float>,
  previousSlots: GlassInteractionSlots,
  nextSlots: GlassInteractionSlots,
  previousSignals: GlassInteractionSignals,
  nextSignals: GlassInteractionSignals,
): FiniteAnimationSpec<Float>? {
  // Identical results need no animation, so the caller gets null.
  if (previous == next) {
    return null
  }
  val enteredState =
    next.state != null && !previousSignals.isActive(next.state) && nextSignals.isActive(next.state)
  // The owning response is new when its revision only appears in the next slots.
  val replacedOwner =
    next.owner != null &&
      slotFor(previousSlots, next.state)?.revision != next.owner.revision &&
      slotFor(nextSlots, next.state)?.revision == next.owner.revision
  return when {
    // When a state becomes active or its slot is replaced, the incoming declaration's toSpec
    // drives the change. Otherwise the outgoing declaration's fromSpec animates the exit.
    enteredState || replacedOwner -> next.declaration?.toSpec
    previous.declaration != null -> previous.declaration.fromSpec
    else -> next.declaration?.toSpec
  }
}

private fun slotFor(
  slots: GlassInteractionSlots,
  state: GlassInteractionState?,
): GlassInteractionSlot? =
  when (state) {
    null -> null
    GlassInteractionState.Focused -> slots.focused
    GlassInteractionState.Hovered -> slots.hovered
    GlassInteractionState.Pressed -> slots.pressed
  }

/**
 * Infinite coordinates fail the comparison, and so does NaN, because every comparison with NaN is
 * false.
 */
private fun Offset.validOrNull(): Offset? =
  takeIf { it.x.absoluteValue <= Float.MAX_VALUE && it.y.absoluteValue <= Float.MAX_VALUE }
