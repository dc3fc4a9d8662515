package com.talritix.launcher.core.platform

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.provider.Telephony
import android.util.Log
import com.talritix.launcher.core.model.AppInfo
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The optional "iOS icon pack": resolves each installed app to its App Store
 * counterpart, downloads that app's artwork and caches it in app-private
 * storage. Resolved bundle ids are cached in an index; misses are retried
 * after 14 days.
 */
@Singleton
class IosIconSource @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * found is true only when the artwork was saved as a PNG; at is the time of the last attempt
     * in epoch milliseconds.
     */
    @Serializable
    data class Entry(
        val bundleId: String? = null,
        val found: Boolean = false,
        val at: Long = 0,
        /** The app label the entry was matched against; a changed label
         *  re-resolves a miss. */
        val label: String = "",
    )

    data class Progress(
        val running: Boolean = false,
        val done: Int = 0,
        val total: Int = 0,
        val withIcon: Int = 0,
        /** A sync wanted to run but has no network — it resumes by itself
         *  the moment a network appears. */
        val waitingForNetwork: Boolean = false,
    )

    /**
     * The directory is created once, when the singleton is built.
     */
    private val dir = File(context.filesDir, "ios_icons").apply { mkdirs() }
    private val indexFile = File(dir, "index.json")
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val indexSerializer = MapSerializer(String.serializer(), Entry.serializer())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    /** package name → resolved entry (bundle id and/or miss record). */
    private var index: MutableMap<String, Entry> = load()

    /** Bumps whenever icons change on disk. */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    /** Emits the package name of each icon as it changes. */
    private val _updates = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val updates: SharedFlow<String> = _updates.asSharedFlow()

    private val _progress = MutableStateFlow(Progress())
    val progress: StateFlow<Progress> = _progress.asStateFlow()

    private var enabled = false
    private var lastApps: List<AppInfo> = emptyList()
    private var syncJob: Job? = null
    @Volatile private var dirty = false

    private val connectivity =
        context.getSystemService(ConnectivityManager::class.java)

    init {
        // A sync that found no network resumes once one becomes available.
        runCatching {
            connectivity?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // requestSync returns at once when the list is empty, so this only resumes
                    // once a list has been passed in.
                    if (enabled) requestSync(lastApps)
                }
            })
        }.onFailure { Log.w(TAG, "network callback unavailable", it) }
    }

    /** App-private file holding this app's icon. */
    fun file(packageName: String): File = File(dir, "$packageName.png")

    fun has(packageName: String): Boolean = file(packageName).exists()

    fun bitmap(packageName: String): Bitmap? {
        val f = file(packageName)
        if (!f.exists()) return null
        return runCatching { BitmapFactory.decodeFile(f.absolutePath) }.getOrNull()
    }

    /**
     * Duplicate package names are counted once.
     */
    fun countWithIcon(apps: List<AppInfo>): Int =
        apps.map { it.packageName }.distinct().count { has(it) }

    /** Switch the pack on/off; turning on kicks off a background sync. */
    fun setEnabled(on: Boolean, apps: List<AppInfo>) {
        enabled = on
        if (on) requestSync(apps) else {
            // Downloaded icons stay on disk; only the running pass stops.
            syncJob?.cancel()
            _progress.value = Progress(withIcon = countWithIcon(apps))
        }
    }

    /**
     * Resolve + download missing icons in the background. Only one sync runs
     * at a time: a non-forced request while one is active is queued behind
     * it, a forced one restarts it. Call with the current installed launcher
     * apps. Synchronized, so concurrent callers can't both see no active pass and launch two.
     */
    @Synchronized
    fun requestSync(apps: List<AppInfo>, force: Boolean = false) {
        lastApps = apps
        if (!enabled || apps.isEmpty()) return
        // A non-forced request during an active sync only sets dirty; the running loop then makes
        // one more pass, so any number of queued requests collapse into a single extra pass.
        if (syncJob?.isActive == true && !force) { dirty = true; return }
        // A forced request cancels the running pass and starts over; the dirty flag is cleared at
        // the top of the new loop.
        syncJob?.cancel()
        syncJob = scope.launch {
            // Requests queued during a pass get one more pass afterwards.
            var forced = force
            do {
                dirty = false
                // Reads lastApps rather than the captured list, so a pass started for a queued
                // request sees the newest app list.
                sync(lastApps, force = forced)
                forced = false
            } while (dirty)
        }
    }

    /** Throw away every downloaded icon and the index, then re-resolve
     *  everything. */
    fun refresh(apps: List<AppInfo>) {
        scope.launch {
            mutex.withLock {
                // Deletes index.json and index.tmp as well as the PNGs; holding the mutex keeps
                // remember() from saving the old index back in between.
                dir.listFiles()?.forEach { it.delete() }
                index = mutableMapOf()
            }
            _version.value += 1
            // Observers are told after the files are gone, so they drop their old icons.
            apps.map { it.packageName }.distinct().forEach { _updates.tryEmit(it) }
            // force makes needs() select every app even though the index was just emptied.
            requestSync(apps, force = true)
        }
    }

    private fun defaultSmsPackage(): String? =
        runCatching { Telephony.Sms.getDefaultSmsPackage(context) }.getOrNull()

    private suspend fun sync(apps: List<AppInfo>, force: Boolean) {
        // Duplicate package names are handled once.
        val distinctApps = apps.distinctBy { it.packageName }

        // Known mappings resolve locally, without network.
        val resolved = IosIconMap.resolve(
            distinctApps.map { it.packageName },
            defaultSmsPackage(),
        )

        val pending = mutex.withLock {
            distinctApps.filter { app -> needs(app, resolved[app.packageName], force) }
        }
        if (pending.isEmpty()) {
            _progress.value = Progress(withIcon = countWithIcon(distinctApps))
            return
        }

        // Apps that lost their mapping drop the old artwork before they are
        // resolved again.
        pending
            .filter { resolved[it.packageName] == null && index[it.packageName]?.bundleId != null }
            .forEach { app ->
                mutex.withLock { file(app.packageName).delete() }
                // Records a miss with no bundle id; the app stays in pending and is still handled
                // by the name search below in this same pass.
                remember(app, bundleId = null, found = false)
                _version.value += 1
                _updates.tryEmit(app.packageName)
            }

        // No network: report the waiting state; the network callback starts
        // the sync again.
        if (!online()) {
            // done stays 0 here; total is what still has to be fetched.
            _progress.value = Progress(total = pending.size, withIcon = countWithIcon(distinctApps),
                waitingForNetwork = true)
            return
        }
        var done = 0
        fun report(running: Boolean = true) {
            _progress.value = Progress(running = running, done = done, total = pending.size,
                withIcon = countWithIcon(distinctApps))
        }
        report()

        // Storefront to query, from the device region.
        val country = storeCountry()

        // Mappings that are direct artwork URLs download as they are.
        pending.filter { resolved[it.packageName]?.startsWith("https://") == true }
            .forEach { app ->
                val art = resolved[app.packageName]!!
                // exact = true downloads the mapped URL unchanged instead of rewriting it to
                // ARTWORK_SIZE.
                val ok = downloadArtwork(exact = true, art, app.packageName)
                remember(app, art, ok)
                done++; report()
            }

        // Mapped bundle ids resolve in batches through the lookup endpoint.
        val mapped = pending.filter { resolved[it.packageName]?.startsWith("https://") == false }
        for (batch in mapped.chunked(LOOKUP_BATCH)) {
            // Up to LOOKUP_BATCH apps, fewer ids if several apps map to the same bundle.
            val ids = batch.map { resolved[it.packageName]!! }.distinct()
            // A failed lookup records nothing, so the batch is retried on the
            // next sync.
            val byBundle = try {
                lookup(ids, country)
            } catch (e: Throwable) {
                Log.w(TAG, "lookup unavailable; retry on the next sync", e)
                null
            }
            // A failed lookup still counts the batch as done so progress can reach total, but
            // nothing is remembered, so needs() selects these apps again next sync.
            if (byBundle == null) {
                done += batch.size
                report()
                continue
            }
            batch.forEach { app ->
                val bundle = resolved[app.packageName]!!
                val art = byBundle[bundle]
                // A bundle missing from the lookup result is stored as a miss that keeps its
                // bundle id; such a miss is not retried on a label change, only after
                // RETRY_MISS_AFTER_MS.
                val ok = art != null && downloadArtwork(exact = false, art, app.packageName)
                remember(app, bundle, ok)
                done++
            }
            report()
        }

        // Unmapped apps fall back to a name search, spaced out to stay under
        // the store's rate limit; IosIconMatcher picks the result matching
        // the app's label.
        for (app in pending.filter { resolved[it.packageName] == null }) {
            // Unsearchable apps are recorded as misses without any network request.
            if (!IosIconMap.searchable(app.packageName)) {
                remember(app, bundleId = null, found = false)
                done++
                continue
            }
            // A rate limit is waited out and retried up to twice; a failed
            // search records nothing, so it is retried on the next sync.
            attempt@ for (retry in 0..2) {
                val candidates = try {
                    search(app.label, country)
                } catch (e: RateLimited) {
                    if (retry == 2) break@attempt
                    delay(RATE_LIMIT_BACKOFF_MS)
                    continue@attempt
                } catch (e: Throwable) {
                    break@attempt
                }
                val match = IosIconMatcher.pick(app.label, candidates)
                // A missing match skips the download and records a miss.
                val ok = match != null && downloadArtwork(exact = false, match.artworkUrl, app.packageName)
                remember(app, match?.bundleId, ok)
                break@attempt
            }
            done++; report()
            // The spacing applies after every searched app, including failed and rate-limited
            // ones.
            delay(SEARCH_SPACING_MS)
        }
        report(running = false)
    }

    private fun needs(app: AppInfo, target: String?, force: Boolean): Boolean {
        if (force) return true
        // Never tried.
        val e = index[app.packageName] ?: return true
        // The mapping now points at a different bundle id.
        if (target != null && target != e.bundleId) return true
        // Was resolved once, but the app is neither mapped nor searchable now.
        if (target == null && e.bundleId != null &&
            !IosIconMap.searchable(app.packageName)) return true
        // A found entry is only redone when its PNG is gone; the miss rules below never apply to
        // it.
        if (e.found) return !file(app.packageName).exists()
        // A miss is retried when the label changed, or once it is old enough.
        if (e.label != app.label && e.bundleId == null) return true
        // 14 days = 1,209,600,000 ms since the last attempt.
        return System.currentTimeMillis() - e.at > RETRY_MISS_AFTER_MS
    }

    /**
     * Every call rewrites the whole index file while holding the mutex.
     */
    private suspend fun remember(app: AppInfo, bundleId: String?, found: Boolean) {
        mutex.withLock {
            // The label is stored so needs() can tell when a miss should be
            // retried.
            index[app.packageName] =
                Entry(bundleId, found, System.currentTimeMillis(), app.label)
            save()
        }
        // Misses change nothing on disk, so observers are only notified for found icons.
        if (found) {
            _version.value += 1
            _updates.tryEmit(app.packageName)
        }
    }

    /** True when the active network has internet capability; without a
     *  ConnectivityManager it assumes being online. */
    private fun online(): Boolean {
        val cm = connectivity ?: return true
        // No active network or no capabilities counts as offline.
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Two-letter store country from the device region, else `us`. */
    private fun storeCountry(): String {
        val country = Locale.getDefault().country
        // For example "DE" becomes "de"; a locale without a two-letter region falls back to "us".
        return if (country.length == 2) country.lowercase() else "us"
    }

    // ---- iTunes Search API (public, unauthenticated) -------------------------

    /** bundleId → artwork URL for the given bundle ids, in one request.
     *  Throws when the request fails. */
    private suspend fun lookup(bundleIds: List<String>, country: String): Map<String, String> =
        withContext(Dispatchers.IO) {
            val url = "https://itunes.apple.com/lookup?bundleId=${bundleIds.joinToString(",")}" +
                "&entity=software&country=$country"
            json.parseToJsonElement(get(url)).jsonObject["results"]?.jsonArray.orEmpty()
                .mapNotNull { element ->
                    val o = element.jsonObject
                    val b = o["bundleId"]?.jsonPrimitive?.contentOrNull
                    val art = o["artworkUrl512"]?.jsonPrimitive?.contentOrNull
                        ?: o["artworkUrl100"]?.jsonPrimitive?.contentOrNull
                    // Results lacking a bundle id or artwork are dropped, so those apps end up as
                    // misses.
                    if (!b.isNullOrEmpty() && art != null) b to art else null
                }.toMap()
        }

    /** Top results for a name. Throws [RateLimited] so the caller can wait,
     *  distinguishing a real miss (empty list) from a transient rejection. */
    private suspend fun search(term: String, country: String): List<IosIconMatcher.Candidate> =
        withContext(Dispatchers.IO) {
            val url = "https://itunes.apple.com/search?term=${URLEncoder.encode(term, "UTF-8")}" +
                "&entity=software&country=$country&limit=5"
            json.parseToJsonElement(get(url)).jsonObject["results"]?.jsonArray.orEmpty()
                .mapNotNull { element ->
                    val o = element.jsonObject
                    // The 512 px artwork is preferred; the 100 px one is the fallback.
                    val art = o["artworkUrl512"]?.jsonPrimitive?.contentOrNull
                        ?: o["artworkUrl100"]?.jsonPrimitive?.contentOrNull
                        ?: return@mapNotNull null
                    IosIconMatcher.Candidate(
                        name = o["trackName"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        bundleId = o["bundleId"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        developer = o["artistName"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        artworkUrl = art,
                    )
                }
        }

    /** Thrown for HTTP 403/429 so callers can wait and retry. */
    private class RateLimited : Exception()

    private fun get(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "iFold/1.3 (Android)")
        try {
            // Reading responseCode sends the request; a 403 is handled like a 429.
            when (val code = conn.responseCode) {
                // Both statuses mean the store is throttling requests.
                HttpURLConnection.HTTP_FORBIDDEN, 429 -> throw RateLimited()
                HttpURLConnection.HTTP_OK -> Unit
                else -> error("HTTP $code for $url")
            }
            // The body is only read on 200; other statuses throw before this line.
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on every path, including the throws above.
            conn.disconnect()
        }
    }

    /** Download the artwork, trim its transparent margin and store it as PNG
     *  in app-private storage. [exact] keeps the URL as it is; otherwise the
     *  store artwork is requested at [ARTWORK_SIZE]. Returns false on any
     *  failure so callers can record misses (and retry them later). */
    private suspend fun download(
        packageName: String, artworkUrl: String, exact: Boolean = false,
    ): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            // The last path segment is replaced by ARTWORK_SIZE, so ".../a/b/100x100bb.jpg"
            // becomes ".../a/b/512x512bb.png".
            val url = if (exact) artworkUrl else "${artworkUrl.substringBeforeLast('/')}/$ARTWORK_SIZE"
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("User-Agent", "iFold/1.3 (Android)")
            // An undecodable body yields null and reports failure without writing a file.
            val src = conn.inputStream.use { BitmapFactory.decodeStream(it) } ?: return@runCatching false
            val out = trimTransparentMargin(src)
            // Overwrites any earlier icon for the package.
            file(packageName).outputStream().use { out.compress(Bitmap.CompressFormat.PNG, 100, it) }
            true
        }.getOrDefault(false)
    }

    /** Crops the margin around the opaque content (alpha above 200); returns
     *  [src] when there is nothing worth trimming. */
    internal fun trimTransparentMargin(src: Bitmap): Bitmap {
        // Without an alpha channel every pixel is opaque, so there is no margin to find.
        if (!src.hasAlpha()) return src
        val w = src.width
        val h = src.height
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        var minX = w
        var minY = h
        var maxX = -1
        var maxY = -1
        for (y in 0 until h) for (x in 0 until w) {
            // Alpha is 0..255; only pixels above 200 count as content.
            if (Color.alpha(px[y * w + x]) > 200) {
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y < minY) minY = y
                if (y > maxY) maxY = y
            }
        }
        // Nothing opaque, or barely any margin: keep as is.
        if (maxX < 0) return src
        val cx = maxX - minX + 1
        val cy = maxY - minY + 1
        // For a 512 px side the limit is 496.64, so content of 497 px or more on both axes keeps
        // the source.
        if (cx >= w * 0.97f && cy >= h * 0.97f) return src
        return Bitmap.createBitmap(src, minX, minY, cx, cy)
    }

    // Syncs the last known app list, repeating while new requests marked the source dirty during a pass.
    private suspend fun syncLoop(force: Boolean) {
        var passForce = force
        while (true) {
            // Cleared before the pass, so a request marking it dirty mid-pass triggers another pass.
            dirty = false
            runCatching { sync(lastApps, passForce) }
                .onFailure { Log.w(TAG, "sync failed", it) }
            // Only the first pass is forced.
            passForce = false
            if (!dirty) break
        }
    }

    /** Searches the iTunes catalog for [term]. Returns up to 10 candidate matches. */
    private suspend fun searchCandidates(term: String, country: String): List<IosIconMatcher.Candidate> {
        // Encoded so spaces or '&' in the term can't break the query string.
        val query = URLEncoder.encode(term, "UTF-8")
        val url = "https://itunes.apple.com/search?country=$country&entity=software&limit=10&term=$query"
        val body = get(url)
        val results = json.parseToJsonElement(body).jsonObject["results"]?.jsonArray
            ?: return emptyList()
        return results.mapNotNull { item ->
            val obj = item.jsonObject
            // Results missing a bundle id, name or artwork are dropped, so fewer than 10 may come
            // back.
            val bundleId = obj["bundleId"]?.jsonPrimitive?.content ?: return@mapNotNull null
            val name = obj["trackName"]?.jsonPrimitive?.content ?: return@mapNotNull null
            // A missing seller becomes an empty string instead of dropping the candidate.
            val seller = obj["artistName"]?.jsonPrimitive?.content.orEmpty()
            val artwork = obj["artworkUrl512"]?.jsonPrimitive?.content
                ?: return@mapNotNull null
            IosIconMatcher.Candidate(bundleId, name, seller, artwork)
        }
    }

    /**
     * Resolves artwork URLs for [bundleIds] via the iTunes Lookup API (exact bundle-id matches only - not
     * fuzzy search). Returns bundleId -> artworkUrl512 for every id Apple recognizes.
     */
    private suspend fun lookupArtwork(
        country: String,
        bundleIds: List<String>,
    ): HashMap<String, String> {
        // All ids go in one comma-joined request, so a single call covers the whole batch.
        val url = "https://itunes.apple.com/lookup?country=$country&entity=software&bundleId=${bundleIds.joinToString(",")}"
        val body = get(url)
        val out = HashMap<String, String>()
        // A response without "results" yields an empty map.
        val results = json.parseToJsonElement(body).jsonObject["results"]?.jsonArray
            ?: return out
        for (item in results) {
            val obj = item.jsonObject
            // Entries lacking a bundleId or artworkUrl512 are skipped, and unknown ids are absent from
            // the map.
            val bundleId = obj["bundleId"]?.jsonPrimitive?.content ?: continue
            val art = obj["artworkUrl512"]?.jsonPrimitive?.content ?: continue
            out[bundleId] = art
        }
        return out
    }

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
        packageName: String,
    ): Boolean {
        // Rewrites a trailing suffix such as "100x100bb.jpg" to "512x512bb.png". A URL without that
        // suffix is fetched unchanged.
        val target = if (exact) artworkUrl else artworkUrl.replace(Regex("\\d+x\\d+bb\\.(jpg|png)$"), ARTWORK_SIZE)
        val connection = URL(target).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000; connection.readTimeout = 30_000
        connection.setRequestProperty("User-Agent", "iFold/1.3 (Android)")
        return try {
            // Early returns still run the finally block, so the connection is always disconnected.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return false
            val body = connection.inputStream.use { it.readBytes() }
            val bitmap = BitmapFactory.decodeByteArray(body, 0, body.size) ?: return false
            if (bitmap.width < 64 || bitmap.height < 64) return false
            val trimmed = trimTransparentMargin(bitmap)
            // Write to a temp file, then rename it into place.
            val temp = File(dir, "$packageName.tmp")
            temp.outputStream().use { trimmed.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The rename result is the return value, so a failed rename reports false.
            temp.renameTo(file(packageName))
        } catch (t: Throwable) {
            // Any failure, including a decode or write error, is logged and reported as false.
            Log.w(TAG, "artwork download failed for $packageName", t); false
        } finally {
            connection.disconnect()
        }
    }

    // ---- index persistence ---------------------------------------------------

    private fun load(): MutableMap<String, Entry> = runCatching {
        // A missing file starts an empty index; a file that fails to parse does too, through
        // getOrElse.
        if (!indexFile.exists()) return mutableMapOf()
        json.decodeFromString(
            indexSerializer,
            indexFile.readText(),
        ).toMutableMap()
    }.getOrElse { mutableMapOf() }

    private fun save() {
        runCatching {
            // Write a sibling, then rename over the index, so a process kill
            // mid-write can't truncate index.json.
            val tmp = File(dir, "index.tmp")
            tmp.writeText(json.encodeToString(indexSerializer, index))
            tmp.renameTo(indexFile)
        }.onFailure { Log.w(TAG, "index save failed", it) }
    }

    companion object {
        private const val TAG = "IosIconSource"
        // Artwork file name requested for store artwork.
        private const val ARTWORK_SIZE = "512x512bb.png"
        // How long a miss is kept before it is tried again (14 days).
        private const val RETRY_MISS_AFTER_MS = 14L * 24 * 60 * 60 * 1000
        // Bundle ids per lookup request.
        private const val LOOKUP_BATCH = 40
        // Pause between name searches.
        private const val SEARCH_SPACING_MS = 3_200L
        // Wait after a rate-limited search before retrying.
        private const val RATE_LIMIT_BACKOFF_MS = 65_000L
    }
}
