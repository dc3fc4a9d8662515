package com.talritix.launcher.core.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.talritix.launcher.R
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The app's bundled iOS icons as Bitmaps.
 *
 * Icons are ordinary pngs shipped in `assets/apple-icons/` and read from the
 * APK; the bundle-id mapping lives in [IosIconMap].
 *
 * Live apps are drawn here: the Calendar card (date number + day name) and the
 * Clock card (vector face with hands showing the current time). Bitmaps decode
 * lazily and cache; a vector fallback covers apps without a bundled icon.
 */
@Singleton
class BundledIosIcons @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * One cache holds three kinds of entry: pngs keyed by bundle id, glyphs keyed by "glyph:" plus
     * resource id, and fallbacks keyed by package name. Live cards are never stored.
     */
    private val bitmaps = ConcurrentHashMap<String, Bitmap>()

    /** The bundled icon for [packageName], or a vector fallback. Null only for
     *  packages with no icon available (no cache writes → still retried). */
    fun bitmap(packageName: String): Bitmap? {
        // Live cards are redrawn on every call so the date and time shown are current. They skip
        // the cache entirely.
        if (isLive(packageName)) return live(packageName)
        val bundle = if (packageName == "com.android.settings") "settings"
        else IosIconMap.bundleIdFor(packageName) ?: return systemFallback(packageName)
        // Only successful decodes are cached, so a missing or unreadable png is retried on the
        // next call.
        bitmaps[bundle]?.let { return it }
        // A missing asset becomes null here and falls to systemFallback. That returns null for
        // mapped packages, so a mapped app without its png gets no icon.
        return runCatching {
            context.assets.open("apple-icons/$bundle.png").use { BitmapFactory.decodeStream(it) }
        }.getOrNull()?.also { bitmaps[bundle] = it }
            ?: systemFallback(packageName)
    }

    /** Transparent glyph-only overlay (192px, from a vector drawable) for the
     *  apps whose icon is drawn as a glyph on a glass plate. Null for every
     *  other app. */
    fun glassGlyph(packageName: String): Bitmap? {
        val resource = when (IosIconMap.bundleIdFor(packageName)) {
            "com.apple.Health" -> R.drawable.ios_glass_health
            "com.apple.Music" -> R.drawable.ios_glass_music
            "com.apple.mobilesafari" -> R.drawable.ios_glass_safari
            "com.apple.DocumentsApp" -> R.drawable.ios_glass_files
            "com.apple.mobilenotes" -> R.drawable.ios_glass_notes
            "com.apple.mobilephone" -> R.drawable.ios_glass_phone
            "com.apple.mobilemail" -> R.drawable.ios_glass_mail
            else -> return null
        }
        // The prefix keeps glyph keys apart from the bundle-id and package-name keys in the same
        // map.
        val key = "glyph:$resource"
        bitmaps[key]?.let { return it }
        val bitmap = Bitmap.createBitmap(IconCache.SIZE_PX, IconCache.SIZE_PX, Bitmap.Config.ARGB_8888)
        val drawable = requireNotNull(context.getDrawable(resource)).mutate()
        drawable.setBounds(0, 0, IconCache.SIZE_PX, IconCache.SIZE_PX)
        drawable.draw(Canvas(bitmap))
        // Two threads may render the same glyph at once. putIfAbsent keeps the first stored
        // bitmap, so every caller gets one shared instance.
        return bitmaps.putIfAbsent(key, bitmap) ?: bitmap
    }

    /** Vector fallback for packages that are neither searchable nor mapped to
     *  an iOS icon: a gradient tile with a shield (safety/emergency), a SIM
     *  card (stk/simtool) or a four-square grid glyph. */
    private fun systemFallback(packageName: String): Bitmap? {
        // Searchable or mapped packages get no placeholder tile, and nothing is cached for them.
        if (IosIconMap.searchable(packageName) || IosIconMap.bundleIdFor(packageName) != null) {
            return null
        }
        bitmaps[packageName]?.let { return it }
        val bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Drawing uses a 24-unit grid, and scale 8 maps it onto 192px, so unit 12 lands at pixel
        // 96.
        canvas.scale(8f, 8f)
        // Plain substring checks. If a name matches both sets, safety wins because it is tested
        // first in the when.
        val safety = "safety" in packageName || "emergency" in packageName
        val sim = "stk" in packageName || "simtool" in packageName
        val base = if (safety) intArrayOf(0xFFFF655E.toInt(), 0xFFE42D43.toInt())
        else intArrayOf(0xFF5BAAFF.toInt(), 0xFF2267D5.toInt())
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = LinearGradient(
            0f, 0f, 0f, 24f, base[0], base[1], Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, 24f, 24f, paint)
        paint.shader = null
        paint.color = Color.WHITE
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.4f
        paint.strokeJoin = Paint.Join.ROUND
        when {
            safety -> {
                val shield = Path().apply {
                    moveTo(12f, 4f)
                    lineTo(19f, 7f)
                    lineTo(18f, 14f)
                    quadTo(17f, 18f, 12f, 21f)
                    quadTo(7f, 18f, 6f, 14f)
                    lineTo(5f, 7f)
                    close()
                }
                canvas.drawPath(shield, paint)
                canvas.drawLine(9f, 12f, 15f, 12f, paint)
                canvas.drawLine(12f, 9f, 12f, 15f, paint)
            }
            sim -> {
                val doc = Path().apply {
                    moveTo(8f, 3f); lineTo(16f, 3f); lineTo(20f, 7f)
                    lineTo(20f, 21f); lineTo(4f, 21f); lineTo(4f, 3f); close()
                }
                canvas.drawPath(doc, paint)
                canvas.drawRoundRect(
                    RectF(8f, 10f, 16f, 17f), 1f, 1f, paint,
                )
                canvas.drawLine(12f, 10f, 12f, 17f, paint)
                canvas.drawLine(8f, 13.5f, 16f, 13.5f, paint)
            }
            else -> {
                paint.style = Paint.Style.FILL
                // Four 6-unit squares at 5 and 13 leave equal margins and a 2-unit gap: 5+6+2+6+5
                // = 24.
                for (x in listOf(5f, 13f)) for (y in listOf(5f, 13f)) {
                    canvas.drawRoundRect(
                        RectF(x, y, x + 6f, y + 6f), 1.5f, 1.5f, paint,
                    )
                }
            }
        }
        return bitmaps.putIfAbsent(packageName, bitmap) ?: bitmap
    }

    // ── Live iOS apps (Calendar shows today's date, Clock the current time) ──
    companion object {
        fun isLive(pkg: String) = isCalendar(pkg) ||
            IosIconMap.bundleIdFor(pkg) == "com.apple.mobiletimer"

        fun isCalendar(pkg: String) =
            IosIconMap.bundleIdFor(pkg) == "com.apple.mobilecal"
    }

    // Inter, used for the Calendar card's text and the Clock card's numbers.
    private val face by lazy {
        context.resources.getFont(R.font.inter)
    }

    /**
     * The result is a snapshot of the moment it is drawn and does not tick by itself.
     */
    private fun live(packageName: String): Bitmap {
        val b = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        c.scale(8f, 8f)
        val s = 24f
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = Color.WHITE
        c.drawRect(0f, 0f, s, s, p)
        // Uses the default time zone, and the day name below uses the default locale.
        val now = Calendar.getInstance()
        p.typeface = face
        p.textAlign = Paint.Align.CENTER
        if (isCalendar(packageName)) {
            p.color = 0xFFE6403D.toInt()
            p.textSize = 4.2f
            c.drawText(
                now.getDisplayName(
                    Calendar.DAY_OF_WEEK,
                    Calendar.SHORT,
                    Locale.getDefault(),
                ) ?: "", s / 2f, 6f, p,
            )
            p.color = 0xFF111113.toInt()
            p.textSize = 15f
            c.drawText(now.get(Calendar.DAY_OF_MONTH).toString(), s / 2f, 20f, p)
        } else {
            p.color = 0xFF18181A.toInt()
            p.strokeWidth = 0.25f
            for (i in 0 until 60) {
                c.save()
                // Ticks are 6° apart (60 × 6° = 360°). Every fifth tick runs to 2.7 instead of 2,
                // which makes the hour marks longer.
                c.rotate(i * 6f, s / 2f, s / 2f)
                c.drawLine(
                    s / 2f,
                    1.3f,
                    s / 2f,
                    if (i % 5 == 0) 2.7f else 2f,
                    p,
                )
                c.restore()
            }
            p.textSize = 3.1f
            c.drawText("12", s / 2f, 5.9f, p)
            c.drawText("3", 19.3f, 13.1f, p)
            c.drawText("6", s / 2f, 21f, p)
            c.drawText("9", 4.7f, 13.1f, p)
            // Fractional seconds and minutes make the hands sweep instead of jump. At 3:30:00, hr
            // = 3.5, so the hour hand sits at 105°.
            val sec = now.get(Calendar.SECOND) + now.get(Calendar.MILLISECOND) / 1000f
            val min = now.get(Calendar.MINUTE) + sec / 60f
            // HOUR runs 0–11, so 30° per hour gives one turn every twelve hours.
            val hr = now.get(Calendar.HOUR) + min / 60f
            fun hand(a: Float, len: Float, w: Float, color: Int, tail: Float = 0f) {
                c.save()
                c.rotate(a, s / 2f, s / 2f)
                p.color = color
                p.strokeWidth = w
                p.strokeCap = Paint.Cap.ROUND
                // Each hand is drawn pointing at 12 and then rotated. tail extends it past the
                // centre, which only the second hand uses.
                c.drawLine(s / 2f, s / 2f + tail, s / 2f, s / 2f - len, p)
                c.restore()
            }
            hand(hr * 30f, 5f, 0.8f, 0xFF121214.toInt())
            hand(min * 6f, 8f, 0.5f, 0xFF121214.toInt())
            hand(sec * 6f, 9f, 0.2f, 0xFFFF9400.toInt(), 2f)
            p.color = 0xFFFF9400.toInt()
            // Drawn last so the dot covers the point where the hands meet.
            c.drawCircle(s / 2f, s / 2f, 0.6f, p)
        }
        return b
    }
}
