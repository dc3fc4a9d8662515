/*
 * Holds a bundled wallpaper's id, title, color values and dark flag.
 */
package com.talritix.launcher.core.platform

data class BuiltInWallpaper(val id: String, val title: String, val colors: IntArray, val dark: Boolean)
