// Stand-in, for tests only, for the servers the app downloads from: the store's lookup/search API
// (itunes.apple.com), its artwork host (is1-ssl.mzstatic.com), apps.apple.com/assets/app-store.png
// and the 9to5mac.com wallpaper files. HTTPS on 127.0.0.1:443; see README "Store stand-in".
package com.talritix.launcher.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject

/**
 * Answers from [catalogue] (lines of bundle id, name, developer, tab-separated):
 * - `itunes.apple.com/lookup?bundleId=a,b` — the catalogue entries with those ids;
 * - `itunes.apple.com/search?term=t&limit=n` — entries whose name holds every word of the term,
 *   whole-name matches first, at most n;
 * - `is1-ssl.mzstatic.com/image/thumb/<bundle id>/<w>x<h>bb.(png|jpg)` — that entry's artwork,
 *   a plain square in a colour of its own, at the size the path asks for;
 * - `apps.apple.com/assets/app-store.png` and `9to5mac.com/wp-content/uploads/…/<name>.png` —
 *   plain images (a wallpaper is 540×1200, or `w` pixels wide when the query gives `w`).
 * The TLS key comes from the JVM's default SSLContext (javax.net.ssl.keyStore).
 */
class StoreStandIn(catalogue: File = File("stubs/server/catalogue.tsv")) {
    data class App(val bundleId: String, val name: String, val developer: String)

    private val apps = catalogue.readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        .map { line -> line.split('\t').let { App(it[0], it[1], it[2]) } }

    /** Every request as "host/path?query", in arrival order. */
    val requests = CopyOnWriteArrayList<String>()

    /** While set, every request is answered 503. */
    @Volatile var failing = false

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        requests += "$host${ex.requestURI}"
        val art = Regex("/image/thumb/([^/]+)/(\\d+)x(\\d+)bb\\.(png|jpg)").matchEntire(path)
        when {
            failing -> send(ex, 503, "text/plain", "unavailable".toByteArray())
            host == "itunes.apple.com" && path == "/lookup" -> {
                val ids = query["bundleId"].orEmpty().split(',')
                results(ex, apps.filter { it.bundleId in ids })
            }
            host == "itunes.apple.com" && path == "/search" -> {
                val words = query["term"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
                // Only app names are searched here, with each word of the term matched as a plain
                // substring; the real iTunes search also matches other fields, such as the
                // developer's name.
                val hits = apps.filter { app -> words.isNotEmpty() && words.all { it in app.name.lowercase() } }
                    .sortedBy { it.name.lowercase() != query["term"].orEmpty().lowercase() }
                // The limit is used as given, with no upper bound; the real iTunes search API
                // defaults to 50 results, as here, but never returns more than 200.
                results(ex, hits.take(query["limit"]?.toIntOrNull() ?: 50))
            }
            host == ARTWORK_HOST && art != null && apps.any { it.bundleId == art.groupValues[1] } -> {
                val (id, w, h, type) = art.destructured
                image(ex, id, w.toInt().coerceIn(1, 1024), h.toInt().coerceIn(1, 1024), type)
            }
            host == "apps.apple.com" && path == "/assets/app-store.png" -> image(ex, path, 512, 512, "png")
            host == "9to5mac.com" && path.startsWith("/wp-content/uploads/") && path.endsWith(".png") -> {
                val w = query["w"]?.toIntOrNull()?.coerceIn(64, 1080) ?: 540
                image(ex, path.substringAfterLast('/'), w, w * 20 / 9, "png")
            }
            else -> send(ex, 404, "text/plain", "not found".toByteArray())
        }
    }

    /** The store's result shape, with the fields the app reads. */
    private fun results(ex: HttpExchange, hits: List<App>) {
        val body = buildJsonObject {
            put("resultCount", hits.size)
            putJsonArray("results") {
                hits.forEach { app ->
                    addJsonObject {
                        put("kind", "software")
                        put("bundleId", app.bundleId)
                        put("trackName", app.name)
                        put("artistName", app.developer)
                        put("artworkUrl100", "https://$ARTWORK_HOST/image/thumb/${app.bundleId}/100x100bb.jpg")
                        put("artworkUrl512", "https://$ARTWORK_HOST/image/thumb/${app.bundleId}/512x512bb.jpg")
                    }
                }
            }
        }
        send(ex, 200, "text/javascript; charset=utf-8", body.toString().toByteArray())
    }

    /** A plain [w]×[h] image in a colour taken from [name]. */
    private fun image(ex: HttpExchange, name: String, w: Int, h: Int, type: String) {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(name.hashCode() and 0xFFFFFF); fillRect(0, 0, w, h); dispose() }
        val out = ByteArrayOutputStream()
        ImageIO.write(img, if (type == "jpg") "jpeg" else "png", out)
        send(ex, 200, if (type == "jpg") "image/jpeg" else "image/png", out.toByteArray())
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    companion object {
        const val ARTWORK_HOST = "is1-ssl.mzstatic.com"
    }
}
