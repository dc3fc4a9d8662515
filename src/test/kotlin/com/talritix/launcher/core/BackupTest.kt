/*
 * Checks the backup round trip: BackupCodec.encode turns item rows, user prefs and category
 * overrides into text, decode parses that text back into a file object, and toEntities rebuilds
 * the rows while leaving out what cannot be restored on this device. The three fixture rows are a
 * folder on home page 1, an app inside it linked through folderId, and a 2×2 custom clock widget.
 */
package com.talritix.launcher.core

import com.talritix.launcher.core.backup.BackupCategory
import com.talritix.launcher.core.backup.BackupCodec
import com.talritix.launcher.core.database.CategoryOverrideEntity
import com.talritix.launcher.core.database.ItemEntity
import com.talritix.launcher.core.model.Container
import com.talritix.launcher.core.model.IconStyle
import com.talritix.launcher.core.model.ItemType
import com.talritix.launcher.core.preferences.UserPrefs
import com.talritix.launcher.design.theme.AppearanceMode
import org.junit.Assert.assertEquals
import org.junit.Test

class BackupTest {
    private val folder = ItemEntity(id = 1, container = Container.Home.ordinal, page = 1, position = 4, type = ItemType.Folder.ordinal, title = "Work")
    private val child = ItemEntity(id = 2, container = Container.Folder.ordinal, type = ItemType.App.ordinal, appKey = "a.b/a.b.Main", folderId = 1)
    private val clock = ItemEntity(id = 3, container = Container.Home.ordinal, type = ItemType.CustomWidget.ordinal, customWidget = "Clock", spanX = 2, spanY = 2)

    @Test
    fun backupIsWrittenAndReadBack() {
        val prefs = UserPrefs(appearance = AppearanceMode.Dark, iconStyle = IconStyle.Clear, tintArgb = 0xFF30D158L, wallpaperId = "mesh_sky", appLibraryEnabled = true)
        // now pins the creation time so createdAt can be compared exactly; the single override
        // maps package a.b to Games.
        val text = BackupCodec.encode(listOf(folder, child, clock), prefs, listOf(CategoryOverrideEntity("a.b", "Games")), now = 42)
        val file = BackupCodec.decode(text)
        assertEquals(42L, file.createdAt)
        // The installed set holds the child's app key, so all three rows come back unchanged and
        // in the same order.
        assertEquals(listOf(folder, child, clock), BackupCodec.toEntities(file, setOf("a.b/a.b.Main")))
        with(file.prefs) {
            // Prefs travel as enum names; layoutMode was never set, so the name of its default,
            // Adaptive, is what was written.
            assertEquals(listOf("Dark", "Clear", "Adaptive", "mesh_sky"), listOf(appearance, iconStyle, layoutMode, wallpaperId))
            assertEquals(0xFF30D158L, tintArgb)
            assertEquals(true, appLibraryEnabled)
        }
        assertEquals(listOf(BackupCategory("a.b", "Games")), file.categories)
    }

    @Test
    fun toEntitiesDropsUninstalledAppsAndWidgets() {
        val gone = child.copy(id = 4, appKey = "gone/gone.Main")
        // The widget carries an appWidgetId, and the next assertions expect it dropped whatever
        // the installed set holds.
        val widget = ItemEntity(id = 5, container = Container.Home.ordinal, type = ItemType.Widget.ordinal, appWidgetId = 9, widgetProvider = "w/w.P")
        val file = BackupCodec.decode(BackupCodec.encode(listOf(folder, child, gone, widget, clock), UserPrefs(), emptyList()))
        // gone's key is not in the installed set and the widget is dropped, so only folder, child
        // and clock survive.
        assertEquals(listOf(folder, child, clock), BackupCodec.toEntities(file, setOf("a.b/a.b.Main")))
        // With nothing installed the child app goes too, yet the folder stays even though it is
        // left empty.
        assertEquals(listOf(folder, clock), BackupCodec.toEntities(file, emptySet()))
    }
}
