package com.talritix.launcher.design.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Per-token corner radii.
object Radii {
    /** Base icon radius. */
    val icon: Dp = 13.5.dp

    /**
     * iOS squircle ratio: the corner radius as a fraction of the icon's
     * shorter side.
     */
    val iconFraction: Float = 0.225f

    /** Dock card. */
    val dock: Dp = 34.dp

    /** Folder card radius. */
    val folder: Dp = 38.dp

    /** Bottom sheet / drawer radius. */
    val sheet: Dp = 44.dp

    /** Control icon tile. */
    val controlTile: Dp = 22.dp

    /** Menu container radius. */
    val menu: Dp = 26.dp

    /** Settings grouped container radius. */
    val settingsGroup: Dp = 12.dp
}
