/*
 * Stores the launcher's user settings in one Preferences DataStore file and exposes them as a
 * single UserPrefs value. Reads go through the prefs flow, which rebuilds a full UserPrefs on each
 * change, fills absent keys with defaults, and uses the default enum value when a stored name no
 * longer parses. Writes go through update, which builds the same snapshot inside an edit
 * transaction, lets the caller transform it, and writes every field back. Both paths depend on the
 * key object K, which ties each field to its stored name and type.
 */
package com.talritix.launcher.core.preferences

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.talritix.launcher.core.model.IconStyle
import com.talritix.launcher.core.model.LayoutMode
import com.talritix.launcher.design.theme.AppearanceMode
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The one DataStore file behind [UserPreferences]. */
private val Context.dataStore by preferencesDataStore(name = "ifold_prefs")

/**
 * Singleton scope gives one instance per app graph, and the Context delegate above supplies the
 * single DataStore per file that DataStore requires within a process.
 */
@Singleton
class UserPreferences @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    // Each DataStore emission becomes a fresh UserPrefs. These defaults must match snapshotFrom.
    // For example, if an unset gridDensity read 0 here but 1 there, the first unrelated update
    // would persist 1, and the visible value would jump.
    val prefs: Flow<UserPrefs> = context.dataStore.data.map { p ->
        UserPrefs(
            onboardingDone = p[K.onboardingDone] ?: false,
            appearance = p[K.appearance]?.let { runCatching { AppearanceMode.valueOf(it) }.getOrNull() }
                ?: AppearanceMode.System,
            tintArgb = p[K.tint] ?: 0xFF0A84FF,
            iconStyle = p[K.iconStyle]?.let { runCatching { IconStyle.valueOf(it) }.getOrNull() }
                ?: IconStyle.Default,
            iconTintArgb = p[K.iconTint] ?: 0xFF5E5CE6,
            iosIcons = p[K.iosIcons] ?: true,
            iosStatusBar = p[K.iosStatusBar] ?: true,
            showLabels = p[K.showLabels] ?: true,
            gridDensity = p[K.gridDensity] ?: 0,
            iconScale = p[K.iconScale] ?: 1f,
            layoutMode = p[K.layoutMode]?.let { runCatching { LayoutMode.valueOf(it) }.getOrNull() }
                ?: LayoutMode.Adaptive,
            wallpaperId = p[K.wallpaperId] ?: "ios27_light",
            wallpaperApplyToSystem = p[K.wallpaperSystem] ?: false,
            dockRecentsOnInner = p[K.dockRecents] ?: true,
            newAppsToHome = p[K.newAppsToHome] ?: true,
            appLibraryEnabled = p[K.appLibrary] ?: false,
            searchWebEnabled = p[K.searchWeb] ?: true,
            controlCenterEnabled = p[K.controlCenter] ?: true,
            islandEnabled = p[K.island] ?: false,
            islandShowNotifications = p[K.islandNotifs] ?: false,
            reduceMotion = p[K.reduceMotion] ?: false,
            hapticsEnabled = p[K.haptics] ?: true,
            lastSeenVersion = p[K.lastSeenVersion] ?: 0,
        )
    }

    // The block receives the current state and must return the whole desired state, not a partial
    // change. The call suspends until the write is committed.
    suspend fun update(block: (UserPrefs) -> UserPrefs) {
        // edit runs the transform as one atomic read-modify-write. Concurrent updates therefore
        // each start from the previous one's result instead of overwriting it with a stale
        // snapshot. If block throws, edit fails and nothing is written.
        context.dataStore.edit { p ->
            val current = snapshotFrom(p)
            val next = block(current)
            // Every key is written, not only the changed ones, so after the first update all
            // defaults become stored values. A new field needs a line here and entries in prefs,
            // snapshotFrom and K.
            p[K.onboardingDone] = next.onboardingDone
            // Enums are stored by constant name. If a constant is renamed, the old stored name
            // fails valueOf on read, and the field falls back to its default.
            p[K.appearance] = next.appearance.name
            // Colour fields use Long keys, so the stored type matches the Long ARGB values with no
            // conversion.
            p[K.tint] = next.tintArgb
            p[K.iconStyle] = next.iconStyle.name
            p[K.iconTint] = next.iconTintArgb
            p[K.iosIcons] = next.iosIcons
            p[K.iosStatusBar] = next.iosStatusBar
            p[K.showLabels] = next.showLabels
            p[K.gridDensity] = next.gridDensity
            p[K.iconScale] = next.iconScale
            p[K.layoutMode] = next.layoutMode.name
            p[K.wallpaperId] = next.wallpaperId
            p[K.wallpaperSystem] = next.wallpaperApplyToSystem
            p[K.dockRecents] = next.dockRecentsOnInner
            p[K.newAppsToHome] = next.newAppsToHome
            p[K.appLibrary] = next.appLibraryEnabled
            p[K.searchWeb] = next.searchWebEnabled
            p[K.controlCenter] = next.controlCenterEnabled
            p[K.island] = next.islandEnabled
            p[K.islandNotifs] = next.islandShowNotifications
            p[K.reduceMotion] = next.reduceMotion
            p[K.haptics] = next.hapticsEnabled
            p[K.lastSeenVersion] = next.lastSeenVersion
        }
    }

    // Reads the transaction's view of the map rather than the last flow emission, so update starts
    // from the latest committed state. It duplicates the mapping in prefs and must stay identical
    // to it.
    private fun snapshotFrom(p: Preferences): UserPrefs = UserPrefs(
        onboardingDone = p[K.onboardingDone] ?: false,
        appearance = p[K.appearance]?.let { runCatching { AppearanceMode.valueOf(it) }.getOrNull() }
            ?: AppearanceMode.System,
        tintArgb = p[K.tint] ?: 0xFF0A84FF,
        iconStyle = p[K.iconStyle]?.let { runCatching { IconStyle.valueOf(it) }.getOrNull() }
            ?: IconStyle.Default,
        iconTintArgb = p[K.iconTint] ?: 0xFF5E5CE6,
        iosIcons = p[K.iosIcons] ?: true,
        iosStatusBar = p[K.iosStatusBar] ?: true,
        showLabels = p[K.showLabels] ?: true,
        gridDensity = p[K.gridDensity] ?: 0,
        iconScale = p[K.iconScale] ?: 1f,
        layoutMode = p[K.layoutMode]?.let { runCatching { LayoutMode.valueOf(it) }.getOrNull() }
            ?: LayoutMode.Adaptive,
        wallpaperId = p[K.wallpaperId] ?: "ios27_light",
        wallpaperApplyToSystem = p[K.wallpaperSystem] ?: false,
        dockRecentsOnInner = p[K.dockRecents] ?: true,
        newAppsToHome = p[K.newAppsToHome] ?: true,
        appLibraryEnabled = p[K.appLibrary] ?: false,
        searchWebEnabled = p[K.searchWeb] ?: true,
        controlCenterEnabled = p[K.controlCenter] ?: true,
        islandEnabled = p[K.island] ?: false,
        islandShowNotifications = p[K.islandNotifs] ?: false,
        reduceMotion = p[K.reduceMotion] ?: false,
        hapticsEnabled = p[K.haptics] ?: true,
        lastSeenVersion = p[K.lastSeenVersion] ?: 0,
    )

    // These strings are the on-disk identifiers. Changing one leaves the old value unread, and
    // that field reverts to its default.
    private object K {
        val onboardingDone = booleanPreferencesKey("onboarding_done")
        val appearance = stringPreferencesKey("appearance")
        val tint = longPreferencesKey("tint")
        val iconStyle = stringPreferencesKey("icon_style")
        val iconTint = longPreferencesKey("icon_tint")
        val iosIcons = booleanPreferencesKey("ios_icons")
        val iosStatusBar = booleanPreferencesKey("ios_status_bar")
        val showLabels = booleanPreferencesKey("show_labels")
        val gridDensity = intPreferencesKey("grid_density")
        // The float key matches iconScale's type. An absent value reads as 1f.
        val iconScale = floatPreferencesKey("icon_scale")
        val layoutMode = stringPreferencesKey("layout_mode")
        val wallpaperId = stringPreferencesKey("wallpaper_id")
        val wallpaperSystem = booleanPreferencesKey("wallpaper_system")
        val dockRecents = booleanPreferencesKey("dock_recents")
        val newAppsToHome = booleanPreferencesKey("new_apps_home")
        val appLibrary = booleanPreferencesKey("app_library")
        val searchWeb = booleanPreferencesKey("search_web")
        val controlCenter = booleanPreferencesKey("control_center")
        val island = booleanPreferencesKey("island")
        val islandNotifs = booleanPreferencesKey("island_notifs")
        val reduceMotion = booleanPreferencesKey("reduce_motion")
        val haptics = booleanPreferencesKey("haptics")
        // Int key. An absent value reads as 0 in both read paths.
        val lastSeenVersion = intPreferencesKey("last_seen_version")
    }
}
