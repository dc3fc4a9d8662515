/*
 * Exercises the Room database built by AppModule.database on Robolectric's on-disk SQLite. Rows
 * are written through the items, launchHistory and categoryOverrides DAOs, the file is closed and
 * reopened, and reads, tree building, updates and deletes are then checked on the reopened
 * instance. The second test adds a failing trigger to show that replaceAll is all-or-nothing. Each
 * test closes its database, so the next open starts again from the file.
 */
package com.talritix.launcher.core

import android.database.sqlite.SQLiteDatabase
import com.talritix.launcher.app.AppModule
import com.talritix.launcher.appContext
import com.talritix.launcher.core.database.CategoryOverrideEntity
import com.talritix.launcher.core.database.ItemEntity
import com.talritix.launcher.core.database.LaunchHistoryEntity
import com.talritix.launcher.core.database.toModelTree
import com.talritix.launcher.core.model.Container
import com.talritix.launcher.core.model.ItemType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    @Test
    fun homeLayoutIsStoredAndReadBack() = runBlocking {
        val db = AppModule.database(appContext)
        // insert returns the generated row id, which the child row uses as folderId to nest under
        // this folder.
        val folderId = db.items().insert(ItemEntity(container = Container.Home.ordinal, page = 1, position = 3, type = ItemType.Folder.ordinal, title = "Work"))
        db.items().insertAll(listOf(
            ItemEntity(container = Container.Folder.ordinal, position = 0, type = ItemType.App.ordinal, appKey = "a.b/a.b.Main", folderId = folderId),
            ItemEntity(container = Container.Dock.ordinal, type = ItemType.CustomWidget.ordinal, customWidget = "Clock", spanX = 2, spanY = 2),
        ))
        db.launchHistory().upsert(LaunchHistoryEntity(appKey = "a.b/a.b.Main", lastLaunch = 5, count = 1))
        db.launchHistory().upsert(LaunchHistoryEntity(appKey = "c.d/c.d.Main", lastLaunch = 9, count = 2))
        db.categoryOverrides().upsert(CategoryOverrideEntity("a.b", "Games"))
        // Same package again: the upsert replaces Games with Travel instead of adding a second
        // row.
        db.categoryOverrides().upsert(CategoryOverrideEntity("a.b", "Travel"))
        db.close()
        // A database stored at the declared schema version opens as it is.
        SQLiteDatabase.openDatabase(appContext.getDatabasePath("ifold.db").path, null, SQLiteDatabase.OPEN_READWRITE)
            .apply { version = 3 }.close()

        val again = AppModule.database(appContext)
        val rows = again.items().all()
        // Rows were inserted as Home, Folder, Dock, but all() returns them as Home, Dock, Folder,
        // not in insertion order.
        assertEquals(listOf(Container.Home, Container.Dock, Container.Folder).map { it.ordinal }, rows.map { it.container })
        assertEquals(rows, again.items().observeAll().first())
        // toModelTree nests folder children under their folder, which leaves two top-level nodes:
        // the Work folder and the untitled clock.
        val tree = rows.toModelTree()
        assertEquals(listOf("Work", null), tree.map { it.title })
        assertEquals(listOf("a.b/a.b.Main"), tree[0].children.map { it.appKey })
        assertEquals(2, tree[1].spanX)
        again.items().update(rows[0].copy(title = "Play"))
        // Removes the app row whose key starts with a.b/, which leaves only the renamed folder and
        // the clock.
        again.items().deleteByPackage("a.b/")
        assertEquals(listOf("Play", null), again.items().all().map { it.title })
        // observeRecent(1) keeps only the latest launch: c.d at time 9 beats a.b at time 5.
        assertEquals(listOf("c.d/c.d.Main"), again.launchHistory().observeRecent(1).first().map { it.appKey })
        // Unlike the items DAO, this DAO is given the prefix with a trailing % wildcard.
        again.launchHistory().deleteByPackage("a.b/%")
        assertNull(again.launchHistory().byKey("a.b/a.b.Main"))
        assertEquals(listOf(CategoryOverrideEntity("a.b", "Travel")), again.categoryOverrides().all())
        again.close()
    }

    @Test
    fun replaceAllRollsBackWhenAnInsertFails() = runBlocking {
        val db = AppModule.database(appContext)
        val old = ItemEntity(id = 7, container = Container.Home.ordinal, type = ItemType.App.ordinal, appKey = "old/old.Main")
        db.items().insert(old)
        // The trigger aborts any insert whose appKey is bad, so the second insert inside
        // replaceAll throws.
        db.openHelper.writableDatabase.execSQL(
            "CREATE TRIGGER fail BEFORE INSERT ON items WHEN NEW.appKey = 'bad' BEGIN SELECT RAISE(ABORT, 'bad'); END")
        val good = ItemEntity(container = Container.Dock.ordinal, type = ItemType.App.ordinal, appKey = "new/new.Main")
        val bad = good.copy(appKey = "bad")
        assertTrue(runCatching { db.items().replaceAll(listOf(good, bad)) }.isFailure)
        // The old row is still there on its own, so the delete and the first insert were rolled
        // back along with the failing insert.
        assertEquals(listOf(old), db.items().all())
        // Without the bad row, the same call replaces old with good.
        db.items().replaceAll(listOf(good))
        assertEquals(listOf("new/new.Main"), db.items().all().map { it.appKey })
        db.close()
    }
}
