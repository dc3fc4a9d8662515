/*
 * Draws one 6dp circle per page, 7dp apart, in a row centred across the full width, and gives the
 * whole strip a single spoken description. current is zero-based: current 0 with 3 pages reads as
 * "Page 1 of 3" and makes the first dot solid and the rest 45% alpha. A current outside 0 until
 * pageCount leaves every dot translucent, and pageCount 0 draws no dots.
 */
package com.talritix.launcher.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * A centred row of page dots; the [current] one is solid, the others translucent.
 *
 * On a known dark surface ([onDark]) the dots are plain white; otherwise their colour comes from
 * the wallpaper ink.
 */
@Composable
fun PageDots(
    pageCount: Int,
    current: Int,
    modifier: Modifier = Modifier,
    onDark: Boolean = false,
) {
    // onDark skips rememberWallpaperInk entirely and uses white with an empty modifier.
    val ink = if (onDark) WallpaperInk(Color.White, Modifier) else rememberWallpaperInk()
    Box(
        modifier
            .fillMaxWidth()
            .semantics { contentDescription = "Page ${current + 1} of $pageCount" },
        contentAlignment = Alignment.Center,
    ) {
        // The ink modifier measures the dots themselves, not the full-width box.
        Row(ink.modifier, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // Three dots span 3 × 6dp plus 2 × 7dp, 32dp in all.
            repeat(pageCount) { index ->
                Box(
                    Modifier
                        .size(6.dp)
                        .background(ink.color.copy(alpha = if (index == current) 1f else 0.45f), CircleShape),
                )
            }
        }
    }
}
