/*
 * Plain sp font sizes per semantic role, matching IFoldTypography's sizes, with no weight,
 * tracking or line height.
 */
package com.talritix.launcher.design.theme

import androidx.compose.ui.unit.sp

/** Semantic SF type scale (sp). */
object Type {
    val largeTitle = 34.sp
    val title1 = 28.sp
    val title2 = 22.sp
    val title3 = 20.sp
    val headline = 17.sp
    val body = 17.sp
    val callout = 16.sp
    val subhead = 15.sp
    val footnote = 13.sp
    val caption = 12.sp
    val iconLabel = 11.sp
}
