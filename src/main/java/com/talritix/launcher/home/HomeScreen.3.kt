package com.talritix.launcher.home

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talritix.launcher.core.model.LayoutSpec
import com.talritix.launcher.design.components.WallpaperInk
import com.talritix.launcher.design.theme.IosSymbols

// The pill's content: either page dots or a search label, crossfading between them.
@Composable
private fun BoxScope.HomePillContent(
    showDots: Boolean,
    pageCount: Int,
    currentPage: Int,
    accent: WallpaperInk,
) {
    Crossfade(targetState = showDots, label = "pill") { dots ->
        if (dots) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp).fillMaxHeight(),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Zero pages draw no dots. A currentPage outside 0 until pageCount leaves every
                // dot dimmed.
                repeat(pageCount) { i ->
                    val active = i == currentPage
                    Box(
                        Modifier.size(6.dp).clip(CircleShape)
                            .background(accent.color.copy(alpha = if (active) 1f else 0.45f)),
                    )
                }
            }
        } else {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp).fillMaxHeight(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null contentDescription keeps the icon silent for accessibility, and the Text
                // beside it carries the label.
                Icon(IosSymbols.search, null, Modifier.size(14.dp), tint = accent.color)
                Text("Search", color = accent.color, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * Icon size for the given layout profile, scaled and capped so it fits inside the cell.
 */
fun iconSizeFor(spec: LayoutSpec, cellW: Dp, cellH: Dp, scale: Float): Dp {
    // sideDock is checked first, so it wins when isExpanded is also true.
    val targetBase = when {
        spec.sideDock -> 56.dp
        spec.isExpanded -> 72.dp
        else -> 60.dp
    }
    // Cap is the smaller of 72% of cell width and 62% of cell height. For an 80×100 dp cell that
    // is min(57.6, 62) = 57.6 dp.
    val maxIcon = minOf(cellW * 0.72f, cellH * 0.62f)
    // Scale is applied before the cap, so it can never push the icon past the cell. For example,
    // 72 dp × 1.2 = 86.4 dp, which is capped to 57.6 dp.
    return minOf((targetBase * scale), maxIcon)
}
