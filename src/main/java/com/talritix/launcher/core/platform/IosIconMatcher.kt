package com.talritix.launcher.core.platform

import java.text.Normalizer

/**
 * Picks the candidate whose name matches an installed app's label.
 *
 * A candidate is accepted only when its name, or its head (the part before
 * ":", " - ", "|", "(" and similar separators), equals the label after
 * normalization. Plain substring matching is not used.
 */
object IosIconMatcher {

    /** Minimal projection of a store result the matcher needs. */
    data class Candidate(
        val bundleId: String,
        val name: String,
        val developer: String,
        val artworkUrl: String,
    )

    fun pick(label: String, candidates: List<Candidate>): Candidate? {
        val want = normalize(label)
        /**
         * Labels without a-z or digits normalize to blank, which would equal any blank-normalized
         * name.
         */
        if (want.isBlank()) return null

        // A) Whole store name normalizes to exactly the label.
        candidates.firstOrNull { normalize(it.name) == want }?.let { return it }

        // B) Head of the store name equals the label.
        candidates.firstOrNull { head(it.name) == want }?.let { return it }

        // C) Head of the label (if it differs and is at least 3 chars) equals
        //    either the store name or its head.
        val wantHead = head(label)
        /**
         * Without a separator the head equals the whole label, already tried.
         */
        if (wantHead != want && wantHead.length >= 3) {
            candidates.firstOrNull { normalize(it.name) == wantHead || head(it.name) == wantHead }
                ?.let { return it }
        }

        // D) No match.
        return null
    }

    fun normalize(s: String): String {
        // NFD splits accents into marks, so "Café" becomes "cafe".
        val deAccented = Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
        return deAccented.lowercase()
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
    }

    /**
     * Dashes split only with spaces around them: "Foo-Bar" stays whole, "Notes: Memo" gives
     * "notes".
     */
    fun head(name: String): String =
        normalize(name.split(":", " - ", " – ", " — ", "|", "(").first())
}
