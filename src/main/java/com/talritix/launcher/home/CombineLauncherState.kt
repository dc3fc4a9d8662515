/*
 * Assembles the launcher's screen state from the prefs, apps, placed items, recent apps and
 * wallpaper set. Apps are indexed by key. Items are split by container into home pages and the
 * dock, each sorted by position, and items in any other container go into neither.
 */
package com.talritix.launcher.home

import com.talritix.launcher.core.model.AppInfo
import com.talritix.launcher.core.model.Container
import com.talritix.launcher.core.model.HomeItem
import com.talritix.launcher.core.platform.WallpaperSet
import com.talritix.launcher.core.preferences.UserPrefs

internal suspend fun combineLauncherState(
    prefs: UserPrefs,
    apps: List<AppInfo>,
    items: List<HomeItem>,
    recent: List<AppInfo>,
    wall: WallpaperSet?,
): LauncherState {
    // On duplicate keys, the last app in the list wins.
    val byKey = apps.associateBy { it.key }
    val home = items.filter { it.container == Container.Home }
    // Pages without items get no map entry.
    val homeByPage = home.groupBy { it.page }.mapValues { (_, v) -> v.sortedBy { it.position } }
    // sortedBy is stable, so dock items that share a position keep their order from items.
    val dock = items.filter { it.container == Container.Dock }.sortedBy { it.position }
    // Ready only once a wallpaper set has loaded and at least one app is known.
    val ready = wall != null && apps.isNotEmpty()
    return LauncherState(
        prefs = prefs,
        apps = apps,
        appsByKey = byKey,
        homePages = homeByPage,
        dock = dock,
        recent = recent,
        wallpaper = wall,
        ready = ready,
    )
}
