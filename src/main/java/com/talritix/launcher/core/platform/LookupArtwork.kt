package com.talritix.launcher.core.platform

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Resolves artwork URLs for [bundleIds] via the iTunes Lookup API (exact bundle-id matches only - not
 * fuzzy search). Returns bundleId -> artworkUrl512 for every id Apple recognizes.
 */
private suspend fun lookupArtwork(
    source: IosIconSource,
    country: String,
    bundleIds: List<String>,
): HashMap<String, String> {
    // All ids go in one comma-joined request, so a single call covers the whole batch.
    val url = "https://itunes.apple.com/lookup?country=$country&entity=software&bundleId=${bundleIds.joinToString(",")}"
    val body = source.get(url)
    val out = HashMap<String, String>()
    // A response without "results" yields an empty map.
    val results = source.json.parseToJsonElement(body).jsonObject["results"]?.jsonArray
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
