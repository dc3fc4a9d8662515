/*
 * Scores apps against a typed query and returns the best few. rank maps each recent key to its
 * list position, scores every app, drops the non-matches, and sorts by score and then by label.
 * score takes the first match tier that passes, adds a recency boost, and subtracts one point per
 * label character beyond the query length.
 */
package com.talritix.launcher.library.search

import com.talritix.launcher.core.model.AppInfo

/** Pure index+rank match (no Android/Compose dependency). */
object SearchRanker {

    /** Score one app against [query]; null = no match. Higher is better. */
    fun score(app: AppInfo, query: String, recentRank: Int?): Int? {
        val q = query.trim().lowercase()
        // A blank query matches nothing, so rank returns an empty list.
        if (q.isEmpty()) return null
        val label = app.label.lowercase()
        val pkg = app.packageName.lowercase()

        // For example, label Calculator with query calc at recent position 0 scores 800 + 60 - 6 =
        // 854.
        val base = when {
            label == q -> 1000
            label.startsWith(q) -> 800
            label.split(' ').any { it.startsWith(q) } -> 650
            initials(label).startsWith(q) -> 500
            label.contains(q) -> 400
            pkg.substringAfterLast('.').startsWith(q) -> 250
            // Queries shorter than three characters never reach this tier.
            isSubsequence(q, label) && q.length >= 3 -> 120
            else -> return null
        }
        val recencyBoost = if (recentRank != null) (20 - recentRank).coerceAtLeast(0) * 3 else 0
        val lengthPenalty = (label.length - q.length).coerceAtLeast(0)
        // The sum can go negative for long labels, and the app still counts as a match.
        return base + recencyBoost - lengthPenalty
    }

    /** Ranked apps, best first, capped at [limit]. */
    fun rank(
        apps: List<AppInfo>,
        query: String,
        recentKeys: List<String>,
        limit: Int = 12,
    ): List<AppInfo> {
        // A repeated key keeps its last index.
        val recentIndex = recentKeys.withIndex().associate { (i, k) -> k to i }
        return apps
            .mapNotNull { a ->
                score(a, query, recentIndex[a.key])?.let { it to a }
            }
            .sortedWith(compareByDescending<Pair<Int, AppInfo>> { it.first }.thenBy { it.second.label })
            .take(limit)
            .map { it.second }
    }

    private fun initials(label: String): String =
        label.split(' ').filter { it.isNotEmpty() }.joinToString("") { it.take(1) }

    private fun isSubsequence(needle: String, hay: String): Boolean {
        var i = 0
        for (ch in hay) if (i < needle.length && needle[i] == ch) i++
        return i == needle.length
    }
}
