/*
 * Translates Android package names into iOS bundle identifiers so the launcher can give installed
 * apps iOS-style icons. The packages table is reusedIosPackages plus an inline list. Map.plus lets
 * the right-hand map win, so an inline entry overrides a reusedIosPackages entry with the same
 * key. bundleIdFor is a plain lookup into that table. resolve walks the installed set and gives
 * appleHosted artwork precedence, then applies two slot rules: installed com.apple packages claim
 * their bundle, and the default SMS app claims the Messages bundle. The private constants hold
 * bundle ids shared by many entries, so several Android packages can point at one iOS bundle.
 */
package com.talritix.launcher.core.platform

/**
 * Maps Android packages to real iOS bundle IDs so the grid renders here the way
 * it would on an iPhone.
 *
 * The phone/messages/camera system apps resolve to the real `com.apple.*` bundle.
 */
object IosIconMap {

    /** Android package -> iOS bundle ID. */
    val packages: Map<String, String> = reusedIosPackages + mapOf(
        // System apps with a direct Apple equivalent on iOS.
        "com.samsung.android.dialer" to PHONE,
        "com.samsung.android.messaging" to MESSAGES,
        "com.sec.android.app.sbrowser" to SAFARI,
        "com.sec.android.app.camera" to CAMERA,
        "com.sec.android.gallery3d" to PHOTOS,
        "com.sec.android.app.clockpackage" to CLOCK,
        "com.sec.android.app.popupcalculator" to CALCULATOR,
        "com.sec.android.app.myfiles" to FILES,
        "com.samsung.android.app.contacts" to CONTACTS,
        "com.samsung.android.calendar" to CALENDAR,
        "com.samsung.android.app.notes" to NOTES,
        "com.samsung.android.email.provider" to MAIL,
        "com.sec.android.app.music" to MUSIC,
        "com.sec.android.daemonapp" to WEATHER,
        "com.samsung.android.spay" to WALLET,
        "com.sec.android.app.shealth" to HEALTH,
        "com.sec.android.app.voicenote" to VOICE_MEMOS,
        "com.samsung.android.app.reminder" to REMINDERS,
        "com.samsung.android.oneconnect" to HOME,
        "com.samsung.android.app.tips" to TIPS,
        "com.samsung.android.tvplus" to TV,
        "com.samsung.android.fmm" to FIND_MY,
        "com.samsung.android.app.find" to FIND_MY,
        "com.samsung.android.app.watchmanager" to WATCH,
        "com.samsung.android.samsungpass" to PASSWORDS,
        "com.samsung.android.app.spage" to NEWS,
        "com.samsung.android.game.gamehome" to GAMES,
        "com.samsung.android.app.routines" to SHORTCUTS,
        "com.samsung.android.app.interpreter" to TRANSLATE,
        "com.samsung.android.voc" to SUPPORT,

        // Same apps, generic AOSP packages (non-Samsung devices).
        "com.google.android.dialer" to PHONE,
        "com.android.dialer" to PHONE,
        "com.google.android.apps.messaging" to MESSAGES,
        "com.android.mms" to MESSAGES,
        "com.google.android.GoogleCamera" to CAMERA,
        "com.android.camera2" to CAMERA,
        "com.android.camera" to CAMERA,
        "com.google.android.deskclock" to CLOCK,
        "com.android.deskclock" to CLOCK,
        "com.google.android.calculator" to CALCULATOR,
        "com.android.calculator2" to CALCULATOR,
        "com.google.android.apps.nbu.files" to FILES,
        "com.google.android.documentsui" to FILES,
        "com.android.documentsui" to FILES,
        "com.google.android.contacts" to CONTACTS,
        "com.android.contacts" to CONTACTS,
        "com.google.android.apps.recorder" to VOICE_MEMOS,
        "com.google.android.apps.adm" to FIND_MY,
        "com.google.android.apps.walletnfcrel" to WALLET,
        "com.google.android.play.games" to GAMES,

        // Google apps.
        "com.google.android.apps.tachyon" to "com.google.Tachyon",
        "com.google.android.apps.maps" to MAPS,
        "com.google.android.gm" to MAIL,                       // Gmail -> com.apple.mobilemail slot
        "com.android.chrome" to SAFARI,
        "com.google.android.apps.photos" to PHOTOS,
        "com.google.android.calendar" to CALENDAR,
        "com.android.calendar" to CALENDAR,
        "com.android.gallery3d" to PHOTOS,

        "com.google.android.youtube" to "com.google.ios.youtube",
        "com.google.android.apps.youtube.music" to MUSIC,      // YouTube Music -> com.apple.Music slot
        "com.google.android.apps.youtube.kids" to "com.google.ios.youtubekids",
        "com.google.android.apps.docs" to "com.google.Drive",
        "com.google.android.apps.docs.editors.docs" to "com.google.Docs",
        "com.google.android.apps.docs.editors.sheets" to "com.google.Sheets",
        "com.google.android.apps.docs.editors.slides" to "com.google.Slides",
        "com.google.android.keep" to NOTES,                    // Keep -> com.apple.mobilenotes slot
        "com.google.android.apps.translate" to "com.google.Translate",
        "com.google.android.googlequicksearchbox" to "com.google.GoogleMobile",
        "com.google.android.apps.chromecast.app" to "com.google.Chromecast",
        "com.google.android.apps.authenticator2" to "com.google.Authenticator",
        "com.google.android.apps.bard" to "com.google.gemini",
        "com.google.android.videos" to "com.google.Movies",
        "com.google.android.apps.subscriptions.red" to "com.google.one",
        "com.google.android.apps.books" to "com.google.GoogleBooks",
        "com.google.android.apps.magazines" to "com.google.GoogleDigitalEditions",
        "com.google.android.apps.fitness" to "com.google.fit",
        "com.google.android.apps.dynamite" to "com.google.Dynamite",

        "com.apple.android.music" to MUSIC,
        "com.apple.atve.androidtv.appletv" to TV,
        "com.apple.android.music.classical" to MUSIC_CLASSICAL,

        // ── Microsoft ──────────────────────────────────────────────────────
        "com.microsoft.office.officehubrow" to "com.microsoft.officemobile",
        "com.microsoft.todos" to "com.microsoft.to-do",
        "com.azure.authenticator" to "com.microsoft.azureauthenticator",
        "com.microsoft.teams" to "com.microsoft.skype.teams",
        "com.microsoft.office.outlook" to "com.microsoft.Office.Outlook",
        "com.microsoft.office.word" to "com.microsoft.Office.Word",
        "com.microsoft.office.excel" to "com.microsoft.Office.Excel",
        "com.microsoft.office.powerpoint" to "com.microsoft.Office.Powerpoint",
        "com.microsoft.office.onenote" to "com.microsoft.onenote",
        "com.microsoft.skydrive" to "com.microsoft.skydrive",
        "com.microsoft.bing" to "com.microsoft.bing",

        // ── Major iOS-native third parties ─────────────────────────────────
        "com.spotify.music" to "com.spotify.client",
        "com.instagram.android" to "com.burbn.instagram",
        "com.instagram.barcelona" to "com.burbn.barcelona",         // Threads
        "com.facebook.katana" to "com.facebook.Facebook",
        "com.facebook.orca" to "com.facebook.Messenger",
        "com.whatsapp" to "net.whatsapp.WhatsApp",
        "com.twitter.android" to "com.atebits.Tweetie2",            // X
        "com.snapchat.android" to "com.toyopagroup.picaboo",
        "com.zhiliaoapp.musically" to "com.zhiliaoapp.musically",   // TikTok
        "com.ss.android.ugc.trill" to "com.zhiliaoapp.musically",   // TikTok intl
        "com.netflix.mediaclient" to "com.netflix.Netflix",
        "com.reddit.frontpage" to "com.reddit.Reddit",
        "com.discord" to "com.hammerandchisel.discord",
        "com.amazon.mShop.android.shopping" to "com.amazon.Amazon",
        "com.amazon.avod.thirdpartyclient" to "com.amazon.aiv.AIVApp", // Prime Video
        "com.amazon.kindle" to "com.amazon.Lassen",
        "com.amazon.mp3" to "com.amazon.mp3.AmazonCloudPlayer",
        "com.audible.application" to "com.audible.iphone",
        "org.telegram.messenger" to "ph.telegra.Telegraph",
        "com.pinterest" to "pinterest",
        "com.linkedin.android" to "com.linkedin.LinkedIn",
        "com.ubercab" to "com.ubercab.UberClient",
        "com.ubercab.eats" to "com.ubercab.UberEats",
        "me.lyft.android" to "com.zimride.instant",
        "com.waze" to "com.waze.iphone",
        "com.dd.doordash" to "doordash.DoorDashConsumer",
        "com.ncconsulting.skipthedishes_android" to "ca.skipthedishes.customerapp",

        // AI, productivity and media
        "com.openai.chatgpt" to "com.openai.chat",
        "com.anthropic.claude" to "com.anthropic.claude",
        "com.duolingo" to "com.duolingo.DuolingoMobile",
        "com.disney.disneyplus" to "com.disney.disneyplus",
        "ca.bellmedia.cravetv" to "ca.bellmedia.cravetv",            // Crave
        "ca.cbc.android.cbctv" to "ca.cbc.CBCTV",
        "com.ebay.mobile" to "com.ebay.iphone",
        "com.airbnb.android" to "com.airbnb.app",
        "com.dropbox.android" to "com.getdropbox.Dropbox",
        "com.adobe.reader" to "com.adobe.Adobe-Reader",
        "com.evernote" to "com.evernote.iPhone.Evernote",
        "notion.id" to "notion.id",
        "com.Slack" to "com.tinyspeck.chatlyio",
        "us.zoom.videomeetings" to "us.zoom.videomeetings",
        "org.thoughtcrime.securesms" to "org.whispersystems.signal",  // Signal
        "tv.twitch.android.app" to "tv.twitch",
        "com.nianticlabs.pokemongo" to "com.nianticlabs.pokemongo",

        // ── More popular apps ──────────────────────────────────────────────
        "com.shopify.arrive" to "com.jadedlabs.arrive",                  // Shopify Arrive
        "com.paypal.android.p2pmobile" to "com.yourcompany.PPClient",
        "com.strava" to "com.strava.stravaride",
        "com.fitbit.FitbitMobile" to "com.fitbit.FitbitMobile",

        // ── Canadian ───────────────────────────────────────────────────────
        "com.starbucks.mobilecard" to "com.starbucks.mystarbucks",
        "com.mcdonalds.superapp" to "ca.mcdonalds.McDonalds",
        "digital.rbi.timhortons" to "com.rbi.TimHortons",
        "ca.walmart.ecommerceapp" to "ca.walmart.ecommerceapp",
        "com.costco.app.android" to "com.costco.costco",
        "com.rbc.mobile.android" to "com.rbc.mobilebanking",
        "com.td" to "com.td.tdiphoneapp",
        "com.scotiabank.banking" to "com.scotiabank.locator",
        "com.bmo.mobile" to "com.bmo.mbanking",
        "com.cibc.android.mobi" to "com.CIBC.mobilebanking",
        "ca.tangerine.clients.banking.app" to "ca.tangerine.clients.banking",
        "com.desjardins.mobile" to "com.desjardins.mobile",
        "com.wealthsimple.trade" to "com.wealthsimple.trade",
        "com.metrolinx.presto.android.consumerapp" to "com.metrolinx.presto.ios.consumerapp",   // PRESTO
    )

    /** Bundle ID for an Android package, or null if there's no known mapping. */
    fun bundleIdFor(packageName: String): String? = packages[packageName]

    /**
     * Build the package -> icon map for the installed packages:
     * - Packages in [appleHosted] map to their hosted artwork URL.
     * - An installed `com.apple.*` package claims its bundle; other packages mapped to the
     *   same bundle are dropped.
     * - When the default SMS app is installed and mapped to Messages, other packages mapped
     *   to Messages are dropped.
     */
    fun resolve(installed: Collection<String>, defaultSmsPackage: String?): Map<String, String> {
        // Converting to a set drops duplicate package names, so each is decided once and the
        // membership checks below are hash lookups rather than scans; an empty collection simply
        // yields an empty map.
        val installedSet = installed.toSet()

        // Bundles claimed by installed com.apple.* packages.
        val appleOwnedSlots =
            buildMap { packages.forEach { (pkg, bundle) -> if (pkg.startsWith("com.apple.") && pkg in installedSet) put(pkg, bundle) } }.values.toSet()

        // Only installed packages can become keys, and a package with neither hosted artwork nor a
        // bundle mapping is left out, so an absent key means no icon mapping for that package.
        val result = HashMap<String, String>()
        // Iteration order does not affect the outcome, because each decision reads only
        // installedSet, appleOwnedSlots and defaultSmsPackage and never looks at entries already
        // written to result.
        for (pkg in installedSet) {
            // appleHosted is consulted before packages, so a package listed there gets its artwork
            // string even if it also has a bundle mapping, and neither slot rule below applies to
            // it.
            val hosted = appleHosted[pkg]
            if (hosted != null) {
                // Hosted artwork wins over any bundle mapping.
                result[pkg] = hosted
                // Skips the bundle lookup and both slot checks for hosted packages.
                continue
            }
            // Packages with no bundle mapping are skipped entirely rather than stored with a null
            // or empty value.
            val bundle = packages[pkg] ?: continue
            // Example: with com.apple.android.music installed, appleOwnedSlots holds the Music
            // bundle, so an installed com.google.android.apps.youtube.music or
            // com.sec.android.app.music is skipped. The com.apple package itself passes the prefix
            // test and keeps the bundle.
            if (bundle in appleOwnedSlots && !pkg.startsWith("com.apple.")) continue
            // Default SMS handler wins the com.apple.MobileSMS icon slot.
            if (bundle == MESSAGES && defaultSmsPackage != null && defaultSmsPackage != pkg) {
                // Looks up the default SMS package's own mapping, not the current package's, to
                // learn whether the default competes for the Messages slot.
                val defaultBundle = packages[defaultSmsPackage]
                // Both conditions are required. Example: default com.google.android.apps.messaging
                // is installed and maps to Messages, so an installed com.samsung.android.messaging
                // is skipped. If the default is com.whatsapp, which maps elsewhere, or is not
                // installed, every Messages-mapped package keeps the slot. When pkg is the default
                // itself, the outer test is false and it is kept.
                if (defaultBundle == MESSAGES && defaultSmsPackage in installedSet) continue
            }
            // Several packages can still share one bundle here. For example, com.android.dialer
            // and com.google.android.dialer installed together both map to the Phone bundle,
            // because only the com.apple claim and the SMS rule remove competitors.
            result[pkg] = bundle
        }
        // The HashMap is returned through the read-only Map type, so callers see it without
        // mutators.
        return result
    }

    /**
     * Whether a package is allowed to answer a search query. Platform and OEM packages
     * are excluded.
     */
    fun searchable(packageName: String): Boolean = !packageName.startsWith("com.talritix.") && !packageName.startsWith("com.samsung.") && !packageName.startsWith("com.sec.") && !packageName.startsWith("com.android.") && !packageName.startsWith("com.google.android.") && !packageName.startsWith("android.") && !packageName.startsWith("com.osp.") && !packageName.startsWith("com.wssyncmldm") && !packageName.startsWith("com.monotype.")

    // Apple first-party bundle IDs.
    private const val PHONE = "com.apple.mobilephone"
    /**
     * The only bundle with its own rule in resolve: an installed default SMS app that maps here
     * displaces other packages mapped to it.
     */
    private const val MESSAGES = "com.apple.MobileSMS"
    private const val SAFARI = "com.apple.mobilesafari"
    private const val CAMERA = "com.apple.camera"
    private const val PHOTOS = "com.apple.mobileslideshow"
    private const val CLOCK = "com.apple.mobiletimer"
    private const val CALCULATOR = "com.apple.calculator"
    private const val FILES = "com.apple.DocumentsApp"
    private const val CONTACTS = "com.apple.MobileAddressBook"
    private const val VOICE_MEMOS = "com.apple.VoiceMemos"
    /**
     * Three packages map here, com.samsung.android.fmm, com.samsung.android.app.find and
     * com.google.android.apps.adm, and all installed ones keep it because no rule in resolve thins
     * this slot.
     */
    private const val FIND_MY = "com.apple.findmy"
    private const val WALLET = "com.apple.Passbook"
    private const val GAMES = "com.apple.games"
    private const val MAPS = "com.apple.Maps"
    private const val MAIL = "com.apple.mobilemail"
    private const val CALENDAR = "com.apple.mobilecal"
    private const val NOTES = "com.apple.mobilenotes"
    /**
     * Shared by com.sec.android.app.music, YouTube Music and com.apple.android.music. When the
     * com.apple package is installed it claims this bundle and resolve drops the other two.
     */
    private const val MUSIC = "com.apple.Music"
    /**
     * Used only by com.apple.android.music.classical, and that package can keep it in resolve
     * because its own com.apple prefix exempts it from the claim check.
     */
    private const val MUSIC_CLASSICAL = "com.apple.music.classical"
    /**
     * Claimed by com.apple.atve.androidtv.appletv when installed, which makes resolve drop
     * com.samsung.android.tvplus from this slot.
     */
    private const val TV = "com.apple.tv"
    private const val WEATHER = "com.apple.weather"
    private const val HEALTH = "com.apple.Health"
    private const val REMINDERS = "com.apple.reminders"
    private const val HOME = "com.apple.Home"
    private const val TIPS = "com.apple.tips"
    private const val WATCH = "com.apple.Bridge"
    private const val PASSWORDS = "com.apple.Passwords"
    private const val NEWS = "com.apple.news"
    private const val SHORTCUTS = "com.apple.shortcuts"
    private const val TRANSLATE = "com.apple.Translate"
    /**
     * Reached only through com.samsung.android.voc in the shown table, so on devices without that
     * package nothing resolves to this bundle.
     */
    private const val SUPPORT = "com.apple.supportapp"

    /** Android app-store packages shown with Apple's App Store artwork. */
    val appleHosted: Map<String, String> = mapOf(
        "com.sec.android.app.samsungapps" to APP_STORE_ARTWORK,
        "com.android.vending" to APP_STORE_ARTWORK,
    )

    /** Apple's App Store icon artwork. */
    const val APP_STORE_ARTWORK = "https://apps.apple.com/assets/app-store.png"
}
