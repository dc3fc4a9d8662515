/*
 * Composables for the home grid's app icons, folder previews, labels, remove badge and squircle
 * clip. AppTile gets its bitmap from rememberAppIcon, which reads the view model's icon cache and
 * keeps looping only for live iOS artwork. FolderTile places up to nine AppTiles in a 3×3 grid on
 * a glass plate. The view model holds the shared state: the icon cache, the iOS artwork version
 * and the iOS-icons toggle. The last two are collected here and used as keys, so changing either
 * reloads every visible icon.
 */
package com.talritix.launcher.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talritix.launcher.core.model.AppInfo
import com.talritix.launcher.core.model.HomeItem
import com.talritix.launcher.core.model.IconStyle
import com.talritix.launcher.core.platform.BundledIosIcons
import com.talritix.launcher.design.components.GlassSurface
import com.talritix.launcher.design.components.GlassTone
import com.talritix.launcher.design.components.WallpaperInk
import com.talritix.launcher.design.components.rememberWallpaperInk
import com.talritix.launcher.design.components.wallpaperLabelStyle
import com.talritix.launcher.design.theme.Radii
import com.talritix.launcher.design.theme.SquircleShape
import com.talritix.launcher.design.theme.IconShape

import kotlinx.coroutines.delay

/** Loads the icon for [app], periodically refreshing live (calendar/clock) iOS artwork; null when there is no app. */
@Composable
fun rememberAppIcon(vm: LauncherViewModel, app: AppInfo?, style: IconStyle, tint: Long): ImageBitmap? {
    // With no app, nothing is collected or loaded, and AppTile draws its placeholder.
    if (app == null) return null
    val artworkVersion by vm.iosIcons.version.collectAsState()
    val useIos by vm.useIosIcons.collectAsState()
    // Seeding with the cached icon lets a cached bitmap show on the first frame. A change to any
    // key (app key, style, tint, artwork version, toggle) restarts the loop.
    return produceState(vm.cachedIcon(app), app.key, style, tint, artworkVersion, useIos) {
        while (true) {
            // The cache is tried first, and vm.icon is called only on a miss.
            value = vm.cachedIcon(app) ?: vm.icon(app)
            // Only dynamic (calendar/clock) artwork needs redrawing; idle otherwise.
            if (!useIos || !BundledIosIcons.isLive(app.packageName)) return@produceState
            // Calendar artwork is re-read every 30 s and other live artwork every second.
            delay(if (BundledIosIcons.isCalendar(app.packageName)) 30_000L else 1_000L) // day-ticks / second-hand
        }
    }.value
}

@Composable
fun AppTile(vm: LauncherViewModel, app: AppInfo?, size: Dp, style: IconStyle, tint: Long, modifier: Modifier = Modifier) {
    val bmp = rememberAppIcon(vm, app, style, tint)
    // The outer Box keeps the tile at its full size whether or not a bitmap has loaded.
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        // Clear icons sit on a translucent glass plate so they stay legible on the wallpaper.
        if (style == IconStyle.Clear) GlassSurface(Modifier.size(size), IconShape, size * Radii.iconFraction, tone = GlassTone.Regular, elevation = 4.dp)
        // Until a bitmap exists, a faint translucent white shape fills the icon's outline.
        if (bmp != null) Image(bmp, app?.label, Modifier.size(size).clip(IconShape))
        else Box(Modifier.size(size).clip(IconShape).background(Color(0x33FFFFFF)))
    }
}

/**
 * The one-line label used under app/folder icons on the home grid.
 *
 * On glass it is drawn in plain white; otherwise its colour, shadow and modifier come from the wallpaper ink.
 */
@Composable
fun IconLabel(text: String, width: Dp, modifier: Modifier = Modifier, expanded: Boolean = false, onGlass: Boolean = false) {
    // On glass, the wallpaper is not sampled, and the ink has no extra modifier.
    val ink = if (onGlass) WallpaperInk(Color.White, Modifier) else rememberWallpaperInk()
    // The label is 12 dp wider than the icon, so a long name may overhang it slightly before being
    // ellipsized.
    Text(
        text, modifier.width(width + 12.dp).then(ink.modifier), textAlign = TextAlign.Center,
        // Single line, ellipsized.
        overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
        style = wallpaperLabelStyle.copy(color = ink.color, fontSize = if (expanded) 12.sp else 11.sp,
            fontWeight = FontWeight.Medium, letterSpacing = 0.sp, shadow = ink.shadow, lineHeight = 13.sp),
    )
}

@Composable
fun FolderTile(vm: LauncherViewModel, folder: HomeItem, size: Dp, style: IconStyle, tint: Long, modifier: Modifier = Modifier) {
    // Two pads and two gaps plus three minis add up to the full size. For example, at 60 dp: pad
    // 6, gap 2.7, mini = (60 − 12 − 5.4) / 3 ≈ 14.2 dp.
    val pad = size * 0.10f; val gap = size * 0.045f; val mini = (size - pad * 2 - gap * 2) / 3
    GlassSurface(modifier.size(size), IconShape, size * Radii.iconFraction, tone = GlassTone.Regular, elevation = 4.dp) {
        Column(Modifier.fillMaxSize().padding(pad), verticalArrangement = Arrangement.spacedBy(gap)) {
            // Children are taken row by row at index r*3+c, so only the first nine are drawn.
            // Empty slots get a Spacer so the grid keeps its shape.
            for (r in 0..2) Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                for (c in 0..2) {
                    val child = folder.children.getOrNull(r * 3 + c)
                    // Clear becomes Default inside a folder, so the mini icons don't each get a
                    // glass plate on top of the folder's own.
                    if (child != null) AppTile(vm, vm.app(child.appKey), mini, if (style == IconStyle.Clear) IconStyle.Default else style, tint)
                    else Spacer(Modifier.size(mini))
                }
            }
        }
    }
}

@Composable
fun RemoveBadge(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The badge is a 22 dp light grey circle with a 10×2 dp dark dash in the middle.
    Box(modifier.size(22.dp).clip(CircleShape).background(Color(0xFFE5E5EA)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center) { Box(Modifier.width(10.dp).height(2.dp).background(Color(0xFF3A3A3C), CircleShape)) }
}

/** Clips the content to a continuously-rounded squircle (superellipse) of the given corner radius. */
@Composable
fun SquircleBox(radius: Dp, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The clip is applied to the Box's modifier, and the content inside keeps its own size.
    Box(modifier.clip(SquircleShape(radius)).wrapContentSize()) { content() }
}
