/*
 * Draws a black pill overlay whose size and content follow three view-model flows: now-playing
 * media, notices and battery state. DynamicIsland collects them and turns off-to-on charging
 * changes into a timed flash. It then picks one size modifier and one content branch, each by a
 * fixed order of checks. CompactRow, Waveform and ExpandedMedia only lay out what they are given.
 * ExpandedMedia sends previous, play-pause and next taps back to the view model's media controls.
 */
package com.talritix.launcher.overlays.liveactivities

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talritix.launcher.design.theme.IosColors
import com.talritix.launcher.design.theme.IosSymbols
import com.talritix.launcher.design.theme.SquircleShape
import com.talritix.launcher.home.LauncherViewModel
import kotlinx.coroutines.delay

/** The Dynamic Island. Idle it is a small black pill; with media, a notice or a charging flash it
 *  shows a compact row (horizontal) or a status glyph over a waveform (vertical). Tapping it while
 *  media is playing expands it into playback controls. */
@Composable
fun DynamicIsland(vm: LauncherViewModel, topInset: Dp, modifier: Modifier = Modifier, vertical: Boolean = false, reduceMotion: Boolean = false) {
    val nowPlaying by vm.media.nowPlaying.collectAsState()
    val notice by vm.media.notice.collectAsState()
    // The flow is remembered so recomposition reuses one instance; a fresh battery() flow on each
    // pass would make collectAsState restart collection.
    val battery = remember { vm.controls.battery() }
    // Null until the first emission, so the charging effect and the battery row stay inactive
    // until then.
    val batteryState by battery.collectAsState(initial = null)
    var expanded by remember { mutableStateOf(false) }

    var chargingFlash by remember { mutableStateOf(false) }
    // Null until a charging value is known, so the first reading is only recorded and never
    // flashes; launching while already plugged in shows no flash.
    var lastCharging by remember { mutableStateOf<Boolean?>(null) }
    LaunchedEffect(batteryState?.charging) {
        // A missing battery state returns early and leaves lastCharging unchanged.
        val charging = batteryState?.charging ?: return@LaunchedEffect
        val was = lastCharging
        lastCharging = charging
        // Only a false-to-true change flashes. For example, null→true only records, true→false
        // only records, and false→true flashes.
        if (was != null && charging && !was) {
            chargingFlash = true
            // The flash lasts 3.5 s. A new charging value restarts this effect and cancels the
            // pending delay, which ends the flash at once.
            try { delay(3500) } finally { chargingFlash = false }
        }
    }

    // Controls whether the pill grows; the expanded flag is tracked separately and needs media to
    // take effect.
    val active = nowPlaying != null || notice != null || chargingFlash
    val idleVerticalWidth = 30.dp
    val idleVerticalHeight = 100.dp
    val activeVerticalHeight = 132.dp
    val idleWidth = if (vertical) idleVerticalWidth else 100.dp
    val idleHeight = if (vertical) idleVerticalHeight else 32.dp
    val expandedWidth = 320.dp
    // Anchor just under the status-bar inset.
    val topPad = (topInset.coerceAtLeast(10.dp) - 2.dp)
    // Passed to clickable with a null indication, so taps toggle the island without a ripple.
    val island = remember { MutableInteractionSource() }

    Box(modifier.padding(top = topPad, start = if (vertical) 12.dp else 0.dp), contentAlignment = Alignment.TopCenter) {
        val shape = if (expanded) SquircleShape(34.dp) else CircleShape
        // Taps toggle expanded only while media exists. The flag is not cleared when media ends,
        // so the island opens expanded again when media returns.
        Box(
            Modifier.clip(shape)
                .background(Color.Black)
                .animateContentSize(if (reduceMotion) snap() else spring(dampingRatio = 1f, stiffness = 380f))
                .clickable(island, indication = null) { if (nowPlaying != null) expanded = !expanded }
                .then(
                    when {
                        // Size checks run in order. Expanded media fixes only the width and lets
                        // the content set the height. Vertical is always 30dp wide, 132dp tall
                        // when active and 100dp when idle. Idle horizontal is 100x32dp. Active
                        // horizontal fixes only the 36dp height, so the width wraps the row.
                        // animateContentSize animates each change.
                        expanded && nowPlaying != null -> Modifier.width(expandedWidth)
                        vertical -> Modifier.size(idleVerticalWidth, if (active) activeVerticalHeight else idleVerticalHeight)
                        !active -> Modifier.size(idleWidth, idleHeight)
                        else -> Modifier.height(36.dp)
                    }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // Content checks run in order: expanded media, vertical glyph, charging flash, notice,
            // then media. A charging flash therefore hides a notice for its 3.5 s. A vertical idle
            // pill matches no branch and stays empty.
            when {
                expanded && nowPlaying != null -> ExpandedMedia(vm, nowPlaying!!)
                vertical && active -> {
                    // Vertical: a status glyph (charging, notice or music) over a compact
                    // five-bar waveform, sized to the narrow, taller pill.
                    val icon = when {
                        chargingFlash -> IosSymbols.bolt
                        notice != null -> IosSymbols.notifications
                        else -> IosSymbols.musicNote
                    }
                    // Falls back to a fixed label when there is no notice title.
                    val iconDescription = notice?.title ?: "Live activity"
                    val glyphTint = if (chargingFlash) IosColors.Green else Color.White
                    Column(
                        Modifier.align(Alignment.Center),
                        verticalArrangement = Arrangement.spacedBy(38.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(icon, iconDescription, Modifier.size(18.dp), tint = glyphTint)
                        // Stays flat unless media is playing, so a charging or notice glyph sits
                        // over idle bars.
                        Waveform(playing = nowPlaying?.playing == true)
                    }
                }
                // The non-null check here is what the batteryState!! below relies on.
                chargingFlash && batteryState != null -> CompactRow {
                    Icon(IosSymbols.bolt, null, Modifier.size(18.dp), tint = IosColors.Green)
                    Spacer(Modifier.width(44.dp))
                    Text("${batteryState!!.percent}%", color = IosColors.Green, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                notice != null -> CompactRow {
                    // Delegated state properties cannot be smart-cast, hence the repeated !! after
                    // the null check above.
                    Text(notice!!.appLabel, color = Color(0xB3FFFFFF), fontSize = 12.sp)
                    Spacer(Modifier.width(36.dp))
                    Text(notice!!.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
                nowPlaying != null -> CompactRow {
                    // Album art is shown when present; otherwise a music-note glyph takes its
                    // place.
                    nowPlaying!!.art?.let {
                        Image(it.asImageBitmap(), null, Modifier.size(22.dp).clip(SquircleShape(6.dp)), contentScale = ContentScale.Crop)
                    } ?: Icon(IosSymbols.musicNote, null, Modifier.size(18.dp), tint = Color.White)
                    Spacer(Modifier.width(48.dp))
                    Waveform(playing = nowPlaying!!.playing)
                }
            }
        }
    }
}

@Composable
private fun CompactRow(content: @Composable () -> Unit) {
    // The 36dp height matches the height the active horizontal pill is given, so the row fills it
    // exactly.
    Row(Modifier.height(36.dp).padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        content()
    }
}

@Composable
private fun Waveform(playing: Boolean) {
    // Bar heights in dp while playing; when paused every bar drops to 4dp.
    val bars = listOf(6, 12, 8, 14, 7)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        bars.forEach { h ->
            Box(Modifier.width(3.dp).height(if (playing) h.dp else 4.dp).clip(CircleShape).background(IosColors.Orange))
        }
    }
}

@Composable
private fun ExpandedMedia(vm: LauncherViewModel, np: NowPlaying) {
    Column(Modifier.padding(18.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The placeholder keeps the same 56dp squircle, so the title column does not shift
            // when art is missing.
            np.art?.let { Image(it.asImageBitmap(), null, Modifier.size(56.dp).clip(SquircleShape(14.dp)), contentScale = ContentScale.Crop) }
                ?: Box(Modifier.size(56.dp).clip(SquircleShape(14.dp)).background(Color(0xFF2C2C2E)), contentAlignment = Alignment.Center) { Icon(IosSymbols.musicNote, null, tint = Color.White) }
            Spacer(Modifier.width(12.dp))
            // The weight lets this column take only the leftover width, so long titles are cut at
            // one line instead of pushing the waveform out.
            Column(Modifier.weight(1f)) {
                Text(np.title, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, maxLines = 1)
                Text(np.artist, color = Color(0x99FFFFFF), fontSize = 14.sp, maxLines = 1)
            }
            Waveform(playing = np.playing)
        }
        Spacer(Modifier.height(16.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // clickable comes before padding, so the whole 44dp square takes taps while the glyph
            // is drawn 8dp inside it; the play-pause icon has no padding and fills its 44dp.
            Icon(IosSymbols.skipPrevious, "Previous", Modifier.size(44.dp).clickable { vm.media.previous() }.padding(8.dp), tint = Color.White)
            Icon(
                if (np.playing) IosSymbols.pause else IosSymbols.playArrow,
                "Play or pause",
                Modifier.size(44.dp).clickable { vm.media.playPause() },
                tint = Color.White
            )
            Icon(IosSymbols.skipNext, "Next", Modifier.size(44.dp).clickable { vm.media.next() }.padding(8.dp), tint = Color.White)
        }
    }
}
