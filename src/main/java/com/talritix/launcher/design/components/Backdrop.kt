package com.talritix.launcher.design.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PixelMap
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.IntSize

/**
 * A sharp and blurred pair of the wallpaper, plus the window size it is shown in.
 * Null fields mean "no wallpaper yet".
 */
data class Backdrop(
    val sharp: ImageBitmap?,
    val blurred: ImageBitmap?,
    val window: IntSize,
    /** Mean luminance of the blurred frame, 0..1. */
    val luminance: Float = 0.4f,
) {
    /** Lazy decode of [blurred] for pixel sampling. */
    private val pixels: PixelMap? by lazy { blurred?.toPixelMap() }

    /** Uniform scale mapping [window]-sized rects onto the bitmap, centre-cropped ("fill"). */
    val scale: Float get() {
        val b = blurred ?: return 1f
        // An empty bitmap or an unmeasured window uses scale 1 instead of dividing by zero.
        if (b.width == 0 || b.height == 0 || window.width == 0) return 1f
        // Take the larger ratio so the bitmap covers the whole window. For example, a 1080x2400
        // window and a 270x300 bitmap give max(4, 8) = 8.
        return maxOf(window.width.toFloat() / b.width, window.height.toFloat() / b.height)
    }

    /** Offset that centre-crops the scaled bitmap inside the window. */
    val offset: Offset get() {
        val b = blurred ?: return Offset.Zero
        val s = scale
        // The offset is negative on the axis that overflows. In the example above, x = (1080 -
        // 2160) / 2 = -540 and y = 0.
        return Offset((window.width - b.width * s) / 2f, (window.height - b.height * s) / 2f)
    }

    /** Where [windowRect] lands in bitmap coordinates. */
    fun sourceRect(windowRect: Rect): Rect {
        val s = scale
        val o = offset
        // This inverts window = bitmap * scale + offset.
        return Rect((windowRect.left - o.x) / s, (windowRect.top - o.y) / s, (windowRect.right - o.x) / s, (windowRect.bottom - o.y) / s)
    }

    /**
     * Legibility: foreground content over this backdrop is white or near-black, per whichever
     * contrasts more against the region's mean luminance.
     */
    internal fun foreground(windowRect: Rect, tint: Color = Color.Transparent): Color {
        val map = pixels ?: return Color.White
        if (windowRect.isEmpty) return Color.White
        val rect = sourceRect(windowRect)
        var sum = 0f
        repeat(5) { y ->
            repeat(5) { x ->
                val ux = ((rect.left + (rect.right - rect.left) * (x + .5f) / 5f)).toInt().coerceIn(0, map.width - 1)
                val uy = ((rect.top + (rect.bottom - rect.top) * (y + .5f) / 5f)).toInt().coerceIn(0, map.height - 1)
                // Each pixel is judged as seen through [tint]. Transparent leaves it unchanged.
                sum += tint.compositeOver(map[ux, uy]).luminance()
            }
        }
        val l = sum / 25f
        // These are WCAG contrast ratios, with white at luminance 1. A tie picks white.
        val toWhite = 1.05f / (l + 0.05f)
        val toBlack = (l + 0.05f) / (Color(0xFF16171B).luminance() + 0.05f)
        return if (toBlack > toWhite) Color(0xFF16171B) else Color.White
    }
}

/** Default "no wallpaper" backdrop. */
val LocalBackdrop = staticCompositionLocalOf { Backdrop(null, null, IntSize.Zero) }

/** Publishes [backdrop] to descendants via [LocalBackdrop]. */
@Composable
fun ProvideBackdrop(
    backdrop: Backdrop,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalBackdrop provides backdrop, content = content)
}
