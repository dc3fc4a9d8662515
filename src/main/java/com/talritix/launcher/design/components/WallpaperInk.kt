package com.talritix.launcher.design.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.talritix.launcher.design.theme.IFoldFont
import com.talritix.launcher.design.theme.Type

/**
 * Foreground [color] for an element over the wallpaper, and the [modifier] that reports the
 * element's window rect back to [rememberWallpaperInk].
 */
class WallpaperInk(val color: Color, val modifier: Modifier) {
    /** Light ink gets a soft dark shadow to stay legible on busy wallpaper; dark ink gets none. */
    val shadow: Shadow?
        get() = if (color.luminance() > 0.5f) Shadow(Color(0x40000000), Offset(0f, 1f), 3f) else null
}

/** Base style for labels drawn straight on the wallpaper; callers copy in the ink's colour and shadow. */
val wallpaperLabelStyle = TextStyle(
    fontFamily = IFoldFont,
    fontSize = Type.iconLabel,
    fontWeight = FontWeight.Medium,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

/**
 * 「壁纸墨染」：元素按自身在窗口中的位置与尺寸，向 [LocalBackdrop] 取前景色。
 * 返回修饰符须挂到该元素实际尺寸的节点上。
 */
@Composable
fun rememberWallpaperInk(tint: Color = Color.Transparent): WallpaperInk {
    val backdrop = LocalBackdrop.current
    // Starts as Rect.Zero until the first layout pass, so the first frame's foreground is taken
    // for an empty rect.
    var rect by remember { mutableStateOf(Rect.Zero) }
    // Recomputed only when the backdrop, measured rect or tint changes.
    val foreground = remember(backdrop, rect, tint) { backdrop.foreground(rect, tint) }
    // The callback is remembered so the same instance is passed on every recomposition. Each
    // layout writes rect, which triggers a recomposition.
    val modifier = Modifier.onGloballyPositioned(remember {
        { c: LayoutCoordinates ->
            rect = Rect(c.positionInWindow(), Size(c.size.width.toFloat(), c.size.height.toFloat()))
        }
    })
    return WallpaperInk(foreground, modifier)
}
