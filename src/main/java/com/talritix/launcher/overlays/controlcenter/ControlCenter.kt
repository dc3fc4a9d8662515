/*
 * Draws the launcher's Control Center as a scrollable column of glass tiles over a dimmed
 * full-screen backdrop. A tap on the backdrop closes the overlays through the view model, while
 * taps inside the column are swallowed. Torch, battery and now-playing state are collected as
 * Compose state. Other values are read straight from the view model's controls object on each
 * composition, so toggles that change them bump a local counter to force a re-read.
 * spec.isExpanded picks the tile size and decides whether the extra tiles sit beside the main rows
 * or in two rows underneath. The private helpers below draw every tile on a GlassSurface cut to
 * the control-tile squircle.
 */
package com.talritix.launcher.overlays.controlcenter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talritix.launcher.core.model.LayoutSpec
import com.talritix.launcher.core.platform.BatteryState
import com.talritix.launcher.design.theme.topInset
import com.talritix.launcher.design.theme.IosColors
import com.talritix.launcher.design.theme.IosSymbols
import com.talritix.launcher.design.theme.SquircleShape
import com.talritix.launcher.home.LauncherViewModel
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import com.talritix.launcher.design.components.GlassSurface
import com.talritix.launcher.design.components.GlassTone
import com.talritix.launcher.design.theme.Radii
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/**
 * Control Center overlay:
 *  • top row: connectivity tile (airplane, cellular, Wi-Fi, Bluetooth; each opens its system panel)
 *    and a media card for the current session with previous / play-pause / next.
 *  • below: a 2x2 grid of small tiles next to vertical Brightness and Volume sliders.
 *  • the expanded layout puts the extra tiles (silent, NFC, settings, battery, flashlight, timer,
 *    calculator, camera) beside the rows; the compact layout stacks them in two rows underneath.
 */
@Composable
fun ControlCenterOverlay(vm: LauncherViewModel, spec: LayoutSpec) {
    // Values from c such as airplaneMode, wifiEnabled, ringerSilent, rotationLocked and brightness
    // are read directly rather than collected as flows, which is why some toggles below bump tick
    // afterwards.
    val c = vm.controls
    val top = topInset()
    val torchOn by vm.torchOn.collectAsState()
    // remember keeps one flow instance across recompositions so collection is not restarted each
    // time; until the first emission the tile shows 100 %, not charging.
    val battery by remember { c.battery() }.collectAsState(BatteryState(100, false, false))
    // A null value here selects the "Not Playing" empty state in the media card.
    val nowPlaying by vm.media.nowPlaying.collectAsState()
    // Bumped after toggling silent/rotation so the tiles re-read the controls' state.
    var tick by remember { mutableStateOf(0) }
    val expanded = spec.isExpanded
    // The large tiles and both sliders are tile * 2 + gap tall so they line up with two stacked
    // small tiles plus the gap between them, e.g. 84 * 2 + 12 = 180 dp expanded, 72 * 2 + 12 = 156
    // dp compact.
    val tile = if (spec.isExpanded) 84.dp else 72.dp
    val gap = 12.dp

    // Scrim of black at alpha 0x33 (51/255, about 20 %); any tap that reaches it, i.e. outside the
    // column, closes the overlays.
    Box(
        Modifier.fillMaxSize().background(Color(0x33000000)).pointerInput(Unit) { detectTapGestures { vm.closeOverlays() } },
        contentAlignment = Alignment.TopStart,
    ) {
        // Content starts 14 dp below the top inset and scrolls vertically when the stacked rows
        // are taller than the screen.
        Column(
            Modifier.align(Alignment.TopCenter).padding(top = top + 14.dp)
                .verticalScroll(rememberScrollState())
                .pointerInput(Unit) { detectTapGestures { } },   // swallow taps so they don't close
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // ======= Top row: connectivity stack  +  media card =======
            Row(Modifier, horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {

                // left: airplane + cellular over Wi-Fi + Bluetooth, one Tile; each opens its system panel.
                Tile(tile * 2 + gap, tile * 2 + gap) {
                    Column(Modifier.fillMaxSize().padding(14.dp),
                        verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start) {
                        // Circular switches: airplane=orange, mobile data=green, Wi-Fi/BT=blue.
                        // They show the current state and open the matching system panel.
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top) {
                            // The circle shows c.airplaneMode, but a click only opens the airplane
                            // settings; the state is not changed from here.
                            RoundToggle(IosSymbols.airplanemodeActive, c.airplaneMode, IosColors.Orange) { c.openAirplaneSettings() }
                            // Cellular reads as on only when mobile data is enabled and airplane
                            // mode is off, e.g. data on with airplane mode on draws the grey off
                            // circle.
                            RoundToggle(IosSymbols.signalCellularAlt, c.mobileDataEnabled && !c.airplaneMode, IosColors.Green) { c.openInternetPanel() }
                        }
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top) {
                            // Wi-Fi and Bluetooth share the blue on colour; each click opens a
                            // system panel instead of toggling the radio.
                            RoundToggle(IosSymbols.wifi, c.wifiEnabled, IosColors.Blue) { c.openWifiPanel() }
                            RoundToggle(IosSymbols.bluetooth, c.bluetoothEnabled, IosColors.Blue) { c.openBluetoothSettings() }
                        }
                    }
                }
                // right: media card for the current session (title, artist, art and transport
                // controls); shows an empty state when nothing is playing.
                Tile(tile * 2 + gap, tile * 2 + gap) {
                    // Copied into a local val because nowPlaying is a delegated state property,
                    // which Kotlin cannot smart-cast after a null check.
                    val np = nowPlaying
                    if (np != null) {
                        Column(Modifier.fillMaxSize().padding(14.dp),
                            verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                // Taken once into a local so the null check and the asImageBitmap
                                // call use the same value; art is centre-cropped into a 48 dp
                                // squircle.
                                val art = np.art
                                if (art != null) {
                                    Image(bitmap = art.asImageBitmap(),
                                        contentDescription = null, contentScale = ContentScale.Crop,
                                        modifier = Modifier.size(48.dp).clip(SquircleShape(10.dp)))
                                } else {
                                    // Placeholder with the same 48 dp squircle footprint, so the
                                    // title column starts at the same x with or without art.
                                    Box(Modifier.size(48.dp).clip(SquircleShape(10.dp)).background(Color(0x33FFFFFF)),
                                        contentAlignment = Alignment.Center) { Icon(IosSymbols.musicNote, null, tint = Color.White) }
                                }
                                Spacer(Modifier.width(10.dp))
                                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                    // Title and artist are capped at one line each so long
                                    // metadata cannot push the transport row out of the fixed-size
                                    // tile.
                                    Text(np.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                                    Text(np.artist, color = Color(0xB3FFFFFF), fontSize = 12.sp, maxLines = 1)
                                }
                            }
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly,
                                verticalAlignment = Alignment.CenterVertically) {
                                // clickable comes before padding, so the whole 44 dp box is the
                                // touch target while the icon draws in the inner 28 dp.
                                Icon(IosSymbols.skipPrevious, "Previous", modifier = Modifier.size(44.dp).clickable { vm.media.previous() }.padding(8.dp), tint = Color.White)
                                // The glyph follows np.playing: pause while playing, play
                                // otherwise; this button is 40 dp with no inner padding.
                                Icon(if (np.playing) IosSymbols.pause else IosSymbols.playArrow, "Play or pause", modifier = Modifier.size(40.dp).clickable { vm.media.playPause() }, tint = Color.White)
                                Icon(IosSymbols.skipNext, "Next", modifier = Modifier.size(44.dp).clickable { vm.media.next() }.padding(8.dp), tint = Color.White)
                            }
                        }
                    } else {
                        // Nothing playing: "Not Playing" empty state.
                        Column(Modifier.fillMaxSize().padding(14.dp),
                            verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(IosSymbols.musicNote, null, modifier = Modifier.size(28.dp), tint = Color(0xB3FFFFFF))
                            Spacer(Modifier.height(6.dp))
                            Text("Not Playing", color = Color(0xB3FFFFFF), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            // Link to the notification access settings while access is missing.
                            if (!vm.media.hasNotificationAccess) {
                                Spacer(Modifier.height(6.dp))
                                // Opens the system screen where notification access can be
                                // granted; the link disappears once hasNotificationAccess turns
                                // true on a later composition.
                                Text("Allow notification access", modifier = Modifier.clickable { vm.media.openNotificationAccessSettings() },
                                    color = IosColors.Blue, fontSize = 12.sp)
                            }
                        }
                    }
                }
                // top extras (expanded): Silent + NFC, Settings + Battery
                if (expanded) {
                    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                            // toggleSilent changes the ringer, then tick++ forces a recomposition
                            // so c.ringerSilent is read again and the tile colour follows.
                            SmallTile(tile, IosSymbols.notificationsOff, "Silent", c.ringerSilent, IosColors.Purple) {
                                c.toggleSilent(); tick++
                            }
                            // NFC is always drawn off; the tile only opens the NFC panel.
                            SmallTile(tile, IosSymbols.nfc, "NFC", false, IosColors.Blue) {
                                c.openNfcPanel()
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                            SmallTile(tile, IosSymbols.settings, "Settings", false, IosColors.Gray) { vm.openSettings() }
                            // In the expanded layout Battery sits up here, which frees its slot in
                            // the matrix below for Silent.
                            BatteryTile(tile, battery) { c.openBatterySettings() }
                        }
                    }
                }
            }

            Spacer(Modifier.height(gap))

            // ======= LEFT MATRIX (2 cols x 2 rows)  +  vertical BRIGHTNESS & VOLUME sliders =======
            Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                // 2 cols x 2 rows
                Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                        SmallTile(tile, IosSymbols.screenLockRotation, "Rotation", c.rotationLocked, IosColors.Red) {
                            // When setRotationLocked reports false, write-settings access is
                            // requested. tick++ is a separate statement after the if, so it runs
                            // either way and the tile re-reads c.rotationLocked whatever the
                            // outcome.
                            if (!c.setRotationLocked(!c.rotationLocked)) c.requestWriteSettings(); tick++
                        }
                        // Focus is always drawn off and only opens the Do Not Disturb settings.
                        SmallTile(tile, IosSymbols.doNotDisturbOn, "Focus", false, IosColors.Indigo) {
                            c.openDndSettings()
                        }
                    }
                    // In the expanded layout this row repeats Silent and Settings that also appear
                    // in the top extras; both Silent tiles read c.ringerSilent, so they always
                    // show the same state.
                    Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                        // Battery (Silent when expanded) + Settings
                        if (!expanded) BatteryTile(tile, battery) { c.openBatterySettings() }
                        else SmallTile(tile, IosSymbols.notificationsOff, "Silent", c.ringerSilent, IosColors.Purple) { c.toggleSilent(); tick++ }
                        SmallTile(tile, IosSymbols.settings, "Settings", false, IosColors.Gray) { vm.openSettings() }
                    }
                }
                // vertical Brightness; asks for write-settings access when the drag ends if it's missing
                VerticalSlider(tile, tile * 2 + gap, IosSymbols.lightMode, c.brightness,
                    onChange = { c.setBrightness(it) },
                    onRelease = { if (!c.canWriteSettings) c.requestWriteSettings() })
                // vertical Volume (media stream)
                VerticalSlider(tile, tile * 2 + gap, IosSymbols.volumeUp, c.mediaVolume,
                    onChange = { c.setMediaVolume(it) }, onRelease = { })
                // right extras (expanded): flashlight|timer, calculator|camera
                if (expanded) {
                    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                            // toggleTorch's return value is written into vm.torchOn, which this
                            // tile collects for its on state; when c.hasTorch is false the tile is
                            // disabled and dimmed.
                            SmallTile(tile, IosSymbols.flashlightOn, "Flashlight", torchOn, IosColors.Orange, c.hasTorch) {
                                vm.torchOn.value = c.toggleTorch()
                            }
                            SmallTile(tile, IosSymbols.timer, "Timer", false, IosColors.Orange) {
                                // The clock is launched first and the overlays are then closed, so
                                // Control Center does not stay open over the launched app.
                                c.openClock(); vm.closeOverlays()
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                            SmallTile(tile, IosSymbols.calculate, "Calculator", false, IosColors.Gray) {
                                c.openCalculator(); vm.closeOverlays()
                            }
                            SmallTile(tile, IosSymbols.cameraAlt, "Camera", false, IosColors.Gray) {
                                c.openCamera(); vm.closeOverlays()
                            }
                        }
                    }
                }
            }

            // compact layout only: the extra tiles in two rows below
            if (!expanded) {
                Spacer(Modifier.height(gap))
                // Four tiles with three gaps; this width is what the row below reproduces.
                Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                    SmallTile(tile, IosSymbols.flashlightOn, "Flashlight", torchOn, IosColors.Orange, c.hasTorch) {
                        vm.torchOn.value = c.toggleTorch()
                    }
                    SmallTile(tile, IosSymbols.timer, "Timer", false, IosColors.Orange) {
                        c.openClock(); vm.closeOverlays()
                    }
                    SmallTile(tile, IosSymbols.calculate, "Calculator", false, IosColors.Gray) {
                        c.openCalculator(); vm.closeOverlays()
                    }
                    SmallTile(tile, IosSymbols.cameraAlt, "Camera", false, IosColors.Gray) {
                        c.openCamera(); vm.closeOverlays()
                    }
                }
                Spacer(Modifier.height(gap))
                Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                    SmallTile(tile, IosSymbols.notificationsOff, "Silent", c.ringerSilent, IosColors.Purple) {
                        c.toggleSilent(); tick++
                    }
                    SmallTile(tile, IosSymbols.nfc, "NFC", false, IosColors.Blue) {
                        c.openNfcPanel()
                    }
                    // Because spacedBy also inserts gaps around these spacers, the row spans four
                    // tile widths plus three gaps, matching the four-tile row above.
                    Spacer(Modifier.width(tile)); Spacer(Modifier.width(tile)) // keep grid width
                }
            }
            // Trailing space so the last row is not flush with the end of the scrolled content.
            Spacer(Modifier.height(40.dp))
            // Read the counter so a bump recomposes the tiles.
            tick
        }
    }
}

/**
 * Fixed w by h glass surface in the Clear tone with the control-tile squircle; content runs in the
 * surface's BoxScope so callers can align or fill children.
 */
@Composable
private fun Tile(
    w: Dp,
    h: Dp,
    content: @Composable BoxScope.() -> Unit,
) {
    GlassSurface(
        Modifier.size(w, h),
        SquircleShape(Radii.controlTile),
        Radii.controlTile,
        GlassTone.Clear,
        6.dp,
        content = content,
    )
}

@Composable
private fun RoundToggle(icon: ImageVector, on: Boolean, onColor: Color, onClick: () -> Unit) {
    // 52 dp circle filled with onColor when on and white at alpha 0x40 (about 25 %) when off; the
    // whole circle is the click target.
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(CircleShape)
            // Translucent white when off
            .background(if (on) onColor else Color(0x40FFFFFF))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = Color.White)
    }
}

/**
 * Square glass tile with an icon over a label. When on, the surface gets onColor as a tint; when
 * enabled is false, taps are ignored and the content is dimmed.
 */
@Composable
private fun SmallTile(
    size: Dp,
    icon: ImageVector,
    label: String,
    on: Boolean,
    onColor: Color,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The on colour is passed at 92 % alpha as the extra GlassSurface argument, and null when off;
    // clickable(enabled = false) drops taps without removing the tile.
    GlassSurface(
        Modifier.size(size).clickable(enabled = enabled, onClick = onClick),
        SquircleShape(Radii.controlTile),
        Radii.controlTile,
        GlassTone.Clear,
        6.dp,
        if (on) onColor.copy(alpha = 0.92f) else null,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // One tint for both icon and label: white when enabled, 40 % white when disabled.
            val tint = if (enabled) Color.White else Color.White.copy(alpha = 0.4f)
            Icon(icon, contentDescription = null, modifier = Modifier.size(26.dp), tint = tint)
            Text(label, color = tint)
        }
    }
}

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
        // The label is used only as the icon's content description; nothing draws it as text. The
        // disabled tint is white at alpha 0x66 (about 40 %).
        Icon(
            icon,
            contentDescription = label,
            tint = if (enabled) Color.White else Color(0x66FFFFFF),
            modifier = Modifier.size(28.dp),
        )
    }
}

/**
 * Not toggleable: the icon and its green tint switch on b.charging, the text shows b.percent, and
 * a click runs onClick.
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
            Icon(
                icon,
                contentDescription = null,
                tint = if (b.charging) IosColors.Green else Color.White,
                modifier = Modifier.size(24.dp),
            )
            // The percentage is printed as given, e.g. 87 becomes "87%".
            Text(
                "${b.percent}%",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Vertical fill slider on a 0..1 scale, where 0 is empty and 1 is full. Drags and taps set the
 * value from the touch height, call onChange on every update and call onRelease when the gesture
 * finishes.
 */
@Composable
private fun VerticalSlider(
    w: Dp, h: Dp, icon: ImageVector,
    initial: Float,
    onChange: (Float) -> Unit,
    onRelease: () -> Unit,
) {
    // remember has no key, so initial is read only on first composition. Later changes to the
    // caller's value, e.g. brightness changed elsewhere, do not move the slider while it stays
    // composed.
    var value by remember { mutableFloatStateOf(initial) }
    val dragModifier = Modifier
        .size(w, h)
        .pointerInput(Unit) {
            // Each drag move maps the finger's y to a value, 1 at the top and 0 at the bottom.
            // E.g. with a 180 px height, y = 45 gives 1 - 0.25 = 0.75; positions above or below
            // the slider clamp to 1 or 0. Only onDragEnd calls onRelease; a cancelled drag does
            // not.
            detectDragGestures(
                onDragEnd = { onRelease() },
                onDrag = { change, _ ->
                    value = (1f - change.position.y / size.height).coerceIn(0f, 1f)
                    onChange(value)
                },
            )
        }
        .pointerInput(Unit) {
            // A tap sets the value at the tapped height and reports both the change and the
            // release at once, so the brightness permission check also runs after a single tap.
            detectTapGestures { offset ->
                value = (1f - offset.y / size.height).coerceIn(0f, 1f)
                onChange(value)
                onRelease()
            }
        }
    GlassSurface(
        dragModifier,
        SquircleShape(Radii.controlTile),
        Radii.controlTile,
        GlassTone.Clear,
        6.dp,
    ) {
        // Fill from bottom.
        Canvas(Modifier.fillMaxSize()) {
            // The rectangle is anchored to the bottom: its top is at height * (1 - value). E.g.
            // value 0.25 on 180 px starts at y = 135 and is 45 px tall.
            val fillHeight = size.height * value
            drawRect(
                color = Color(0xE6FFFFFF),
                topLeft = Offset(0f, size.height * (1f - value)),
                size = Size(size.width, fillHeight),
            )
        }
        // The icon turns dark once value is above 0.15 and stays white at or below it, e.g. 0.10
        // white and 0.20 dark.
        Icon(
            icon,
            contentDescription = null,
            tint = if (value > 0.15f) Color(0xFF1C1C1E) else Color.White,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 16.dp)
                .size(26.dp),
        )
    }
}
