package com.talritix.launcher.core.platform

import java.net.URLEncoder

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Searches the iTunes catalog for [term]. Returns up to 10 candidate matches. */
private suspend fun searchCandidates(source: IosIconSource, term: String, country: String): List<IosIconMatcher.Candidate> {
    // Encoded so spaces or '&' in the term can't break the query string.
    val query = URLEncoder.encode(term, "UTF-8")
    val url = "https://itunes.apple.com/search?country=$country&entity=software&limit=10&term=$query"
    val body = source.get(url)
    val results = source.json.parseToJsonElement(body).jsonObject["results"]?.jsonArray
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
