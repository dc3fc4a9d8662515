/*
 * Maps the configuration's night-mode bits to a Dark or Light glass appearance.
 */
package dev.chrisbanes.haze.glass

import android.content.res.Configuration
import androidx.compose.ui.platform.LocalConfiguration

import dev.chrisbanes.haze.HazeEffectLifecycleScope

internal fun readPlatformGlassSystemAppearance(
    scope: HazeEffectLifecycleScope,
): GlassSystemAppearance {
    // The configuration is read through the effect scope's currentValueOf, which looks up the
    // composition local from outside a composable body.
    val configuration = scope.currentValueOf(LocalConfiguration)
    // Masking keeps only the night bits of uiMode. Both UI_MODE_NIGHT_NO and
    // UI_MODE_NIGHT_UNDEFINED fall through to Light.
    val nightMode = configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    return if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
        GlassSystemAppearance.Dark
    } else {
        GlassSystemAppearance.Light
    }
}
