/*
 * Keeps an in-memory, label-sorted list of launchable activities from every user profile and
 * rebuilds it whole on each reload. Reloads start from init, from each change to the category
 * overrides, and from the LauncherApps package callbacks. Callers read the result through the
 * apps, loaded and events flows. Launching an app starts the activity and then records the launch
 * under the same mutex as reload. Shortcut, settings, uninstall and default-dock helpers all read
 * the current list or the app's profile handle.
 */
package com.talritix.launcher.core.platform

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.provider.MediaStore
import android.provider.Settings
import android.provider.Telephony

import com.talritix.launcher.core.database.CategoryOverrideDao
import com.talritix.launcher.core.database.LaunchHistoryDao
import com.talritix.launcher.core.database.LaunchHistoryEntity
import com.talritix.launcher.core.model.AppInfo
import com.talritix.launcher.library.categories.CategoryClassifier

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Single source of truth for installed applications across all user profiles.
 *
 * Uses [LauncherApps] so work-profile apps, profile serial numbers and the package
 * change callbacks are all available. The category of each app is resolved here.
 */
@Singleton
class AppRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val launchHistory: LaunchHistoryDao,
    private val overrides: CategoryOverrideDao,
) {
    private val launcherApps = context.getSystemService(LauncherApps::class.java)
    private val userManager = context.getSystemService(UserManager::class.java)
    /**
     * SupervisorJob keeps one failed reload or emit from cancelling the other coroutines on this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Mutex.withLock is not reentrant, so code that already holds the lock must not call reload or
     * recordLaunch.
     */
    private val mutex = Mutex()

    /**
     * Stays empty until the first reload finishes; loaded tells an empty device apart from a list
     * that has not loaded yet.
     */
    private val _apps = MutableStateFlow<List<AppInfo>>(emptyList())
    val apps: StateFlow<List<AppInfo>> = _apps.asStateFlow()

    /** Discrete package change events. */
    private val _events = MutableSharedFlow<PackageEvent>(extraBufferCapacity = 16)
    /**
     * With no collector an emission is dropped. With collectors, up to 16 events can wait in the
     * buffer before emit suspends.
     */
    val events: SharedFlow<PackageEvent> = _events.asSharedFlow()

    /**
     * Only the init reload sets this, but an override-triggered reload may finish first and fill
     * apps earlier.
     */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    /**
     * Maps package name to category. When several rows share a package, associate keeps the last
     * one. It is written by the observer and read inside reload.
     */
    private var overrideMap: Map<String, String> = emptyMap()

    private val callback = object : LauncherApps.Callback() {
        override fun onPackageAdded(packageName: String, user: UserHandle) {
            scope.launch {
                reload()
                // The Added list is filtered by package only, so it holds that package's entries
                // from every profile, not just the one in user.
                _events.emit(PackageEvent.Added(packageName, _apps.value.filter { it.packageName == packageName }))
            }
        }
        override fun onPackageChanged(packageName: String, user: UserHandle) {
            scope.launch { reload(); _events.emit(PackageEvent.Changed(packageName)) }
        }
        override fun onPackageRemoved(packageName: String, user: UserHandle) {
            scope.launch {
                // The removed entries are captured before reload, because afterwards they are no
                // longer in the list.
                val serial = userManager.getSerialNumberForUser(user)
                val gone = _apps.value.filter { it.packageName == packageName && it.userSerial == serial }
                reload()
                _events.emit(PackageEvent.Removed(packageName))
                // Only the keys this profile listed are deleted, so the package's copy in another
                // profile keeps its history. Deletion runs after the event is emitted.
                gone.forEach { launchHistory.deleteByPackage(it.key) }
            }
        }
        // replacing is ignored; both availability callbacks just rebuild the whole list.
        override fun onPackagesAvailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) {
            scope.launch { reload() }
        }
        override fun onPackagesUnavailable(packageNames: Array<out String>, user: UserHandle, replacing: Boolean) {
            scope.launch { reload() }
        }
    }

    init {
        launcherApps.registerCallback(callback)
        // Each emission replaces the whole map and then rebuilds, so the first emission also
        // causes a load that the mutex orders with the init reload.
        overrides.observeAll().onEach {
            overrideMap = it.associate { row -> row.packageName to row.category }
            reload()
        }.launchIn(scope)

        scope.launch {
            reload()
            _loaded.value = true
        }
    }

    /**
     * Reloads come from package callbacks, the override observer and init, and can overlap. The
     * mutex runs them one at a time, and each one rebuilds the whole list, so the last one to
     * finish wins. Launch records take it too, so no count is lost.
     */
    suspend fun reload() = mutex.withLock {
        val result = mutableListOf<AppInfo>()
        // If listing profiles throws, only the current user is scanned.
        val profiles = try {
            launcherApps.profiles
        } catch (t: Throwable) {
            listOf(Process.myUserHandle())
        }

        for (user in profiles) {
            val serial = userManager.getSerialNumberForUser(user)
            val activities = try {
                // A null package lists every launcher activity for that user.
                launcherApps.getActivityList(null, user) ?: emptyList()
            } catch (t: Throwable) {
                emptyList()
            }
            for (activity in activities) {
                // The launcher's own activities are left out of the list.
                if (activity.componentName.packageName == context.packageName) continue
                val appInfo = activity.applicationInfo
                val category = CategoryClassifier.classify(
                    packageName = activity.componentName.packageName,
                    label = activity.label.toString(),
                    declaredCategory = appInfo.category,
                    override = overrideMap[activity.componentName.packageName],
                )
                // A main-profile entry keeps the plain key; the same activity in a profile with
                // serial 10 gets "#10" appended, so both can appear side by side.
                result += AppInfo(
                    // Another profile's copy of an app gets its own key.
                    key = AppInfo.key(activity.componentName.packageName, activity.componentName.className) +
                        if (user == Process.myUserHandle()) "" else "#$serial",
                    packageName = activity.componentName.packageName,
                    className = activity.componentName.className,
                    label = activity.label.toString(),
                    userSerial = serial,
                    category = category,
                    installTime = activity.firstInstallTime,
                    isSystem = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
                )
            }
        }

        // sortedBy is stable, so entries with equal lowercase labels keep their profile and
        // activity order.
        _apps.value = result.sortedBy { it.label.lowercase() }
    }

    /**
     * Linear scan; null when the key is not in the current list, including before the first load.
     */
    fun byKey(key: String): AppInfo? = _apps.value.firstOrNull { it.key == key }

    /**
     * If the serial no longer maps to a user, the current user is used instead.
     */
    fun userHandle(app: AppInfo): UserHandle =
        userManager.getUserForSerialNumber(app.userSerial) ?: Process.myUserHandle()

    fun launch(app: AppInfo, sourceBounds: Rect? = null) {
        val component = ComponentName(app.packageName, app.className)
        try {
            launcherApps.startMainActivity(component, userHandle(app), sourceBounds, null)
        } catch (t: Throwable) {
            // Last-resort package-manager fallback.
            context.packageManager.getLaunchIntentForPackage(app.packageName)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ?.let { context.startActivity(it) }
        }
        // The launch is recorded off the caller's thread after the start attempt, under the same
        // key the list uses.
        scope.launch { recordLaunch(app.key) }
    }

    /**
     * Read-modify-write: an existing count of 3 becomes 4 with a new lastLaunch, and a missing row
     * starts at 1.
     */
    suspend fun recordLaunch(key: String) = mutex.withLock {
        val now = System.currentTimeMillis()
        val existing = launchHistory.byKey(key)
        launchHistory.upsert(
            existing?.copy(lastLaunch = now, count = existing.count + 1)
                ?: LaunchHistoryEntity(appKey = key, lastLaunch = now, count = 1),
        )
    }

    fun recent(limit: Int = 8): Flow<List<LaunchHistoryEntity>> =
        launchHistory.observeRecent(limit)

    /** Recently launched apps resolved against the live app list. */
    fun recentApps(limit: Int = 8): Flow<List<AppInfo>> =
        combine(apps, launchHistory.observeRecent(limit * 2)) { all, recent ->
            val byKey = all.associateBy { it.key }
            // Twice the limit is fetched so history rows for apps no longer listed can be dropped:
            // with limit 8, 16 rows are matched and the first 8 that resolve are kept.
            recent.mapNotNull { byKey[it.appKey] }.take(limit)
        }

    fun openAppInfo(app: AppInfo, sourceBounds: Rect? = null) {
        try {
            launcherApps.startAppDetailsActivity(
                ComponentName(app.packageName, app.className),
                userHandle(app),
                sourceBounds,
                null,
            )
        } catch (t: Throwable) {
            // The fallback settings page opens for the package in this app's own user, not for
            // app's profile.
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    fun uninstall(app: AppInfo) {
        // System apps are sent to their details page instead of the delete dialog.
        if (app.isSystem) {
            openAppInfo(app)
            return
        }
        // EXTRA_USER points the delete request at the profile that holds this copy.
        @Suppress("DEPRECATION")
        context.startActivity(
            Intent(Intent.ACTION_DELETE, Uri.parse("package:${app.packageName}"))
                .putExtra(Intent.EXTRA_USER, userHandle(app))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    // ── Shortcuts (require shortcut host permission; empty otherwise) ──

    val hasShortcutHostPermission: Boolean
        get() = try { launcherApps.hasShortcutHostPermission() } catch (t: Throwable) { false }

    fun shortcuts(app: AppInfo): List<ShortcutInfo> {
        // Without host permission the query is skipped and no shortcuts are returned.
        if (!hasShortcutHostPermission) return emptyList()
        return try {
            // Manifest, dynamic and pinned shortcuts are all matched, then the four with the
            // lowest rank are kept.
            val query = LauncherApps.ShortcutQuery()
                .setPackage(app.packageName)
                .setQueryFlags(
                    LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST or
                        LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or
                        LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED,
                )
            launcherApps.getShortcuts(query, userHandle(app))
                ?.sortedBy { it.rank }
                ?.take(4)
                ?: emptyList()
        } catch (t: Throwable) {
            // Any failure of the query gives an empty list, the same as having no permission.
            emptyList()
        }
    }

    fun startShortcut(app: AppInfo, shortcut: ShortcutInfo, sourceBounds: Rect?) {
        try {
            launcherApps.startShortcut(shortcut, sourceBounds, null)
        } catch (t: Throwable) {
            // Shortcut gone / no longer published. Silently ignored.
        }
    }

    fun shortcutIcon(shortcut: ShortcutInfo, density: Int): Drawable? =
        try { launcherApps.getShortcutIconDrawable(shortcut, density) } catch (t: Throwable) { null }

    /** The [LauncherActivityInfo] matching an app's activity, or null. */
    fun activityInfo(app: AppInfo): LauncherActivityInfo? =
        try {
            // Only the app's own package in its own profile is listed, then the stored class is
            // matched.
            launcherApps.getActivityList(app.packageName, userHandle(app))
                .firstOrNull { it.componentName.className == app.className }
        } catch (t: Throwable) { null }

    /** True when [app] is the active Settings app of the current user. */
    fun isSettingsApp(app: AppInfo): Boolean {
        // A copy in another profile never counts as the Settings app.
        if (app.userSerial != userManager.getSerialNumberForUser(Process.myUserHandle())) return false
        val settings = Intent(Settings.ACTION_SETTINGS).resolveActivity(context.packageManager)
        // If nothing resolves ACTION_SETTINGS, the stock settings package name is compared
        // instead.
        return app.packageName == (settings?.packageName ?: "com.android.settings")
    }

    // ── Default dock: dialer, browser, SMS, and a music app (camera when none is installed) ──
    fun defaultDockKeys(): List<String> {
        val pm = context.packageManager
        fun resolve(intent: Intent): String? =
            pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName

        val phone = resolve(Intent(Intent.ACTION_DIAL))
        val sms = Telephony.Sms.getDefaultSmsPackage(context)
        val browser = resolve(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")))
        val camera = resolve(Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA))
        // The first package in this list that appears in the current app list wins; camera is used
        // only when none match.
        val music = listOf(
            "com.apple.android.music",
            "com.sec.android.app.music",
            "com.google.android.apps.youtube.music",
            "com.spotify.music",
        ).firstOrNull { pkg -> _apps.value.any { it.packageName == pkg } }

        // The slot order is phone, browser, SMS, then music or camera; distinct drops a package
        // that fills two slots.
        val pkgs = listOfNotNull(phone, browser, sms, music ?: camera).distinct()
        // Known stock apps fill the dock when a default isn't installed.
        val fallbacks = listOf(
            "com.samsung.android.dialer",
            "com.samsung.android.messaging",
            "com.sec.android.app.sbrowser",
            "com.sec.android.app.camera",
            "com.android.chrome",
            "com.google.android.dialer",
            "com.google.android.apps.messaging",
            "com.android.camera2",
        )
        val installed = _apps.value
        val keys = mutableListOf<String>()
        // The preferred packages go first, then the fallbacks. A package that is not listed is
        // skipped, and the first matching entry in the label-sorted list is used.
        for (pkg in pkgs + fallbacks) {
            val app = installed.firstOrNull { it.packageName == pkg } ?: continue
            // At most one dock entry per package.
            if (keys.none { it.startsWith("$pkg/") }) keys += app.key
            // The dock holds at most four keys.
            if (keys.size == 4) return keys
        }
        // It can return fewer than four keys, or none if the app list is still empty.
        return keys
    }
}
