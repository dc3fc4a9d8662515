/*
 * Computes one glyph colour, then lays out a full-width row: the time, a weighted spacer that
 * pushes the battery to the far edge, and the battery glyph once the battery flow has emitted. The
 * wallpaper-ink modifier is attached only when darkGlyphs is null, the same case in which the ink
 * colour is used. The time comes from a produceState loop that wakes on minute boundaries. Battery
 * state maps to one of seven drawables: full, charging, or one of five levels.
 */
package com.talritix.launcher.home

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talritix.launcher.R
import com.talritix.launcher.design.components.rememberWallpaperInk
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The iPhone-style status bar drawn in place of the hidden system bars: the time on the left,
 * the battery on the right, [height] tall.
 *
 * [darkGlyphs] true draws the dark-appearance (white) glyphs, false the light-appearance (black)
 * ones; null takes the colour from the wallpaper under the bar. [launcherBorder] insets the
 * glyphs further from the edges, as on the wide launcher layouts.
 */
@Composable
fun IosStatusBar(
    vm: LauncherViewModel,
    height: Dp,
    darkGlyphs: Boolean?,
    launcherBorder: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val ink = rememberWallpaperInk()
    val color = when (darkGlyphs) {
        null -> ink.color
        true -> Color.White
        false -> Color.Black
    }
    // The time, refreshed at the start of every minute.
    val pattern = if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm"
    // The first value is formatted at once, so the first frame already shows a time. pattern is
    // the key, so a changed hour format seen on recomposition restarts the loop with the new
    // pattern.
    val time by produceState(SimpleDateFormat(pattern, Locale.getDefault()).format(Date()), pattern) {
        while (true) {
            value = SimpleDateFormat(pattern, Locale.getDefault()).format(Date())
            // Sleeps until the next whole minute: at 45.000 seconds past the minute, now % 60000
            // is 45000, so the delay is 15000 ms.
            delay(60_000L - System.currentTimeMillis() % 60_000L)
        }
    }
    // remember keeps one battery flow for the life of this composition. Until that flow emits, the
    // state is null and no battery glyph is drawn.
    val battery by remember { vm.controls.battery() }.collectAsState(null)
    Row(
        modifier
            .fillMaxWidth()
            .height(height)
            .then(if (darkGlyphs == null) ink.modifier else Modifier)
            .padding(horizontal = if (launcherBorder) 40.dp else 28.dp)
            .testTag("ios-status-bar"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(time, color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.weight(1f))
        battery?.let { b ->
            // A full battery (which also counts as charging) shows its own glyph, charging the bolt,
            // otherwise one of five levels.
            val glyph = when {
                b.full -> R.drawable.ms_battery_full
                b.charging -> R.drawable.ms_battery_bolt
                else -> when ((b.percent + 19) / 20) {
                    // (percent + 19) / 20 rounds up to fifths. For example, 45 gives 64 / 20 = 3,
                    // so the third level; 0 to 20 give 0 or 1 and share the lowest glyph; 81 to
                    // 100 give 5.
                    0, 1 -> R.drawable.ms_battery_1
                    2 -> R.drawable.ms_battery_2
                    3 -> R.drawable.ms_battery_3
                    4 -> R.drawable.ms_battery_4
                    else -> R.drawable.ms_battery_5
                }
            }
            // The description carries the raw percentage, such as "Battery 45%", whichever glyph
            // is shown.
            Icon(painterResource(glyph), "Battery ${b.percent}%", Modifier.size(27.dp, 13.dp), tint = color)
        }
    }
}
