package com.talritix.launcher.core.platform

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads the artwork at [artworkUrl] for [packageName]. It decodes the image, rejects images
 * smaller than 64px on either side, trims the transparent margin and saves the result as a PNG.
 *
 * [exact]: when true, [artworkUrl] is fetched as-is. When false, its size suffix is rewritten so the
 * 512px PNG is requested instead.
 */
private suspend fun downloadArtwork(
    exact: Boolean,
    artworkUrl: String,
    source: IosIconSource,
    packageName: String,
): Boolean {
    // Rewrites a trailing suffix such as "100x100bb.jpg" to "512x512bb.png". A URL without that
    // suffix is fetched unchanged.
    val target = if (exact) artworkUrl else artworkUrl.replace(Regex("\\d+x\\d+bb\\.(jpg|png)$"), "512x512bb.png")
    val connection = URL(target).openConnection() as HttpURLConnection
    connection.connectTimeout = 15_000; connection.readTimeout = 30_000
    connection.setRequestProperty("User-Agent", "iFold/1.3 (Android)")
    return try {
        // Early returns still run the finally block, so the connection is always disconnected.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) return false
        val body = connection.inputStream.use { it.readBytes() }
        val bitmap = BitmapFactory.decodeByteArray(body, 0, body.size) ?: return false
        if (bitmap.width < 64 || bitmap.height < 64) return false
        val trimmed = source.trimTransparentMargin(bitmap)
        // Write to a temp file, then rename it into place.
        val temp = File(source.dir, "$packageName.tmp")
        temp.outputStream().use { trimmed.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The rename result is the return value, so a failed rename reports false.
        temp.renameTo(source.file(packageName))
    } catch (t: Throwable) {
        // Any failure, including a decode or write error, is logged and reported as false.
        Log.w("IosIconSource", "artwork download failed for $packageName", t); false
    } finally {
        connection.disconnect()
    }
}
