/*
 * Horizontal gutter widths in dp for compact and expanded layouts.
 */
package com.talritix.launcher.design.theme

import androidx.compose.ui.unit.dp

/** Layout gutters. */
object Spacing {
    val gutterCompact = 16.dp
    val gutterExpanded = 28.dp
}
