package com.talritix.launcher.design.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow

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
