/*
 * Draws the launcher's built-in widgets. CustomWidget works out a wide flag from the kind's span
 * and hands drawing to one content composable per widget family. The clock and calendar get their
 * time from rememberNow. Each call to rememberNow starts its own producer, which swaps in a fresh
 * Date at every minute boundary. The battery content collects the SystemControls battery flow, and
 * each reading picks the icon, tint and text. No state is shared between tiles: each composition
 * owns its own time producer or battery collection.
 */
package com.talritix.launcher.widgets.custom

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talritix.launcher.core.model.CustomWidgetKind
import com.talritix.launcher.core.platform.BatteryState
import com.talritix.launcher.core.platform.SystemControls
import com.talritix.launcher.design.components.GlassSurface
import com.talritix.launcher.design.components.GlassTone
import com.talritix.launcher.design.theme.IosColors
import com.talritix.launcher.design.theme.IosSymbols
import com.talritix.launcher.design.theme.Radii
import com.talritix.launcher.design.theme.SquircleShape
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Draws one of the launcher's built-in widgets on a glass tile: Clock shows the time, Calendar the
 * date, Battery the level from [SystemControls.battery]. The wide kinds lay the same content out
 * in a row.
 */
@Composable
fun CustomWidget(kind: CustomWidgetKind, controls: SystemControls, modifier: Modifier = Modifier) {
    // A kind whose span is wider than tall counts as wide. For example, spanX 4 and spanY 2 gives
    // true, while 2 by 2 gives false.
    val wide = kind.spanX > kind.spanY
    GlassSurface(
        modifier,
        SquircleShape(Radii.controlTile),
        Radii.controlTile,
        GlassTone.Regular,
    ) {
        when (kind) {
            CustomWidgetKind.ClockSmall, CustomWidgetKind.ClockWide -> ClockContent(wide)
            // The calendar has only a small kind, so CalendarContent takes no wide flag and always
            // uses the centred column.
            CustomWidgetKind.CalendarSmall -> CalendarContent()
            CustomWidgetKind.BatterySmall, CustomWidgetKind.BatteryWide -> BatteryContent(controls, wide)
        }
    }
}

/** The current time, refreshed at each new minute. */
@Composable
private fun rememberNow(): Date = produceState(Date()) {
    // The loop runs until produceState cancels its coroutine, which happens when the caller leaves
    // the composition.
    while (true) {
        // Sleeps only until the next whole minute of epoch time, not a full minute from now. For
        // example, at 125_400 ms the remainder is 5_400, so it sleeps 54_600 ms and wakes at
        // 180_000.
        delay(60_000L - System.currentTimeMillis() % 60_000L)
        value = Date()
    }
}.value

@Composable
private fun ClockContent(wide: Boolean) {
    val now = rememberNow()
    // Follows the device's 12/24-hour setting.
    val time = DateFormat.getTimeFormat(LocalContext.current).format(now)
    // The pattern gives the full weekday name, and on wide tiles also the full month name and the
    // day without a leading zero. Names come from the default locale.
    val date = SimpleDateFormat(if (wide) "EEEE, MMMM d" else "EEEE", Locale.getDefault()).format(now)
    // The wide tile aligns the text to the start edge, and the small tile centres it.
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = if (wide) Alignment.Start else Alignment.CenterHorizontally,
    ) {
        // 0xB3FFFFFF is white with alpha 0xB3 (179 of 255), so the date line is dimmer than the
        // time.
        Text(date, color = Color(0xB3FFFFFF), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(time, color = Color.White, fontSize = if (wide) 44.sp else 34.sp, fontWeight = FontWeight.Light, maxLines = 1)
    }
}

@Composable
private fun CalendarContent() {
    val now = rememberNow()
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Kotlin's uppercase() uses locale-invariant rules, while the weekday name itself is in
        // the default locale.
        Text(
            SimpleDateFormat("EEEE", Locale.getDefault()).format(now).uppercase(),
            color = IosColors.Red, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
        )
        // "d" is the day of the month without padding. This line has no maxLines, unlike the other
        // two.
        Text(SimpleDateFormat("d", Locale.getDefault()).format(now), color = Color.White, fontSize = 44.sp, fontWeight = FontWeight.Light)
        Text(SimpleDateFormat("MMMM", Locale.getDefault()).format(now), color = Color(0xB3FFFFFF), fontSize = 13.sp, maxLines = 1)
    }
}

@Composable
private fun BatteryContent(controls: SystemControls, wide: Boolean) {
    // Remembered so the battery flow is built once; null until the first reading.
    val battery by remember(controls) { controls.battery() }.collectAsState(initial = null)
    // The value is copied into a plain local because a delegated property can't be smart-cast. The
    // checks below depend on that smart cast.
    val b: BatteryState? = battery
    // The branches are checked in order, so charging wins over the level. A charging battery at 95
    // shows the charging icon, 85 shows full, 50 shows three bars, and 39 shows one bar.
    val icon = when {
        b == null -> IosSymbols.batteryStd
        b.charging -> IosSymbols.batteryChargingFull
        b.percent >= 80 -> IosSymbols.batteryFull
        b.percent >= 40 -> IosSymbols.battery3Bar
        else -> IosSymbols.battery1Bar
    }
    val tint = if (b?.charging == true) IosColors.Green else Color.White
    // Before the first reading the tile shows a dash in place of a number.
    val percent = if (b != null) "${b.percent}%" else "–"
    if (wide) {
        Row(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(48.dp), tint = tint)
            Spacer(Modifier.width(14.dp))
            Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                Text(percent, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
                // The caption follows the same charging test as the tint, so green and "Charging"
                // always appear together.
                Text(if (b?.charging == true) "Charging" else "Battery", color = Color(0xB3FFFFFF), fontSize = 13.sp)
            }
        }
    } else {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(40.dp), tint = tint)
            Text(percent, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
