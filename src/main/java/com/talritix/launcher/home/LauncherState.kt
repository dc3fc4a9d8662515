/*
 * Snapshot of launcher state: apps with key lookup, home pages keyed by index, dock, recents and
 * wallpaper. Derived getters recompute from homePages and dock on every access, searching folder
 * children one level deep.
 */
package com.talritix.launcher.home

import com.talritix.launcher.core.model.AppInfo
import com.talritix.launcher.core.model.HomeItem
import com.talritix.launcher.core.platform.WallpaperSet
import com.talritix.launcher.core.preferences.UserPrefs

/** The whole launcher's observable state. */
data class LauncherState(
    val prefs: UserPrefs = UserPrefs(),
    val apps: List<AppInfo> = emptyList(),
    val appsByKey: Map<String, AppInfo> = emptyMap(),
    val homePages: Map<Int, List<HomeItem>> = emptyMap(),
    val dock: List<HomeItem> = emptyList(),
    /** Recently used apps. */
    val recent: List<AppInfo> = emptyList(),
    val wallpaper: WallpaperSet? = null,
    val ready: Boolean = false,
) {
    /**
     * Keys may skip indices, so the count is the highest key plus one: {0, 3} gives 4, and an
     * empty map gives 1.
     */
    val pageCount: Int get() = (homePages.keys.maxOrNull() ?: 0) + 1

    /**
     * Top-level items win over folder children with the same id.
     */
    fun item(id: Long): HomeItem? =
        allItems.firstOrNull { it.id == id }
            ?: allItems.flatMap { it.children }.firstOrNull { it.id == id }

    /** Every app key held by the home screens or dock, including items inside folders. */
    val keysOnHome: Set<String> get() =
        allItems.flatMap { listOf(it) + it.children }.mapNotNull { it.appKey }.toSet()

    /**
     * Page items come first, in map order, then the dock.
     */
    val allItems: List<HomeItem> get() = homePages.values.flatten() + dock
}
