/*
 * Converts launcher state to and from JSON backup text. encode copies item entities, preferences
 * and category overrides into serializable backup types, storing enum preferences by name. decode
 * parses the text back into a BackupFile. toEntities turns its items into Room entities, filtered
 * against a set of app keys the caller supplies. encode and decode share one Json configuration.
 */
package com.talritix.launcher.core.backup

import com.talritix.launcher.core.database.CategoryOverrideEntity
import com.talritix.launcher.core.database.ItemEntity
import com.talritix.launcher.core.model.ItemType
import com.talritix.launcher.core.preferences.UserPrefs
import kotlinx.serialization.json.Json

/**
 * Backup (de)serialization for the home layout, user preferences and category
 * overrides.
 *
 * [json] ignores unknown keys, so a file with extra fields still decodes.
 */
object BackupCodec {

    /**
     * Shared by encode and decode. encodeDefaults writes every field even when it equals its
     * default, so each backup lists all settings explicitly. prettyPrint produces indented text.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = true
    }

    /** Serialize the current state into backup JSON text. */
    fun encode(
        items: List<ItemEntity>,
        prefs: UserPrefs,
        categories: List<CategoryOverrideEntity>,
        now: Long = System.currentTimeMillis(),
    ): String {
        // createdAt defaults to the current wall-clock time; passing now gives a fixed timestamp.
        val file = BackupFile(
            createdAt = now,
            items = items.map {
                // Every item is written here, widgets included; toEntities leaves widget rows out
                // on restore.
                BackupItem(
                    id = it.id, container = it.container, page = it.page,
                    position = it.position, type = it.type, appKey = it.appKey,
                    folderId = it.folderId, title = it.title,
                    widgetProvider = it.widgetProvider, customWidget = it.customWidget,
                    spanX = it.spanX, spanY = it.spanY,
                )
            },
            prefs = BackupPrefs(
                appearance = prefs.appearance.name,
                tintArgb = prefs.tintArgb,
                iconStyle = prefs.iconStyle.name,
                iconTintArgb = prefs.iconTintArgb,
                showLabels = prefs.showLabels,
                gridDensity = prefs.gridDensity,
                iconScale = prefs.iconScale,
                layoutMode = prefs.layoutMode.name,
                wallpaperId = prefs.wallpaperId,
                dockRecentsOnInner = prefs.dockRecentsOnInner,
                newAppsToHome = prefs.newAppsToHome,
                searchWebEnabled = prefs.searchWebEnabled,
                controlCenterEnabled = prefs.controlCenterEnabled,
                islandEnabled = prefs.islandEnabled,
                reduceMotion = prefs.reduceMotion,
                hapticsEnabled = prefs.hapticsEnabled,
                iosIcons = prefs.iosIcons,
                iosStatusBar = prefs.iosStatusBar,
                appLibraryEnabled = prefs.appLibraryEnabled,
            ),
            categories = categories.map { BackupCategory(it.packageName, it.category) },
        )
        return json.encodeToString(BackupFile.serializer(), file)
    }

    /** Parse backup text. Throws on malformed input. */
    fun decode(text: String): BackupFile =
        json.decodeFromString(BackupFile.serializer(), text)

    /**
     * Convert backup items into Room entities, dropping widget items and app
     * entries whose key is not in [validAppKeys].
     */
    fun toEntities(file: BackupFile, validAppKeys: Set<String>): List<ItemEntity> =
        file.items
            .filter { it.type != ItemType.Widget.ordinal }
            .filter { it.appKey == null || it.appKey in validAppKeys }
            .map {
                // Example: with validAppKeys = {a}, items with appKey a or null are kept and an
                // item with appKey b is dropped. An item whose type equals the Widget ordinal is
                // dropped whatever its key. Because type is compared by ordinal, reordering
                // ItemType changes which stored rows count as widgets. Ids and positions are
                // copied unchanged.
                ItemEntity(
                    id = it.id, container = it.container, page = it.page,
                    position = it.position, type = it.type, appKey = it.appKey,
                    folderId = it.folderId, title = it.title,
                    widgetProvider = it.widgetProvider, customWidget = it.customWidget,
                    spanX = it.spanX, spanY = it.spanY,
                )
            }
}
