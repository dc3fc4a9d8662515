package com.talritix.launcher.core.platform

import androidx.compose.ui.graphics.ImageBitmap

data class WallpaperSet(
    val id: String,
    val sharp: ImageBitmap,
    val blurred: ImageBitmap,
    val luminance: Float,
    val landscape: WallpaperSet? = null,
    /** Optional dark-appearance variant. */
    val dark: WallpaperSet? = null,
) {
    /**
     * Pick *which* of the already-built variants to draw: the dark variant when [darkMode] is set and one
     * exists, then its landscape variant when [wide] is set and one exists.
     */
    fun forWindow(wide: Boolean, darkMode: Boolean = false): WallpaperSet {
        val appearance = if (darkMode && this.dark != null) this.dark else this
        // Landscape is looked up on the chosen appearance, so a dark variant without its own
        // landscape yields dark portrait, never the light landscape.
        return if (wide && appearance.landscape != null) appearance.landscape else appearance
    }
}
