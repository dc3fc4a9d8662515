package dev.chrisbanes.haze.glass

/**
 * Response slot stored as its owner, authored value, and owner-specific identity value.
 *
 * [value] is the authored [declaration] value, falling back to [identity] when there is none.
 */
internal data class OwnedGlassResponseValue<T>(
    val state: GlassInteractionState?,
    val owner: GlassInteractionSlot?,
    val declaration: GlassResponseValue<T>?,
    val identity: T,
) {
    /**
     * Identity is used only when no declaration exists, even if the declared value equals it.
     */
    val value: T
        get() = declaration?.value ?: identity
}
