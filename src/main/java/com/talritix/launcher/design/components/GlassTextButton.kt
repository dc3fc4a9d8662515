/*
 * Wraps a 40dp row in a GlassSurface clipped to CircleShape. One colour, chosen up front, is
 * applied to both the icon and the label. The glass tint override is set only when themed, to
 * groupedCell at 70% alpha; otherwise tintOverride is null.
 */
package com.talritix.launcher.design.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talritix.launcher.design.theme.LocalIFoldColors

/**
 * iOS-style bar button (Done, Cancel, Skip): a white label on a glass capsule, with an optional
 * leading [icon]. [themed] tints the capsule with the theme's cell colour and draws the label in
 * the theme tint, for glass over a themed screen such as Settings instead of over the wallpaper.
 */
@Composable
fun GlassTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    themed: Boolean = false,
) {
    val c = LocalIFoldColors.current
    val color = if (themed) c.tint else Color.White
    // The caller's modifier goes to the glass surface, so size and placement apply to the capsule
    // rather than to the inner row.
    GlassSurface(
        modifier,
        CircleShape,
        20.dp,
        GlassTone.Regular,
        4.dp,
        tintOverride = if (themed) c.groupedCell.copy(alpha = 0.7f) else null,
    ) {
        // The click sits inside the capsule's clip, so the press highlight takes the capsule shape.
        Row(
            Modifier
                .height(40.dp)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description, so the text alone describes the button. The 2dp
            // spacedBy gap appears only when the icon is present, since a lone label has no
            // neighbour.
            if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = color)
            Text(text, color = color, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}
