/*
 * Softens a wallpaper by shrinking it, running three horizontal-then-vertical box-blur passes over
 * its packed ARGB pixels, and redrawing the result through a saturation ColorMatrix. It also
 * estimates a bitmap's mean brightness. blur returns a bitmap at the reduced size, not the source
 * size, and frees its two intermediate bitmaps.
 */
package com.talritix.launcher.design.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import com.talritix.launcher.design.theme.Glass

/**
 * Cheap software gaussian-ish blur for a downsampled wallpaper bitmap.
 */
object WallpaperBlur {

    /**
     * [radius] is the box-blur radius in downscaled pixels; three box-blur
     * passes approximate a gaussian. The result is then re-saturated by
     * [saturation].
     */
    fun blur(
        src: Bitmap,
        downscale: Int = 8,
        radius: Int = 6,
        saturation: Float = Glass.saturation,
    ): Bitmap {
        // Integer division drops to 0 for sources smaller than downscale, so each side is held at
        // 1 or more. For example, 1080x2400 with downscale 8 gives 135x300.
        val w = (src.width / downscale).coerceAtLeast(1)
        val h = (src.height / downscale).coerceAtLeast(1)
        val small = Bitmap.createScaledBitmap(src, w, h, true)

        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)

        val tmp = IntArray(w * h)
        // Each pass blurs pixels into tmp by rows and then tmp back into pixels by columns, so
        // after all three passes the result is in pixels.
        repeat(3) {
            boxBlurH(pixels, tmp, w, h, radius)
            boxBlurV(tmp, pixels, w, h, radius)
        }

        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(pixels, 0, w, 0, 0, w, h)

        // Apply saturation bump via Canvas + ColorMatrix.
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val satPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
            val cm = ColorMatrix()
            cm.setSaturation(saturation)
            colorFilter = ColorMatrixColorFilter(cm)
        }
        canvas.drawBitmap(out, 0f, 0f, satPaint)

        small.recycle()
        out.recycle()
        return result
    }

    private fun boxBlurH(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int) {
        val div = r * 2 + 1
        for (y in 0 until h) {
            val row = y * w
            var ta = 0; var tr = 0; var tg = 0; var tb = 0
            for (i in -r..r) {
                // The first window sums indices -r..r clamped to the row, so edge pixels count
                // more than once. With r 6 at x 0, pixel 0 is added 7 times and div is 13.
                val p = src[(i.coerceIn(0, w - 1)) + row]
                ta += (p ushr 24); tr += (p shr 16) and 0xff; tg += (p shr 8) and 0xff; tb += p and 0xff
            }
            for (x in 0 until w) {
                // Each channel average is truncated by integer division. The window then slides by
                // adding pixel x+r+1 and dropping pixel x-r, both clamped, so a row costs O(w) at
                // any radius. Alpha is read with ushr so its sum stays positive.
                dst[x + row] = ((ta / div) shl 24) or ((tr / div) shl 16) or ((tg / div) shl 8) or (tb / div)
                val incl = src[(x + r + 1).coerceIn(0, w - 1) + row]
                val excl = src[(x - r).coerceIn(0, w - 1) + row]
                ta += (incl ushr 24) - (excl ushr 24)
                tr += ((incl shr 16) and 0xff) - ((excl shr 16) and 0xff)
                tg += ((incl shr 8) and 0xff) - ((excl shr 8) and 0xff)
                tb += (incl and 0xff) - (excl and 0xff)
            }
        }
    }

    private fun boxBlurV(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int) {
        val div = r * 2 + 1
        for (x in 0 until w) {
            var ta = 0; var tr = 0; var tg = 0; var tb = 0
            for (i in -r..r) {
                // This uses the same sliding window as boxBlurH, stepping by w down one column.
                val p = src[(i.coerceIn(0, h - 1)) * w + x]
                ta += (p ushr 24); tr += (p shr 16) and 0xff; tg += (p shr 8) and 0xff; tb += p and 0xff
            }
            for (y in 0 until h) {
                dst[x + y * w] = ((ta / div) shl 24) or ((tr / div) shl 16) or ((tg / div) shl 8) or (tb / div)
                val incl = src[x + (y + r + 1).coerceIn(0, h - 1) * w]
                val excl = src[x + (y - r).coerceIn(0, h - 1) * w]
                ta += (incl ushr 24) - (excl ushr 24)
                tr += ((incl shr 16) and 0xff) - ((excl shr 16) and 0xff)
                tg += ((incl shr 8) and 0xff) - ((excl shr 8) and 0xff)
                tb += (incl and 0xff) - (excl and 0xff)
            }
        }
    }

    /** Sampled average luminance of the bitmap, 0f..1f. */
    fun luminance(bmp: Bitmap): Float {
        // Sampling every step pixels gives about 24 samples along the shorter side. For example,
        // 1080x2400 gives step 45, which yields 24 columns by 54 rows, or 1296 samples.
        val step = (minOf(bmp.width, bmp.height) / 24).coerceAtLeast(1)
        var total = 0.0
        var n = 0
        for (y in 0 until bmp.height step step) {
            for (x in 0 until bmp.width step step) {
                val p = bmp.getPixel(x, y)
                val r = (p shr 16) and 0xff
                val g = (p shr 8) and 0xff
                val b = p and 0xff
                // Alpha is ignored; the weighted channel sum is scaled to 0..1 for each sample
                // before averaging.
                total += (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255.0
                n++
            }
        }
        return if (n == 0) 0.4f else (total / n).toFloat()
    }
}
