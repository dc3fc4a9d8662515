/*
 * Keeps one current wallpaper set in a StateFlow and rebuilds it when a different wallpaper is
 * selected or an image is imported. Sources are bundled asset PNGs, files downloaded over HTTPS
 * into app storage, four-color radial meshes drawn on a Canvas, and a user image re-encoded as
 * JPEG. Every path ends in publish, which adds a blurred copy, a luminance value and, for the
 * bundled ids, landscape and dark variants, then makes one assignment to the flow. A Mutex
 * serializes load and importCustom so their rebuilds cannot interleave, while preview and
 * applyToSystem run outside it.
 */
package com.talritix.launcher.core.platform

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.net.Uri

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.talritix.launcher.design.components.WallpaperBlur

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton
import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The wallpaper under every screen: bundled iOS 27 wallpapers, downloadable
 * ones, built-in meshes, or a user photo. Each is published together with a
 * blurred copy and its luminance.
 *
 * [load] falls back to the first built-in mesh when it fails and nothing is
 * showing yet.
 */
@Singleton
class WallpaperRepository @Inject constructor(@ApplicationContext private val context: Context) {
    /**
     * Stays null until the first publish; load's fallback applies only while it is null, and
     * applyToSystem returns false while it is.
     */
    private val _current = MutableStateFlow<WallpaperSet?>(null)
    val current: StateFlow<WallpaperSet?> = _current.asStateFlow()
    /**
     * Held for the whole of load and importCustom, so two selections run one after the other and
     * the later caller's publish lands last.
     */
    private val selection = Mutex()

    /** Whether a user-imported wallpaper exists. */
    val hasCustom: Boolean get() = customFile.exists()

    /** Applies [id]; skips the rebuild when that wallpaper is already current. */
    suspend fun load(id: String): Boolean = withContext(Dispatchers.IO) {
        selection.withLock {
            // Compared under the lock, so a second call for the same id queued behind the first
            // sees the freshly published set and returns true without rebuilding.
            if (_current.value?.id == id) return@withLock true
            try {
                val dl = ios27.find { it.id == id }
                val mesh = builtIns.find { it.id == id }
                when {
                    // Tested first: both bundled ids also appear in ios27, so they are served from
                    // assets and never downloaded.
                    id == DEFAULT_ID || id == "ios27_dark" -> {
                        val bmp = bundledBitmap(id)
                        // Each branch checks cancellation after its slow decode or render, so a
                        // cancelled load does not replace the current wallpaper.
                        ensureActive()
                        publish(id, bmp)
                    }
                    // A custom id with no saved file matches no later branch, reaches the error
                    // below and so goes to the fallback.
                    id == CUSTOM_ID && customFile.exists() -> {
                        val bmp = decodeCustom()
                        ensureActive()
                        publish(id, bmp)
                    }
                    dl != null -> {
                        val file = downloaded(id)
                        // A stored file that is missing, undecodable or over the pixel limit gives
                        // null and triggers a fresh download; the re-decode after storing must
                        // succeed or checkNotNull throws into the catch below.
                        var bmp = if (file.exists()) decodeWallpaper(file) else null
                        if (bmp == null) { storeDownload(dl, fetch(dl.url)); bmp = checkNotNull(decodeWallpaper(file)) }
                        ensureActive()
                        publish(id, bmp)
                    }
                    mesh != null -> {
                        val bmp = renderBuiltIn(mesh)
                        ensureActive()
                        publish(id, bmp)
                    }
                    else -> error("No wallpaper $id")
                }
                true
            } catch (c: CancellationException) { throw c } catch (e: Exception) {
                // The procedural mesh is the floor when nothing is showing yet.
                if (_current.value == null) publish(builtIns.first().id, renderBuiltIn(builtIns.first()))
                // Returns false even when the fallback mesh was published, so the caller learns
                // the requested id did not apply.
                false
            }
        }
    }

    /** Small thumbnail for the picker. */
    suspend fun preview(id: String): ImageBitmap? = withContext(Dispatchers.IO) {
        // Bundled assets are decoded at one eighth of each edge, so a 1080x2400 asset would become
        // 135x300.
        if (id == DEFAULT_ID || id == "ios27_dark") {
            return@withContext context.assets.open("wallpapers/$id.png").use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 8 })
                    ?.asImageBitmap()
            }
        }
        // Meshes are drawn directly at 180x360 rather than scaled down from a full render.
        builtIns.find { it.id == id }?.let { return@withContext renderMesh(it.colors, 180, 360).asImageBitmap() }
        val dl = ios27.find { it.id == id } ?: return@withContext null
        try {
            // Prefers the stored full download; otherwise a cache file is fetched once with a
            // ?w=240 query, reused by later previews, and decoded with a 360 target height.
            val file = downloaded(id).takeIf { it.exists() } ?: File(context.cacheDir, "wallpaper-$id.png")
                .also { if (!it.exists()) it.writeBytes(fetch(dl.url + "?w=240")) }
            decodeWallpaper(file, 360)?.asImageBitmap()
        } catch (c: CancellationException) { throw c } catch (e: Exception) {
            // Any network or decode failure just means no thumbnail.
            null
        }
    }

    /** Downloads [url] over HTTPS, capped at [MAX_DOWNLOAD_BYTES]. */
    private fun fetch(url: String): ByteArray {
        // The cast throws for a non-HTTPS URL, so only https addresses can be fetched.
        val conn = URL(url).openConnection() as HttpsURLConnection
        return try {
            conn.connectTimeout = 15000; conn.readTimeout = 20000
            // Any non-2xx status throws IllegalStateException before the body is read.
            check(conn.responseCode in 200..299)
            conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var total = 0
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    total += read
                    // The running total is checked before the chunk is kept, so a body over 12 MiB
                    // fails as soon as a read crosses the cap, without buffering the rest.
                    check(total <= MAX_DOWNLOAD_BYTES) { "Wallpaper too large" }
                    out.write(buffer, 0, read)
                }
                out.toByteArray()
            }
        } finally {
            // Runs on success and on every failure above.
            conn.disconnect()
        }
    }

    /** Stored bytes are re-decoded before becoming active. */
    internal fun storeDownload(wallpaper: DownloadWallpaper, bytes: ByteArray) {
        // Only entries equal to one in ios27 may be stored, and oversize arrays are refused with
        // IllegalArgumentException.
        require(wallpaper in ios27)
        require(bytes.size <= MAX_DOWNLOAD_BYTES)
        val dest = downloaded(wallpaper.id)
        dest.parentFile!!.mkdirs()
        // The temp file sits in the destination directory, so a half-written or undecodable file
        // never takes the final name.
        val temporary = File.createTempFile("wallpaper-", ".part", dest.parentFile)
        try {
            temporary.writeBytes(bytes)
            val decoded = decodeWallpaper(temporary) ?: throw IllegalArgumentException("Invalid wallpaper")
            // The decode only proves the bytes pass decodeWallpaper's size and format checks; the
            // bitmap is freed at once.
            decoded.recycle()
            check(temporary.renameTo(dest))
        } finally {
            // After a successful rename the temp path no longer exists, so this only removes
            // leftovers from a failed write, decode or rename.
            temporary.delete()
        }
    }

    /** Dimension-checked, sample-sized decode. */
    private fun decodeWallpaper(file: File, maxHeight: Int = H): Bitmap? {
        // A bounds-only pass reads dimensions without allocating pixels; an unreadable file leaves
        // them non-positive and is rejected below.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        // The product is taken in Long so large dimensions cannot overflow Int before the
        // 40,000,000-pixel comparison.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
            bounds.outWidth.toLong() * bounds.outHeight > MAX_WALLPAPER_PIXELS
        ) return null

        // For a 4000x6000 image and the default height 2400 the limit is 3600: 6000 exceeds it,
        // sample becomes 2, and 2000x3000 fits. With maxHeight 360 the limit is 540 and sample
        // climbs to 16.
        var sample = 1
        // Halve until neither edge exceeds 1.5× the target height.
        while (bounds.outHeight / sample > maxHeight * 1.5 ||
            bounds.outWidth / sample > maxHeight * 1.5
        ) sample *= 2
        return BitmapFactory.decodeFile(
            file.path,
            BitmapFactory.Options().apply { inSampleSize = sample },
        )
    }

    /**
     * Throws if the asset is missing or cannot be decoded.
     */
    private fun bundledBitmap(name: String): Bitmap =
        context.assets.open("wallpapers/$name.png").use { requireNotNull(BitmapFactory.decodeStream(it)) }

    /**
     * Blurs once and measures luminance on the blurred copy, not the sharp one; nested landscape
     * and dark sets arrive already built.
     */
    private fun buildVariant(
        id: String,
        bmp: Bitmap,
        landscape: WallpaperSet? = null,
        dark: WallpaperSet? = null,
    ): WallpaperSet {
        val blurred = WallpaperBlur.blur(bmp)
        return WallpaperSet(
            id = id,
            sharp = bmp.asImageBitmap(),
            blurred = blurred.asImageBitmap(),
            luminance = WallpaperBlur.luminance(blurred),
            landscape = landscape,
            dark = dark,
        )
    }

    private fun publish(id: String, bmp: Bitmap) {
        // Only the two bundled ids get a landscape set, loaded from the asset with a _landscape
        // suffix.
        val landscape = ("${id}_landscape").takeIf { id == DEFAULT_ID || id == "ios27_dark" }?.let {
            buildVariant(id, bundledBitmap(it))
        }
        // The default wallpaper also carries the dark bundled wallpaper, with its own landscape
        // copy, as its dark variant.
        val dark = if (id == DEFAULT_ID) {
            buildVariant(
                id = id,
                bmp = bundledBitmap("ios27_dark"),
                landscape = buildVariant(id, bundledBitmap("ios27_dark_landscape")),
            )
        } else null
        // Every variant is built before this one assignment, so collectors never see a set missing
        // its landscape or dark part; for the default id that means four blurs per publish.
        _current.value = buildVariant(id, bmp, landscape, dark)
    }

    /**
     * Imports a picked image via its URI grant and copies it into
     * app-private storage.
     */
    suspend fun importCustom(uri: Uri): Boolean = withContext(Dispatchers.IO) {
        // Taken like a load's, so an earlier load still running can't publish over the import.
        selection.withLock { runCatching {
            // Bounds come from a first stream; a second stream is opened for the pixel decode
            // because the first has been consumed.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, bounds)
            }
            // Downsample until neither edge exceeds 1.5× the wallpaper size.
            var sample = 1
            // Same rule as decodeWallpaper but against 1620x3600: a 3024x4032 photo is halved once
            // to 1512x2016. Unread bounds stay negative, leaving sample at 1.
            while (bounds.outWidth / sample > W * 1.5 || bounds.outHeight / sample > H * 1.5) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            val bmp = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, opts)
            } ?: return@withContext false
            // The saved file is the downsampled bitmap at JPEG quality 92, not the original bytes;
            // load reads it back through decodeCustom.
            FileOutputStream(customFile).use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            publish(CUSTOM_ID, bmp)
            true
        }.getOrDefault(false) }
    }

    /** The user's imported image, or the first built-in mesh if it can't be decoded. */
    private fun decodeCustom(): Bitmap =
        BitmapFactory.decodeFile(customFile.path) ?: renderBuiltIn(builtIns.first())

    /** Mirrors the current wallpaper to the OS lock and/or home wallpaper. */
    suspend fun applyToSystem(lock: Boolean, home: Boolean): Boolean =
        withContext(Dispatchers.IO) {
            // Sends only the sharp portrait image; landscape and dark variants never reach the
            // system.
            val bmp = _current.value?.sharp ?: return@withContext false
            runCatching {
                val wm = WallpaperManager.getInstance(context)
                val android = bmp.asAndroidBitmap()
                // Flags combine bitwise, so both true applies lock and home in one call; with both
                // false nothing is set, yet the result is still true.
                var flags = 0
                if (lock) flags = flags or WallpaperManager.FLAG_LOCK
                if (home) flags = flags or WallpaperManager.FLAG_SYSTEM
                // The null crop hint leaves placement to the system, and true allows the wallpaper
                // to be backed up.
                if (flags != 0) wm.setBitmap(android, null, true, flags)
                true
            }.getOrDefault(false)
        }

    /**
     * Always renders at the full 1080x2400 size.
     */
    fun renderBuiltIn(w: BuiltInWallpaper): Bitmap = renderMesh(w.colors, W, H)

    /**
     * Needs at least four colors: index 0 fills the background and indices 1 to 3 tint five radial
     * wells, with 1 and 2 used twice.
     */
    fun renderMesh(
        colors: IntArray,
        width: Int,
        height: Int,
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(colors[0])
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Soft radial wells of the remaining colors.
        listOf(
            Triple(0.25f, 0.22f, 0.75f) to colors[1],
            Triple(0.85f, 0.45f, 0.65f) to colors[2],
            Triple(0.35f, 0.88f, 0.70f) to colors[3],
            Triple(0.95f, 0.95f, 0.45f) to colors[1],
            Triple(0.05f, 0.60f, 0.40f) to colors[2],
        ).forEach { (spec, color) ->
            val (cx, cy, radius) = spec
            // Center and radius are fractions of the bitmap, the radius scaled by width: at
            // 1080x2400 the first well sits at (270, 528) with radius 810. Masking with 0x00FFFFFF
            // keeps the RGB but zeroes alpha, so each well fades to transparent.
            paint.shader = RadialGradient(
                cx * width, cy * height, radius * width,
                intArrayOf(color, color and 0x00FFFFFF),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP,
            )
            // Each pass paints the whole rect, but the clamped edge color is transparent, so only
            // the well's area changes and later wells blend over earlier ones.
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        }
        return bitmap
    }

    /**
     * A fresh File on each access, always the same path in internal storage.
     */
    private val customFile get() = File(context.filesDir, "wallpaper_custom.jpg")

    /**
     * Named .png per id whatever bytes the server sent.
     */
    internal fun downloaded(id: String) = File(context.filesDir, "wallpapers/$id.png")

    companion object {
        // Entries are matched by id in load and preview, and by equality in storeDownload.
        val ios27 = listOf(
            DownloadWallpaper("ios27_blue", "Blue", "iOS27_Blue"),
            DownloadWallpaper("ios27_light", "Adaptive", "iOS27_Default_Light"),
            DownloadWallpaper("ios27_dark", "Dark", "iOS27_Default_Dark"),
            DownloadWallpaper("ios27_orange", "Orange", "iOS27_Orange"),
            DownloadWallpaper("ios27_pink", "Pink", "iOS27_Pink"),
        )
        // Also one of the two ids served from bundled assets, and the only one given a dark
        // variant.
        const val DEFAULT_ID = "ios27_light"
        const val CUSTOM_ID = "custom"
        const val IOS27_SOURCE = "https://9to5mac.com/2026/06/10/download-the-new-ios-27-and-ipados-27-wallpapers-here/"
        // Target size in pixels; importCustom and renderBuiltIn use both edges, decodeWallpaper
        // only H.
        const val W = 1080
        const val H = 2400
        // Enforced both while fetching and again in storeDownload.
        private const val MAX_DOWNLOAD_BYTES = 12 * 1024 * 1024
        // Compared with width times height from the bounds pass, before any pixel memory is
        // allocated.
        private const val MAX_WALLPAPER_PIXELS = 40_000_000L

        // The first entry is the fallback in load and decodeCustom.
        val builtIns = listOf(
            BuiltInWallpaper(
                id = "mesh_sky", title = "Sky",
                colors = intArrayOf(0xFF1B2A6B.toInt(), 0xFF62B6FF.toInt(), 0xFFC77DFF.toInt(), 0xFFFFB86B.toInt()),
                dark = false,
            ),
            BuiltInWallpaper(
                id = "mesh_dusk", title = "Dusk",
                colors = intArrayOf(0xFF0D1B3E.toInt(), 0xFF3D2A7A.toInt(), 0xFFC25B8A.toInt(), 0xFFFF9F6B.toInt()),
                dark = true,
            ),
            BuiltInWallpaper(
                id = "mesh_ocean", title = "Ocean",
                colors = intArrayOf(0xFF042C4A.toInt(), 0xFF0A84FF.toInt(), 0xFF40C8E0.toInt(), 0xFFB6F3E6.toInt()),
                dark = true,
            ),
            BuiltInWallpaper(
                id = "mesh_meadow", title = "Meadow",
                colors = intArrayOf(0xFF0F3B2E.toInt(), 0xFF30D158.toInt(), 0xFFFFD60A.toInt(), 0xFFEFF9E6.toInt()),
                dark = false,
            ),
            BuiltInWallpaper(
                id = "mesh_graphite", title = "Graphite",
                colors = intArrayOf(0xFF0A0A0C.toInt(), 0xFF2C2C2E.toInt(), 0xFF5C5C66.toInt(), 0xFF9A9AA6.toInt()),
                dark = true,
            ),
            BuiltInWallpaper(
                id = "mesh_rose", title = "Rose",
                colors = intArrayOf(0xFF3A0E2E.toInt(), 0xFFFF375F.toInt(), 0xFFFF9F0A.toInt(), 0xFFFFE1C6.toInt()),
                dark = false,
            ),
        )
    }
}
