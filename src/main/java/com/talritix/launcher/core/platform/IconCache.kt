package com.talritix.launcher.core.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.asImageBitmap

import com.talritix.launcher.core.model.AppInfo
import com.talritix.launcher.core.model.IconStyle
import com.talritix.launcher.design.theme.squirclePath

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads and caches per-app icons, rendering them to a uniform squircle at the
 * requested [IconStyle]. Icon work runs on IO and results are memoised in an
 * LRU keyed by app, style, tint and icon source, since a recoloured icon is a
 * different bitmap.
 */
@Singleton
class IconCache @Inject constructor(
    @ApplicationContext private val context: Context,
    private val apps: AppRepository,
    private val ios: IosIconSource,
    private val bundled: BundledIosIcons,
) {
    /**
     * The in-memory icon for [key], or null on a miss, without launching a coroutine.
     * Composables use this for a synchronous first paint so an icon that is already
     * rendered appears in the very first frame.
     */
    fun cached(key: String, style: IconStyle, tint: Int, iosIcons: Boolean): ImageBitmap? {
        // Live icons are never served from cache.
        if (iosIcons && BundledIosIcons.isLive(key.substringBefore('/'))) return null
        // This uses the same key format as icon(), so a synchronous read hits exactly what icon()
        // stored.
        return cache[cacheKey(key, style, tint, iosIcons)]
    }

    /**
     * LruCache counts entries here, so it holds up to 400 icons, each a 192×192 ARGB_8888 bitmap
     * of 147,456 bytes.
     */
    private val cache = object : LruCache<String, ImageBitmap>(400) {}
    private val density = DisplayMetrics.DENSITY_XXHIGH // density for icon lookups
    // Long-lived scope for watching icon source updates.
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default,
    )

    // Drop a package's cached icons whenever the iOS icon source reports an update for it.
    init {
        // This runs on Default for the life of the singleton. LruCache methods are synchronized,
        // so removal is safe to run alongside icon() on IO.
        scope.launch { ios.updates.collect { invalidate(it) } }
    }

    /**
     * The tint is written as a signed Int, so the default 0xFF5E5CE6 appears as -10593050.
     */
    private fun cacheKey(key: String, style: IconStyle, tint: Int, iosIcons: Boolean) =
        "$key|${style.name}|$tint|$iosIcons"

    /**
     * Renders the icon of [app] at [style], or null when the app has no icon to draw.
     */
    suspend fun icon(
        app: AppInfo,
        style: IconStyle = IconStyle.Default,
        tint: Int = 0xFF5E5CE6.toInt(),
        iosIcons: Boolean = true,
    ): ImageBitmap? = withContext(Dispatchers.IO) {
        val ck = cacheKey(app.key, style, tint, iosIcons)
        // A live icon is neither read from nor stored in the cache.
        val live = iosIcons && BundledIosIcons.isLive(app.packageName)
        // A hit returns straight out of withContext, with no rendering.
        if (!live) cache[ck]?.let { return@withContext it }

        // iOS artwork when we have it (bundled first, then the iOS icon source);
        // otherwise the app's own icon.
        val source = if (iosIcons) {
            bundled.bitmap(app.packageName) ?: ios.bitmap(app.packageName)
        } else null
        // Tinted and Clear use the bundled glass glyph when there is one.
        val bmp = if (source != null) {
            renderArtwork(
                source, style, tint, SIZE_PX,
                app.packageName == "com.android.settings",
                if (style == IconStyle.Clear || style == IconStyle.Tinted) {
                    // The glass glyph is only looked up for the two styles that draw a glyph.
                    // Otherwise the glyph is taken from the artwork.
                    bundled.glassGlyph(app.packageName)
                } else null,
            )
        } else {
            val info = apps.activityInfo(app) ?: return@withContext null
            // If getIcon throws, the call returns null. Nothing is cached, so the next call tries
            // again.
            val drawable = runCatching { info.getIcon(density) }.getOrNull() ?: return@withContext null
            render(drawable, style, tint)
        }
        val image = bmp.asImageBitmap()
        if (!live) cache.put(ck, image)
        image
    }

    fun invalidate(packageName: String) {
        // Keys begin with the app key, which starts with the package and a slash (cached() takes
        // the package with substringBefore('/')), so this drops every style, tint and source
        // variant for that package. Filtering a snapshot copy lets entries be removed without
        // iterating the live map.
        val matches = cache.snapshot().keys.filter { it.startsWith("$packageName/") }
        matches.forEach { cache.remove(it) }
    }
    fun invalidateAll() = cache.evictAll()

    /**
     * Recolours an iOS icon inside the squircle. Default draws the artwork as is;
     * Dark puts its foreground on a dark plate; Clear draws the white glyph alone;
     * Tinted draws the white glyph on a gradient plate in [tint].
     */
    fun renderArtwork(
        src: Bitmap,
        style: IconStyle,
        tint: Int,
        size: Int = SIZE_PX,
        settings: Boolean = false,
        glyph: Bitmap? = null,
    ): Bitmap {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // The corner radius is 22.5% of the side, 43.2 px at 192.
        val mask = squirclePath(size.toFloat(), size.toFloat(), size * 0.225f).asAndroidPath()
        canvas.save()
        canvas.clipPath(mask)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val dst = RectF(0f, 0f, size.toFloat(), size.toFloat())
        when (style) {
            IconStyle.Default -> canvas.drawBitmap(src, null, dst, paint)
            IconStyle.Dark -> {
                canvas.drawColor(0xFF1C1C1E.toInt())
                canvas.drawBitmap(foreground(src, monochrome = false, settings = settings), null, dst, paint)
            }
            IconStyle.Clear -> canvas.drawBitmap(glyph ?: foreground(src, monochrome = true, settings), null, dst, paint)
            IconStyle.Tinted -> {
                drawGradientPlate(canvas, size, tint)
                canvas.drawBitmap(glyph ?: foreground(src, monochrome = true, settings), null, dst, paint)
            }
        }
        // The rim is drawn last and still inside the clip, so it sits over the artwork.
        if (style == IconStyle.Dark || style == IconStyle.Tinted) drawGlassRim(canvas, mask, size)
        canvas.restore()
        return out
    }

    /**
     * The glyph half of an iOS icon, pulled straight off the artwork by cutting
     * out the plate. [monochrome] also flattens it to near-white.
     */
    private fun foreground(src: Bitmap, monochrome: Boolean, settings: Boolean = false): Bitmap {
        val size = SIZE_PX
        // This always works at SIZE_PX, whatever size renderArtwork received. drawBitmap then
        // scales the result to dst.
        val scaled = Bitmap.createScaledBitmap(src, size, size, true)
        val px = IntArray(size * size)
        scaled.getPixels(px, 0, size, 0, 0, size, size)
        // The plate is whatever the four edge midpoints agree it is.
        val edgeMidpoints = listOf(size / 2, (size / 2) * size, (size / 2) * size + size - 1, (size - 1) * size + size / 2)
        // The plate colour is the average of the four edge midpoints. At 192 px these are indices
        // 96 (top), 18432 (left), 18623 (right) and 36960 (bottom). Pixels off the squircle would
        // not show the plate, so corners are not used.
        val bg = edgeMidpoints.map { px[it] }
        val plateRed = bg.map { Color.red(it) }.average().toInt()
        val plateGreen = bg.map { Color.green(it) }.average().toInt()
        val plateBlue = bg.map { Color.blue(it) }.average().toInt()
        for (i in px.indices) {
            val p = px[i]
            val d = maxOf(
                abs(Color.red(p) - plateRed),
                maxOf(abs(Color.green(p) - plateGreen), abs(Color.blue(p) - plateBlue)),
            )
            // Settings cuts its plate out by brightness; every other icon by
            // difference from the plate colour.
            val coverage = when {
                // Settings is cut out by mean brightness: a mean of 165 or below becomes
                // transparent and 230 or above becomes opaque.
                settings -> (((Color.red(p) + Color.green(p) + Color.blue(p)) / 3 - 165f) / 65f)
                    .coerceIn(0f, 1f)
                else -> ((d - 12f) / 75f).coerceIn(0f, 1f)
            }
            // The cut-out fraction is multiplied by the source alpha, so pixels that were already
            // transparent stay transparent.
            val alpha = (coverage * Color.alpha(p)).toInt()
            // Very dark pixels are drawn near-white even when not monochrome.
            val deep = maxOf(Color.red(p), Color.green(p), Color.blue(p)) < 65
            px[i] = if (monochrome || deep) Color.argb(alpha, 0xF5, 0xF5, 0xF7)
                    else Color.argb(alpha, Color.red(p), Color.green(p), Color.blue(p))
        }
        return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
    }

    private fun drawGlassRim(canvas: Canvas, mask: Path, size: Int) {
        val rim = Paint(Paint.ANTI_ALIAS_FLAG)
        rim.style = Paint.Style.STROKE
        // The stroke is centred on the mask and the canvas is still clipped to it, so only the
        // inner half, about 2.7 px at 192, shows.
        rim.strokeWidth = size * 0.028f
        rim.shader = LinearGradient(
            0f, 0f, 0f, size.toFloat(),
            0x8AFFFFFF.toInt(), 0x12FFFFFF,
            Shader.TileMode.CLAMP,
        )
        canvas.drawPath(mask, rim)
        val shade = Paint()
        // The shade starts at 72% of the height, 138.24 px at 192. CLAMP keeps the area above it
        // transparent.
        shade.shader = LinearGradient(
            0f, 0.72f * size, 0f, size.toFloat(),
            0x00000000, 0x1C000000,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, size.toFloat(), size.toFloat(), shade)
    }

    fun render(drawable: Drawable, style: IconStyle, tint: Int, size: Int = SIZE_PX): Bitmap {
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val mask = squirclePath(size.toFloat(), size.toFloat(), size * 0.225f).asAndroidPath()
        canvas.save()
        canvas.clipPath(mask)

        if (drawable is AdaptiveIconDrawable) {
            // Adaptive icon: scale the layers up so the foreground fills the squircle.
            val zoom = 1.29f
            // With zoom 1.29 at 192 px the inset is (192 - 247.68) / 2 = -27.84. The layer then
            // spans -27.84 to 219.84, and the clip crops its outer margin.
            val inset = (size - size * zoom) / 2f
            val bg = drawable.background
            val fg = drawable.foreground
            when (style) {
                IconStyle.Default -> {
                    drawLayer(canvas, bg, inset, zoom, size)
                    drawLayer(canvas, fg, inset, zoom, size)
                }
                IconStyle.Dark -> {
                    canvas.drawColor(0xFF1C1C1E.toInt())
                    drawLayer(canvas, bg, inset, zoom, size, filter = scaleFilter(0.35f))
                    drawLayer(canvas, fg, inset, zoom, size)
                }
                IconStyle.Clear -> drawLayer(canvas, fg, inset, zoom, size, filter = whiteFilter())
                IconStyle.Tinted -> {
                    drawGradientPlate(canvas, size, tint)
                    drawLayer(canvas, fg, inset, zoom, size, filter = whiteFilter(), alpha = 235)
                }
            }
        } else {
            // Non-adaptive icon: draw it inset on a plate, recoloured per style.
            when (style) {
                IconStyle.Default, IconStyle.Dark -> {
                    if (style == IconStyle.Dark) canvas.drawColor(0xFF1C1C1E.toInt()) else canvas.drawColor(0xFFF2F2F7.toInt())
                    // At 192 px this is 26, so the icon fills 26 to 166. The Clear and Tinted
                    // insets come to 30.
                    val inset = (size * 0.14f).toInt()
                    drawable.setBounds(inset, inset, size - inset, size - inset)
                    drawable.draw(canvas)
                }
                IconStyle.Clear -> {
                    val inset = (size * 0.16f).toInt()
                    val bw = ColorMatrix().apply { setSaturation(0f) }
                    drawable.colorFilter = ColorMatrixColorFilter(bw)
                    drawable.setBounds(inset, inset, size - inset, size - inset)
                    drawable.draw(canvas)
                    // Clear the saturation filter so it does not stay on the drawable.
                    drawable.colorFilter = null
                }
                IconStyle.Tinted -> {
                    drawGradientPlate(canvas, size, tint)
                    val inset = (size * 0.16f).toInt()
                    drawable.colorFilter = whiteFilter()
                    drawable.setBounds(inset, inset, size - inset, size - inset)
                    drawable.draw(canvas)
                    drawable.colorFilter = null
                }
            }
        }
        // A specular rim for the glass plates, so they read as glass
        // rather than as flat tinted squares.
        if (style == IconStyle.Dark || style == IconStyle.Tinted) drawGlassRim(canvas, mask, size)
        canvas.restore()
        return out
    }

    private fun drawLayer(
        canvas: Canvas,
        layer: Drawable?,
        inset: Float,
        zoom: Float,
        size: Int,
        filter: ColorMatrixColorFilter? = null,
        alpha: Int = 255,
    ) {
        layer ?: return
        canvas.save()
        canvas.translate(inset, inset)
        canvas.scale(zoom, zoom)
        layer.setBounds(0, 0, size, size)
        layer.colorFilter = filter
        layer.alpha = alpha
        layer.draw(canvas)
        // Reset after drawing so the layer keeps no filter or reduced alpha into later draws.
        layer.colorFilter = null
        layer.alpha = 255
        canvas.restore()
    }

    /**
     * A vertical gradient plate in [base]'s hue, lightened at the top and
     * darkened at the bottom.
     */
    private fun drawGradientPlate(canvas: Canvas, size: Int, base: Int) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val lifted = blend(base, 0xFFFFFFFF.toInt(), 0.18f)
        val settled = blend(base, 0xFF000000.toInt(), 0.28f)
        paint.shader = LinearGradient(0f, 0f, 0f, size.toFloat(), lifted, settled, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, size.toFloat(), size.toFloat(), paint)
    }

    private fun blend(a: Int, b: Int, f: Float): Int {
        // This is a linear mix per channel. With the default tint, red 94 lifted 0.18 toward white
        // gives 94 + 161 × 0.18 = 122.98, truncated to 122.
        fun ch(x: Int, y: Int) = (x + (y - x) * f).toInt().coerceIn(0, 255)
        return Color.argb(0xFF, ch(Color.red(a), Color.red(b)), ch(Color.green(a), Color.green(b)), ch(Color.blue(a), Color.blue(b)))
    }

    /**
     * Each colour row is all zeros with a 255 offset, so RGB becomes white. The alpha row passes
     * through, so the shape's coverage is kept.
     */
    private fun whiteFilter(): ColorMatrixColorFilter = ColorMatrixColorFilter(
        ColorMatrix(floatArrayOf(0f, 0f, 0f, 0f, 255f, 0f, 0f, 0f, 0f, 255f, 0f, 0f, 0f, 0f, 255f, 0f, 0f, 0f, 1f, 0f)),
    )

    /**
     * This scales RGB by k and keeps alpha. With 0.35 the adaptive background is dimmed under the
     * dark plate.
     */
    private fun scaleFilter(k: Float): ColorMatrixColorFilter = ColorMatrixColorFilter(
        ColorMatrix(floatArrayOf(k, 0f, 0f, 0f, 0f, 0f, k, 0f, 0f, 0f, 0f, 0f, k, 0f, 0f, 0f, 0f, 0f, 1f, 0f)),
    )

    companion object {
        const val SIZE_PX = 192
    }
}
