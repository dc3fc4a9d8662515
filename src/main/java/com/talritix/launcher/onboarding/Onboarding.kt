/*
 * Draws an eight-step onboarding flow as a glass card over the user's wallpaper, with page dots
 * and a Continue button below it. One local step counter picks the page body in a `when`, and the
 * same counter drives the dots, the button label and whether Skip is shown. Choices made on a page
 * go straight to the view model as they are tapped: preferences, wallpaper, the default-home
 * request and permission settings. Because of this, Continue and Skip only move the counter, and
 * nothing is committed when the flow ends. On the last step the button calls `onDone` instead of
 * advancing. The private helpers emit rows and text straight into the card's scrolling column.
 */
package com.talritix.launcher.onboarding

import android.content.res.Configuration
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talritix.launcher.R
import com.talritix.launcher.app.collectAsStateLifecycle
import com.talritix.launcher.core.model.IconStyle
import com.talritix.launcher.core.platform.WallpaperRepository
import com.talritix.launcher.design.components.CapsuleButton
import com.talritix.launcher.design.components.GlassSurface
import com.talritix.launcher.design.components.GlassTextButton
import com.talritix.launcher.design.components.GlassTone
import com.talritix.launcher.design.components.LocalGlassSource
import com.talritix.launcher.design.components.SegmentedControl
import com.talritix.launcher.design.components.glassSource
import com.talritix.launcher.design.theme.AppearanceMode
import com.talritix.launcher.design.theme.IosColors
import com.talritix.launcher.design.theme.LocalIFoldColors
import com.talritix.launcher.design.theme.Radii
import com.talritix.launcher.design.theme.SquircleShape
import com.talritix.launcher.design.theme.topInset
import com.talritix.launcher.home.LauncherViewModel
import com.talritix.launcher.settings.IosSwitch

@Composable
fun OnboardingScreen(vm: LauncherViewModel, onDone: () -> Unit) {
    // The current page index, from 0 to stepCount - 1. It is held with `remember` rather than
    // `rememberSaveable`, so it lasts across recompositions but is not kept in saved instance
    // state.
    var step by remember { mutableIntStateOf(0) }
    val state by vm.state.collectAsStateLifecycle()
    // `top` comes from the theme's `topInset()` and `bottom` from the navigation-bar inset. Both
    // are added to fixed margins below, so the card and buttons clear the system bars.
    val top = topInset(); val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // The callback ignores the result code. Whatever happens in the launched activity,
    // `refreshDefaultHome()` runs on return, so the Home page can re-read `isDefaultHome` and
    // relabel its button.
    val roleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { vm.refreshDefaultHome() }
    // This must equal the number of pages in the `when` below. Branches 0 through 6 plus `else`
    // make eight, with `else` reached only at step 7. The dots, the final button label and the
    // `onDone` check all use this value.
    val stepCount = 8
    val appName = stringResource(R.string.app_name)

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // There are two nullable stages: no wallpaper in state, or `forWindow` returning null for
        // this orientation/darkness pair. In either case no image is drawn and the Box shows only
        // what lies behind it.
        state.wallpaper?.forWindow(
            LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE,
            LocalIFoldColors.current.isDark
        )?.let {
            // The image has a null description, so accessibility treats it as decorative. It is
            // tagged with `glassSource` using the current `LocalGlassSource`.
            Image(it.sharp, null, Modifier.fillMaxSize().glassSource(LocalGlassSource.current), contentScale = ContentScale.Crop)
        }

        Column(Modifier.fillMaxSize().padding(top = top + 24.dp, bottom = bottom + 20.dp).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // `weight(1f)` gives the card all the height left after the dots and buttons. The
            // inner column scrolls, so a long page scrolls inside the card instead of pushing the
            // controls off screen. Width is capped at 520dp, matching the button box below.
            GlassSurface(Modifier.widthIn(max = 520.dp).fillMaxWidth().weight(1f), SquircleShape(Radii.sheet), Radii.sheet, GlassTone.Regular, 16.dp) {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp), horizontalAlignment = Alignment.Start) {
                    when (step) {
                        0 -> Page("Welcome to iFold", "One continuous Home. Open your foldable to make room for more.") {
                            Feature(Icons.Default.Smartphone, IosColors.Blue, "Fold-adaptive Home", "Your icons move from a phone grid to an unclamped tablet grid.")
                            Feature(Icons.Default.Layers, IosColors.Indigo, "Native desktop windows", "A built-in desktop mode keeps Android apps movable and resizable when you want more than one at a time.")
                            Feature(Icons.Default.AutoAwesome, IosColors.Purple, "iOS polish, Android truth", "Signature app icons are craft; real apps still launch as themselves.")
                        }
                        1 -> Page("Your Android stays yours", "iFold replaces your Home screen. Phone, Camera and your other apps still open as Android apps. Choose iFold as Home to return here with the Home gesture.") {
                            Feature(Icons.Default.Android, IosColors.Green, "Real apps", "Web shortcuts are optional—and clearly labelled—so they never pretend to be native.")
                            Feature(Icons.Default.PhoneIphone, IosColors.Pink, "One UI on Samsung", "Gestures, Quick Settings and folds keep their Android meaning.")
                        }
                        2 -> Page("Appearance", "Pick a theme and an icon style. You can change both later in iFold Settings.") {
                            Label("Theme")
                            // The labels are matched to enum values by position. The selected
                            // index is the current `appearance.ordinal`, and a tap at index i
                            // stores `AppearanceMode.entries[i]`. These three strings must
                            // therefore stay in the enum's declaration order.
                            Segmented(listOf("Automatic", "Light", "Dark"), state.prefs.appearance.ordinal) { vm.updatePrefs { p -> p.copy(appearance = AppearanceMode.entries[it]) } }
                            Spacer(Modifier.height(16.dp)); Label("Icons")
                            // Here the labels come from `IconStyle.entries` themselves, so index
                            // and enum value always line up.
                            Segmented(IconStyle.entries.map { it.title }, state.prefs.iconStyle.ordinal) { vm.updatePrefs { p -> p.copy(iconStyle = IconStyle.entries[it]) } }
                            Spacer(Modifier.height(16.dp))
                            // PermissionRow is used as a plain toggle here. The switch shows
                            // `prefs.iosIcons`, and any tap flips the value from the prefs handed
                            // to `updatePrefs`, not from the switch's new position.
                            PermissionRow("iPhone app icons", "Core icons work offline. Matching App Store artwork downloads from Apple; optional wallpapers download separately.", state.prefs.iosIcons) { vm.updatePrefs { p -> p.copy(iosIcons = !p.iosIcons) } }
                        }
                        3 -> Page("Wallpaper", "Liquid Glass bends whatever is behind it, so the wallpaper sets the whole mood. Choose one now or keep the default.") {
                            val context = LocalContext.current
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                // One fixed id is placed in front of the first four built-ins,
                                // giving at most five thumbnails. If `builtIns` has fewer than
                                // four entries, `take(4)` simply returns what exists.
                                val adaptive = "ios27_light" to "iOS 27 Adaptive"
                                (listOf(adaptive) + WallpaperRepository.builtIns.take(4).map { it.id to it.title }).forEach { (id, title) ->
                                    val preview = remember(id) { mutableStateOf<ImageBitmap?>(null) }
                                    // The effect is keyed on the id, so each preview loads once
                                    // per id, not on every recomposition. While `preview.value` is
                                    // null nothing is drawn for that id, and the SpaceBetween row
                                    // spreads whichever thumbnails have arrived.
                                    LaunchedEffect(id) { loadWallpaperPreview(vm, id, preview) }
                                    // The selected thumbnail is the one whose id equals
                                    // `prefs.wallpaperId`, and it gets a 2dp white border. Tapping
                                    // any thumbnail calls `setWallpaper(id)`.
                                    preview.value?.let { bitmap ->
                                        Image(
                                            bitmap,
                                            contentDescription = title,
                                            contentScale = ContentScale.Crop,
                                            modifier = Modifier
                                                .size(44.dp, 88.dp)
                                                .clip(SquircleShape(10.dp))
                                                .then(if (state.prefs.wallpaperId == id) Modifier.border(2.dp, Color.White, SquircleShape(10.dp)) else Modifier)
                                                .clickable { vm.setWallpaper(id) }
                                        )
                                    }
                                }
                            }
                        }
                        4 -> Page("Make $appName your Home app", "Choose $appName so the Home gesture brings you back here. Skip to preview it as a regular app; Home will return to your current launcher.") {
                            Spacer(Modifier.height(8.dp))
                            // Both the label and `fill` depend on `isDefaultHome`, so the button
                            // turns into an unfilled status line once this app is Home.
                            CapsuleButton(
                                if (vm.isDefaultHome) "$appName is your Home app" else "Choose $appName",
                                { vm.requestDefaultHomeIntent()?.let(roleLauncher::launch) ?: vm.openHomeSettings() },
                                fill = !vm.isDefaultHome
                            )
                        }
                        5 -> Page("Optional permissions", "Each one unlocks a feature and can be declined. You can turn any of them on later in Settings.") {
                            // Each switch shows the current grant state but does not change it.
                            // Tapping opens the matching system screen, and the user grants or
                            // declines there.
                            PermissionRow("Notification access", "Shows what's playing in Control Center and the Dynamic Island. Titles only; nothing is stored.", vm.media.hasNotificationAccess) { vm.media.openNotificationAccessSettings() }
                            PermissionRow("Modify system settings", "Drives the brightness slider and rotation lock.", vm.controls.canWriteSettings) { vm.controls.requestWriteSettings() }
                        }
                        6 -> Page("Going back to One UI", "Whenever you want Samsung's home screen again: Settings, Apps, Choose default apps, Home app, One UI Home. That's it. Uninstalling iFold does the same.") {
                            Feature(Icons.AutoMirrored.Filled.ArrowForward, Color(0xFF636366), "No lock-in", "iFold never edits system files and leaves no special home screen behind.")
                        }
                        else -> Page(if (vm.isDefaultHome) "You're home" else "Ready to preview", "Tap the Settings gear for your look and Home setup. Swipe down for Search, or from the top-right for Control Center.") {
                            Feature(Icons.Default.Info, IosColors.Orange, "A complete home screen", "Dock, Today, pages of apps, folders and shared gestures are all built in.")
                            Feature(Icons.Default.Devices, Color(0xFF64D2FF), "Real foldables", "The same code adapts between phone and tablet grids instead of fixed preview sizes.")
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Row(Modifier.padding(bottom = 14.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // There is one 6dp dot per step. The dot equal to `step` is solid white and the
                // rest are translucent white, so the dot count follows `stepCount`.
                repeat(stepCount) { i -> Box(Modifier.size(6.dp).clip(CircleShape).background(if (i == step) Color.White else Color(0x66FFFFFF))) }
            }
            Box(Modifier.widthIn(max = 520.dp).fillMaxWidth()) {
                CapsuleButton(if (step == stepCount - 1) "Start using iFold" else "Continue", {
                    // Only the last step calls `onDone()`. Every earlier step increments the
                    // counter, so this button never takes `step` past stepCount - 1.
                    if (step == stepCount - 1) onDone() else step++
                })
            }
            // The optional setup steps (appearance through permissions) can be skipped.
            if (step in 2..5) {
                // Skip advances exactly like Continue. It undoes nothing, because page choices
                // were already written when tapped. On steps 0, 1, 6 and 7 a fixed 50dp spacer
                // sits where Skip would be.
                Spacer(Modifier.height(6.dp))
                GlassTextButton("Skip", { step++ })
            } else Spacer(Modifier.height(50.dp))
        }
    }
}

/** One setup page. Pages share one vertical rhythm (title / body / content) by construction. */
@Composable private fun Page(title: String, body: String, content: @Composable () -> Unit) {
    // Page wraps its children in no layout of its own. The title, body, spacers and content are
    // laid out by the caller's scrolling Column and take its Start alignment.
    Text(title, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.4).sp, lineHeight = 36.sp)
    Spacer(Modifier.height(10.dp))
    Text(body, color = Color(0xD9FFFFFF), fontSize = 16.sp, lineHeight = 22.sp)
    // `content()` is called last, after the 22dp gap, so every page's own rows begin at the same
    // offset below its body text.
    Spacer(Modifier.height(22.dp)); content()
}

/**
 * A small translucent caption with 6dp below it, used above each segmented control on the
 * Appearance page.
 */
@Composable private fun Label(text: String) {
    Text(text, color = Color(0xB3FFFFFF), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 6.dp))
}

/**
 * This is `internal`, unlike the other helpers, so it can be used outside this file. It draws a
 * colored 40dp squircle badge holding a 22dp white icon with no description, followed by a title
 * and a body. Rows are top-aligned, so a multi-line body grows downward from the badge.
 */
@Composable internal fun Feature(icon: ImageVector, color: Color, title: String, body: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.size(40.dp).clip(SquircleShape(10.dp)).background(color), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(22.dp), tint = Color.White)
        }
        Spacer(Modifier.width(14.dp))
        Column(horizontalAlignment = Alignment.Start) {
            Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(body, color = Color(0xB3FFFFFF), fontSize = 14.sp, lineHeight = 19.sp)
        }
    }
}

/**
 * The switch is display-only. It shows `granted`, and its change callback discards the new value
 * and calls `onOpen()`. The caller decides what a tap means: toggling a preference or opening a
 * settings screen. The switch's semantics description is set to the title so the control is
 * announced by name.
 */
@Composable private fun PermissionRow(title: String, body: String, granted: Boolean, onOpen: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(body, color = Color(0xB3FFFFFF), fontSize = 14.sp, lineHeight = 19.sp)
        }
        Spacer(Modifier.width(12.dp)); IosSwitch(granted, Modifier.semantics { contentDescription = title }, { onOpen() })
    }
}

/**
 * Passes straight through to SegmentedControl, fixing the modifier to a plain `Modifier` and the
 * boolean argument to `true`. `selected` is an index into `options`.
 */
@Composable private fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    SegmentedControl(options, selected, Modifier, true, onSelect)
}
