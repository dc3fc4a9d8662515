/*
 * Immutable colour palette plus a dark-mode flag; being a data class, it compares by value and
 * supports copy.
 */
package com.talritix.launcher.design.theme

import androidx.compose.ui.graphics.Color

data class IFoldColors(
    val isDark: Boolean,
    val tint: Color,
    val label: Color,
    val labelSecondary: Color,
    val groupedBackground: Color,
    val groupedCell: Color,
    val separator: Color,
    val glassTint: Color,
    val glassRim: Color,
)
