/*
 * Picks one library category per app and fixes the order of the category rows. classify tries a
 * name-matched override first, then the platform category integer, then a fixed list of regexes
 * over the lowercased package name and label, and returns on the first hit. The compiled rule list
 * is built once with the object and is only read after that. The assignable list is the row order
 * without its first two entries.
 */
package com.talritix.launcher.library.categories

import com.talritix.launcher.core.model.AppCategory

/**
 * Classifies an app into an [AppCategory] using, in order:
 *   1. manual override (matched by [AppCategory] name),
 *   2. the explicit PackageManager `CATEGORY_*` flag when the app declared one,
 *   3. keyword heuristics over package name + label — this is what lands the
 *      many apps that declare no category. The last rule catches Samsung's
 *      own apps ([AppCategory.Samsung]); anything no keyword matches ends up
 *      in [AppCategory.Other].
 */
object CategoryClassifier {

    // Same values as the platform `ApplicationInfo.CATEGORY_*` constants,
    // defined here so this object stays a pure kotlin-stdlib helper.
    const val CATEGORY_GAME = 0
    const val CATEGORY_AUDIO = 1
    const val CATEGORY_VIDEO = 2
    const val CATEGORY_IMAGE = 3
    const val CATEGORY_SOCIAL = 4
    const val CATEGORY_NEWS = 5
    const val CATEGORY_MAPS = 6
    const val CATEGORY_PRODUCTIVITY = 7
    const val CATEGORY_ACCESSIBILITY = 8
    const val CATEGORY_UNDEFINED = -1

    /**
     * Order matters here, because the first pattern found anywhere in the text wins. A word listed
     * under two categories goes to the earlier one: reddit lands in Social, translate in Travel
     * and weather in Information. Patterns are unanchored substrings, so short tokens such as tv
     * or run also match inside longer words. Two separate rules both map to Productivity.
     */
    private val rules: List<Pair<Regex, AppCategory>> = listOf(
        "(whatsapp|telegram|signal|discord|messenger|instagram|facebook|snapchat|" +
            "tiktok|twitter|com\\.twitter|x\\.android|reddit|threads|wechat|line\\.android|" +
            "kakao|viber|slack|teams|messages|mms|contacts|dialer|phone)" to AppCategory.Social,
        "(spotify|netflix|youtube|disney|primevideo|hulu|twitch|crave|plex|music|video|" +
            "player|podcast|audible|tidal|deezer|soundcloud|hbo|crunchyroll|tv)" to AppCategory.Entertainment,
        "(game|games|supercell|king\\.|roblox|minecraft|genshin|pubg|fortnite|epicgames|" +
            "nintendo|steam|playstation|xbox|unity|hoyoverse|mihoyo|ea\\.)" to AppCategory.Games,
        "(camera|photo|gallery|lightroom|snapseed|vsco|canva|procreate|figma|adobe|draw|" +
            "paint|sketch|capcut|editor|pixlr|picsart)" to AppCategory.Creativity,
        "(news|reader|medium|pocket|feedly|kindle|books|wiki|reddit|substack|flipboard|" +
            "magazine|weather|libby)" to AppCategory.Information,
        "(amazon|shop|store|ebay|etsy|walmart|costco|bestbuy|instacart|uber\\.eats|" +
            "ubereats|doordash|skip|grubhub|food|deliver|mcdonald|starbucks|tim.?hortons|" +
            "temu|shein|aliexpress|wish|shopify|zara|ikea|coupon|flipp)" to AppCategory.Shopping,
        "(maps|uber|lyft|airbnb|booking|expedia|tripadvisor|transit|airline|aircanada|" +
            "westjet|flight|hotel|translate|waze|navigation|presto|parking|citymapper)" to AppCategory.Travel,
        "(health|fitness|strava|peloton|calm|headspace|sleep|meditat|samsung\\.health|" +
            "garmin|fitbit|myfitnesspal|nike|run|workout|cycling|whoop|oura)" to AppCategory.Health,
        "(duolingo|khan|coursera|udemy|quizlet|brilliant|edu|school|learn|anki|chegg|" +
            "classroom|canvas\\.student|babbel)" to AppCategory.Education,
        "(bank|wallet|pay|paypal|venmo|wealthsimple|robinhood|crypto|coinbase|binance|" +
            "quicken|mint|budget|invest|tangerine|rbc|td\\.|scotia|bmo|cibc|desjardins|" +
            "revolut|wise\\.|stripe|square|interac)" to AppCategory.Productivity,
        "(docs|sheets|slides|office|word|excel|powerpoint|outlook|gmail|mail|calendar|" +
            "notion|evernote|onenote|keep|todo|todoist|tasks|drive|dropbox|onedrive|" +
            "notes|reminder|zoom|meet|webex|trello|asana|jira|linear|github|gitlab|" +
            "obsidian|pdf|scanner|clockify)" to AppCategory.Productivity,
        "(calculator|clock|alarm|file|files|settings|setting|flashlight|compass|" +
            "measure|scanner|qr|utility|utilities|vpn|cleaner|backup|launcher|" +
            "keyboard|gboard|swiftkey|authenticator|password|1password|bitwarden|" +
            "lastpass|remote|print|browser|chrome|firefox|brave|edge|opera|duckduckgo|" +
            "translate|android\\.vending|play|recorder|voice|weather|clipboard|tracker|" +
            "find|device|battery|wifi|bluetooth|nfc|usb)" to AppCategory.Utilities,
        "(samsung|com\\.sec\\.)" to AppCategory.Samsung,
    ).map { (pattern, category) -> Regex(pattern) to category }

    /**
     * The same arguments always give the same category, and it never returns null, since the
     * fallback is Other.
     */
    fun classify(
        packageName: String,
        label: String,
        declaredCategory: Int,
        override: String? = null,
    ): AppCategory {
        // An override beats the declared flag. It must equal an enum constant's name exactly, case
        // included, or it is ignored and classification goes on.
        if (override != null) {
            AppCategory.entries.firstOrNull { it.name == override }?.let { return it }
        }
        // Each recognised platform value returns at once without looking at package name or label,
        // so an app that declares one of these flags never reaches the keyword rules.
        when (declaredCategory) {
            CATEGORY_GAME -> return AppCategory.Games
            // Audio and video both collapse into one row.
            CATEGORY_AUDIO, CATEGORY_VIDEO -> return AppCategory.Entertainment
            CATEGORY_IMAGE -> return AppCategory.Creativity
            CATEGORY_SOCIAL -> return AppCategory.Social
            CATEGORY_NEWS -> return AppCategory.Information
            CATEGORY_MAPS -> return AppCategory.Travel
            CATEGORY_PRODUCTIVITY -> return AppCategory.Productivity
            // Apps flagged for accessibility join the utilities row.
            CATEGORY_ACCESSIBILITY -> return AppCategory.Utilities
            // Any other value, including CATEGORY_UNDEFINED, falls through to heuristics.
            CATEGORY_UNDEFINED -> Unit
        }
        // The two parts are joined with a space and lowercased, so the all-lowercase patterns
        // match either source whatever its case. For example, package com.example.notes with label
        // Notes gives com.example.notes notes, which first hits the notes token and returns
        // Productivity.
        val hay = "$packageName $label".lowercase()
        for ((rx, cat) in rules) {
            // containsMatchIn searches the whole string, not only a prefix or a full match.
            if (rx.containsMatchIn(hay)) return cat
        }
        // Reached only when no rule matched, which includes an empty package name and label.
        return AppCategory.Other
    }

    /** Default ordering of the carousel rows. */
    val libraryOrder: List<AppCategory> = listOf(
        AppCategory.Suggestions,
        AppCategory.RecentlyAdded,
        AppCategory.Utilities,
        AppCategory.Productivity,
        AppCategory.Social,
        AppCategory.Entertainment,
        AppCategory.Games,
        AppCategory.Creativity,
        AppCategory.Information,
        AppCategory.Shopping,
        AppCategory.Travel,
        AppCategory.Health,
        AppCategory.Education,
        AppCategory.Samsung,
        AppCategory.Other,
    )

    /** Categories a user may manually assign an app to (the auto rows). */
    val assignable: List<AppCategory> = libraryOrder.drop(2)
}
