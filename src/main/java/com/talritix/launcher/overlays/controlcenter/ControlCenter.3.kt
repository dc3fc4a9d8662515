package com.talritix.launcher.overlays.controlcenter

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talritix.launcher.core.platform.BatteryState
import com.talritix.launcher.design.components.GlassSurface
import com.talritix.launcher.design.components.GlassTone
import com.talritix.launcher.design.theme.IosColors
import com.talritix.launcher.design.theme.IosSymbols
import com.talritix.launcher.design.theme.Radii
import com.talritix.launcher.design.theme.SquircleShape

// Content of a small control tile: a centred icon, dimmed while the tile is disabled.
@Composable
private fun BoxScope.smallTileContent(
    enabled: Boolean,
    icon: ImageVector,
    label: String,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label serves only as the icon's accessibility description and is never drawn. A
        // disabled tile uses white at alpha 0x66, about 40%.
        Icon(
            icon,
            contentDescription = label,
            tint = if (enabled) Color.White else Color(0x66FFFFFF),
            modifier = Modifier.size(28.dp),
        )
    }
}

/**
 * Square battery tile whose whole surface is clickable. The icon and its tint switch on the
 * charging state.
 */
@Composable
private fun BatteryTile(size: Dp, b: BatteryState, onClick: () -> Unit) {
    GlassSurface(
        Modifier
            .size(size)
            .clickable(onClick = onClick),
        SquircleShape(Radii.controlTile),
        Radii.controlTile,
        GlassTone.Clear,
        6.dp,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val icon = if (b.charging) IosSymbols.batteryChargingFull else IosSymbols.batteryStd
            // Passes a null description, so the percentage text below is what screen readers
            // announce.
            Icon(
                icon,
                contentDescription = null,
                tint = if (b.charging) IosColors.green else Color.White,
                modifier = Modifier.size(24.dp),
            )
            // Shows the percent exactly as given, with no clamping: 57 displays as "57%".
            Text(
                "${b.percent}%",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
