package com.talritix.launcher.design.components

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource

/**
 * The wallpaper [HazeState] that glass surfaces sample.
 * Null (the default) means no wallpaper yet.
 */
internal val LocalGlassSource = staticCompositionLocalOf<HazeState?> { null }

/** Whether glass surfaces should use their reduced-motion fallback; false by default. */
internal val LocalGlassReduceMotion = staticCompositionLocalOf { false }

/**
 * Marks this node as a backdrop source for [state]. `null` means no wallpaper yet and leaves
 * the modifier unchanged — see [LocalGlassSource].
 */
internal fun Modifier.glassSource(state: HazeState?): Modifier =
    if (state != null) this.hazeSource(state) else this
