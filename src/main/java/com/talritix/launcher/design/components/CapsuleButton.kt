/*
 * Builds one Box from the caller's modifier, a 50dp height, a circular clip, the chosen fill and a
 * button-role click handler, with a centred one-line white label in 17sp semibold. The caller's
 * modifier comes first in the chain, so any padding it carries sits outside the capsule and
 * shrinks it.
 */
package com.talritix.launcher.design.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talritix.launcher.design.theme.LocalIFoldColors

/**
 * Full-width primary action capsule. Filled in the theme tint when [fill] is true, otherwise a
 * translucent white capsule for an action that is already done or secondary.
 */
@Composable
fun CapsuleButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fill: Boolean = true,
) {
    // clip comes before background and clickable, so both the fill and the press ripple take the
    // circle shape. On a 50dp height, CircleShape gives 25dp corner radii, so each end is a full
    // semicircle.
    Box(
        modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(CircleShape)
            .background(if (fill) LocalIFoldColors.current.tint else Color(0x26FFFFFF))
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
