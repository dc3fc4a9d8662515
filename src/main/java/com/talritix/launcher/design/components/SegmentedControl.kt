/*
 * Draws a row of equal-width text segments on a rounded track and highlights the segment whose
 * index equals selected with a shadowed pill. The control keeps no state of its own: a tap only
 * calls onSelect with the tapped index, so the caller must pass that index back as selected before
 * the highlight moves. An empty options list gives an empty track, and a selected index outside
 * options highlights no segment.
 */
package com.talritix.launcher.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talritix.launcher.design.theme.LocalIFoldColors
import com.talritix.launcher.design.theme.SquircleShape

/**
 * iOS-style segmented control. Selected segment floats as an elevated
 * rounded-rect over a recessed track.
 */
@Composable
fun SegmentedControl(
    options: List<String>,
    selected: Int,
    modifier: Modifier = Modifier,
    /** Render with translucent "glass" tokens for translucent contexts. */
    onGlass: Boolean = false,
    onSelect: (Int) -> Unit,
) {
    val c = LocalIFoldColors.current
    val shape = SquircleShape(12.dp)

    val trackColor = if (onGlass) Color(0x26FFFFFF) else c.label.copy(alpha = 0.06f)
    val selectedPillColor = when {
        onGlass -> Color(0xF2FFFFFF)       // translucent near-white on glass
        // Off glass, a light theme gets a white pill and a dark theme a gray one, while the text
        // stays c.label in both.
        !c.isDark -> Color.White
        else -> Color(0xFF636366)
    }
    val selectedTextColor = if (onGlass) Color(0xFF16171B) else c.label
    val normalTextColor = if (onGlass) Color.White else c.label

    // The 3.dp padding comes after the clip, so a strip of track stays visible around the pill,
    // and selectableGroup marks the row as one group for accessibility.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .selectableGroup()
            .clip(shape)
            .background(trackColor)
            .padding(3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        options.forEachIndexed { index, label ->
            val isSelected = index == selected
            // Order matters here: shadow comes before clip so the elevation shows outside the
            // rounded edge, and selectable comes before the inner padding so the whole segment, at
            // least 44.dp tall, takes taps. weight(1f) gives each segment an equal share, so 3
            // options split the padded width into thirds.
            val itemModifier = Modifier
                .weight(1f)
                .heightIn(min = 44.dp)
                .shadow(if (isSelected) 2.dp else 0.dp, shape)
                .clip(shape)
                .background(if (isSelected) selectedPillColor else Color.Transparent)
                .selectable(selected = isSelected, role = Role.Tab, onClick = { onSelect(index) })
                .padding(horizontal = 5.dp, vertical = 9.dp)
            Box(modifier = itemModifier, contentAlignment = Alignment.Center) {
                Text(
                    text = label,
                    color = if (isSelected) selectedTextColor else normalTextColor,
                    fontSize = 13.sp,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = 17.sp,
                )
            }
        }
    }
}
