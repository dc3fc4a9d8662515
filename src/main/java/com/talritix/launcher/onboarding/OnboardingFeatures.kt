/*
 * Holds fixed feature lists, each a parameterless composable lambda that emits Feature rows in the
 * order written. The caller invokes one inside its own layout, which decides how the rows are
 * arranged. The lambdas read no state, so their output never changes.
 */
package com.talritix.launcher.onboarding

import androidx.compose.runtime.Composable
import com.talritix.launcher.design.theme.IosColors
import com.talritix.launcher.design.theme.IosSymbols

/**
 * Each property is a fixed list of Feature rows. Because they are object properties, each lambda
 * is built once, and the same instance is reused on every recomposition.
 */
object OnboardingFeatures {
    /**
     * Each Feature call takes a symbol, a colour, a title and a one-line description.
     */
    internal val homeFeatures: @Composable () -> Unit = {
        Feature(IosSymbols.home, IosColors.Blue, "Home Screen, Dock and folders", "Liquid Glass surfaces over your wallpaper.")
        Feature(IosSymbols.apps, IosColors.Purple, "One continuous Home Screen", "Your apps on Home pages. Search opens right over them.")
        Feature(IosSymbols.tune, IosColors.Gray, "Control Center", "Brightness, volume, flashlight and more in one swipe.")
    }

    internal val safetyFeatures: @Composable () -> Unit = {
        Feature(IosSymbols.lock, IosColors.Green, "Sandboxed like any app", "No root, no bootloader, no system partition.")
        Feature(IosSymbols.undo, IosColors.Gray, "Reversible in one setting", "Switch back to One UI Home anytime. No factory reset.")
    }

    /**
     * Holds one row, whereas safetyFeatures pairs the same undo symbol with a second row.
     */
    internal val noResetFeatures: @Composable () -> Unit = {
        Feature(IosSymbols.undo, IosColors.Gray, "No reset needed", "Your apps, data and Samsung features are untouched either way.")
    }

    internal val tipFeatures: @Composable () -> Unit = {
        Feature(IosSymbols.search, IosColors.Gray, "Search", "Swipe down anywhere on the grid.")
        Feature(IosSymbols.wallpaper, IosColors.Teal, "Unfold", "Your page stays with you. The wide screen adds space and a vertical dock on the right.")
    }
}
