package com.talritix.launcher.home

import androidx.room.withTransaction
import com.talritix.launcher.core.database.IFoldDatabase
import com.talritix.launcher.core.database.ItemDao
import com.talritix.launcher.core.database.ItemEntity
import com.talritix.launcher.core.model.AppInfo
import com.talritix.launcher.core.model.Container
import com.talritix.launcher.core.model.CustomWidgetKind
import com.talritix.launcher.core.model.HomeItem
import com.talritix.launcher.core.model.ItemType
import com.talritix.launcher.core.platform.AppRepository
import com.talritix.launcher.core.preferences.UserPreferences
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The single owner of the home-screen layout.
 *
 * It exposes the persisted grid as [HomeItem] values. Every mutation (move, folder
 * merge, removal, rename) lives here and runs under one mutex; the multi-step ones
 * also run inside a Room transaction so the layout stays consistent.
 */
@Singleton
class HomeRepository @Inject constructor(
    private val db: IFoldDatabase,
    internal val dao: ItemDao,
    internal val apps: AppRepository,
    internal val prefs: UserPreferences,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the package-event collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val mutex = Mutex()

    /** The whole layout, mapped to models. */
    val items: Flow<List<HomeItem>> = ModelTreeFlow(dao.observeAll())

    init {
        // Removing an app from the device must also drop it from the layout.
        // Installs and changes are followed too (PackageEventCollector), each under the same mutex
        // as every edit, so they never interleave with a move or merge.
        scope.launch {
            apps.events.collect(PackageEventCollector(this@HomeRepository))
        }
    }

    /**
     * Seeds the first-launch layout: the dock gets the default dock apps and the
     * remaining apps fill the home pages, everyday apps first and the rest A→Z.
     * No-op once the layout exists.
     */
    suspend fun populateIfEmpty() = mutex.withLock {
        // Any existing row, even a lone widget, counts as an existing layout.
        if (dao.count() > 0) return@withLock
        if (!apps.loaded.value) apps.reload()
        val available = apps.apps.value
        val dockKeys = apps.defaultDockKeys()

        val entities = mutableListOf<ItemEntity>()

        // Dock: the default dock apps, in order.
        dockKeys.forEachIndexed { index, key ->
            entities += ItemEntity(
                container = Container.Dock.ordinal,
                position = index,
                type = ItemType.App.ordinal,
                appKey = key,
            )
        }

        // Home: everything else, with the everyday apps pulled up to the front and
        // the rest sorted A→Z.
        val remaining = available.filter { it.key !in dockKeys }
        // The sort key is the app's index in priority, with unlisted apps at Int.MAX_VALUE, so
        // listed apps come first in list order and ties fall back to the lowercase label. With
        // pageSize 24, sorted index 25 lands on page 1, position 1.
        remaining.sortedWith(
            compareBy<AppInfo>(
                { priority.indexOf(it.packageName).takeIf { i -> i >= 0 } ?: Int.MAX_VALUE },
                { it.label.lowercase() },
            )
        ).forEachIndexed { index, app ->
            entities += ItemEntity(
                container = Container.Home.ordinal,
                page = index / pageSize,
                position = index % pageSize,
                type = ItemType.App.ordinal,
                appKey = app.key,
            )
        }

        dao.insertAll(entities)
    }

    /** Packages surfaced first on a fresh layout, in this order. */
    private val priority = listOf(
        "com.samsung.android.calendar",
        "com.google.android.calendar",
        "com.sec.android.gallery3d",
        "com.google.android.apps.photos",
        "com.sec.android.app.clockpackage",
        "com.google.android.deskclock",
        "com.android.settings",
        "com.google.android.apps.maps",
        "com.sec.android.daemonapp",
        "com.samsung.android.app.notes",
        "com.google.android.keep",
        "com.samsung.android.email.provider",
        "com.google.android.gm",
        "com.sec.android.app.popupcalculator",
        "com.google.android.calculator",
        "com.android.vending",
        "com.sec.android.app.myfiles",
        "com.samsung.android.app.reminder",
        "com.google.android.youtube",
        "com.spotify.music",
        "com.samsung.android.voicerecorder",
        "com.sec.android.app.voicenote",
        "com.samsung.android.oneconnect",
        "com.google.android.apps.tachyon",
    )

    /** Items per home page. */
    private val pageSize = 24

    /** Appends an app to the end of the home screen unless it is already placed outside the dock. */
    suspend fun addAppToHome(app: AppInfo) = mutex.withLock {
        // Only a non-dock row counts as placed. An app filed inside a folder counts, because its
        // container is Folder. An app that sits only in the dock is still appended to home.
        val onHome = dao.byAppKey(app.key).any { it.container != Container.Dock.ordinal }
        if (!onHome) appendToHome(app.key)
    }

    internal suspend fun appendToHome(appKey: String) {
        val lastPage = maxHomePage()
        val countOnLast = dao.all().count { it.container == Container.Home.ordinal && it.page == lastPage }
        // This counts rows, not grid cells, so a widget counts as one item whatever its span. A
        // full last page of 24 sends the app to the next page at position 0.
        val (page, position) = if (countOnLast >= pageSize) {
            lastPage + 1 to 0
        } else {
            lastPage to maxPositionOnPage(lastPage) + 1
        }
        dao.insert(
            ItemEntity(container = Container.Home.ordinal, page = page, position = position, type = ItemType.App.ordinal, appKey = appKey)
        )
    }

    /** Moves an item to a new place, then compacts the affected groups. */
    suspend fun move(itemId: Long, container: Container, page: Int, index: Int, folderId: Long? = null) = mutex.withLock {
        db.withTransaction {
            val item = dao.byId(itemId) ?: return@withTransaction
            val all = dao.all()
            // The moved item is excluded so a move within its own group doesn't count it twice.
            // The page is matched only for Home, and the folder only for Folder; Dock takes every
            // dock row.
            val group = all
                .filter {
                    it.id != itemId &&
                        it.container == container.ordinal &&
                        (container != Container.Home || it.page == page) &&
                        (container != Container.Folder || it.folderId == folderId)
                }
                .sortedWith(MoveSortedByPosition())
                .toMutableList()
            // Outside Home the page is reset to 0, and outside a folder folderId is cleared, so
            // stale values never match a group filter later.
            val moved = item.copy(
                container = container.ordinal,
                page = if (container == Container.Home) page else 0,
                folderId = if (container == Container.Folder) folderId else null,
            )
            // The index is clamped to the group's size. With 3 siblings, index 10 appends at 3,
            // and a negative index goes to 0.
            group.add(index.coerceIn(0, group.size), moved)
            // Rewrites the whole target group to positions 0..n-1 with the moved item included.
            dao.updateAll(group.mapIndexed { i, entity -> entity.copy(position = i) })
            // Close the gap in the group it left behind (within one group the rewrite closed it).
            if (moved.container != item.container || moved.page != item.page || moved.folderId != item.folderId) {
                renumber(all, item)
            }
            cleanupEmptyFolders()
        }
    }

    /** Compacts the siblings that originally shared a container/page/folder with [source]. */
    private suspend fun renumber(all: List<ItemEntity>, source: ItemEntity) {
        // Siblings must match container, page and folderId exactly. Their order is kept and they
        // are renumbered from 0.
        val siblings = all
            .filter {
                it.id != source.id &&
                    it.container == source.container &&
                    it.page == source.page &&
                    it.folderId == source.folderId
            }
            .sortedWith(RenumberSortedByPosition())
        dao.updateAll(siblings.mapIndexed { i, entity -> entity.copy(position = i) })
    }

    /**
     * Drops [draggedId] into a folder. Dropping onto another app's cell creates a new
     * folder out of the two; dropping onto an existing folder files it inside it.
     *
     * @return the folder id, or null when the drop doesn't form a folder.
     */
    suspend fun mergeIntoFolder(draggedId: Long, targetId: Long): Long? = mutex.withLock {
        db.withTransaction {
            val dragged = dao.byId(draggedId) ?: return@withTransaction null
            val target = dao.byId(targetId) ?: return@withTransaction null
            // Only apps can be filed. Dragging a folder or widget returns null and changes
            // nothing.
            if (dragged.type != ItemType.App.ordinal) return@withTransaction null

            val folderId = when (target.type) {
                ItemType.Folder.ordinal -> target.id
                ItemType.App.ordinal -> {
                    // The copy keeps the target's container, page and position, so the new folder
                    // occupies the target's cell.
                    val folder = target.copy(id = 0, type = ItemType.Folder.ordinal, appKey = null, title = "Folder")
                    val newId = dao.insert(folder)
                    // The target becomes the folder's first item; the folder takes its old cell.
                    dao.update(
                        target.copy(
                            container = Container.Folder.ordinal,
                            page = 0,
                            position = 0,
                            folderId = newId,
                        )
                    )
                    newId
                }
                else -> return@withTransaction null
            }

            // This snapshot is taken after the target has been moved into the folder but before
            // the dragged app moves. If both shared a cell group, the renumber below sees neither
            // of them, so both gaps close at once.
            val all = dao.all()
            // Appends after the last child. In a freshly made folder the target sits at 0, so the
            // dragged app lands at 1.
            val position = maxPositionInFolder(folderId) + 1
            dao.update(
                dragged.copy(
                    container = Container.Folder.ordinal,
                    page = 0,
                    position = position,
                    folderId = folderId,
                )
            )
            renumber(all, dragged) // close the gap where the dragged app used to sit
            // A folder the dragged app left with one child collapses, as after a move.
            cleanupEmptyFolders()
            folderId
        }
    }

    suspend fun renameFolder(folderId: Long, title: String) = mutex.withLock {
        // A blank title falls back to "Folder", the same title new folders get. A missing id is a
        // no-op.
        dao.byId(folderId)?.let { dao.update(it.copy(title = title.ifBlank { "Folder" })) }
    }

    /** Removes an item from the layout without touching the installed app. */
    suspend fun removeFromHome(itemId: Long) = mutex.withLock {
        db.withTransaction {
            val item = dao.byId(itemId) ?: return@withTransaction
            // A folder's contents are deleted with it, not lifted back out.
            if (item.type == ItemType.Folder.ordinal) dao.all().filter { it.folderId == item.id }.forEach { dao.deleteById(it.id) }
            dao.deleteById(item.id)
            renumber(dao.all() + item, item)
            cleanupEmptyFolders()
        }
    }

    /** Places an app widget on the given home page. */
    suspend fun addWidget(
        appWidgetId: Int,
        provider: String,
        spanX: Int,
        spanY: Int,
        page: Int,
    ): Long = mutex.withLock {
        // This has no page-full check, unlike appendToHome, so the page can hold more than
        // pageSize items.
        dao.insert(
            ItemEntity(
                container = Container.Home.ordinal,
                page = page,
                position = maxPositionOnPage(page) + 1,
                type = ItemType.Widget.ordinal,
                appWidgetId = appWidgetId,
                widgetProvider = provider,
                spanX = spanX,
                spanY = spanY,
            )
        )
    }

    /** Places a built-in custom widget on the given home page. */
    suspend fun addCustomWidget(kind: CustomWidgetKind, page: Int): Long =
        mutex.withLock {
            dao.insert(
                ItemEntity(
                    container = Container.Home.ordinal,
                    page = page,
                    position = maxPositionOnPage(page) + 1,
                    type = ItemType.CustomWidget.ordinal,
                    title = kind.title,
                    customWidget = kind.name,
                    spanX = kind.spanX,
                    spanY = kind.spanY,
                )
            )
        }

    suspend fun resizeWidget(itemId: Long, spanX: Int, spanY: Int) = mutex.withLock {
        dao.byId(itemId)?.let { dao.update(it.copy(spanX = spanX, spanY = spanY)) }
    }

    /** Switches a custom widget's kind in place, resetting to its default span. */
    suspend fun setCustomWidgetKind(itemId: Long, kind: CustomWidgetKind) = mutex.withLock {
        // Changing the kind discards any earlier resize and uses the new kind's default span.
        dao.byId(itemId)?.let {
            dao.update(it.copy(customWidget = kind.name, spanX = kind.spanX, spanY = kind.spanY))
        }
    }

    /** Number of home pages currently in use. */
    suspend fun pageCount(): Int = maxHomePage() + 1

    /*
     * ItemDao's max queries filter on container ids (-100, a folder's id) that the rows don't hold:
     * rows hold the Container ordinal and a separate folderId, so these read the rows instead.
     */

    /** Highest page holding a home item; 0 when home is empty. */
    private suspend fun maxHomePage(): Int =
        dao.all().filter { it.container == Container.Home.ordinal }.maxOfOrNull { it.page } ?: 0

    /** Highest position on home [page]; -1 when the page is empty. */
    private suspend fun maxPositionOnPage(page: Int): Int =
        dao.all().filter { it.container == Container.Home.ordinal && it.page == page }.maxOfOrNull { it.position } ?: -1

    /** Highest position inside folder [folderId]; -1 when it is empty. */
    private suspend fun maxPositionInFolder(folderId: Long): Int =
        dao.all().filter { it.folderId == folderId }.maxOfOrNull { it.position } ?: -1

    /** Folders reduced to one app collapse into it; empty ones vanish. */
    internal suspend fun cleanupEmptyFolders() {
        // Uses one snapshot for the whole pass. A folder with two or more children is left as is.
        val all = dao.all()
        all.filter { it.type == ItemType.Folder.ordinal }.forEach { folder ->
            val children = all.filter { it.folderId == folder.id }
            when (children.size) {
                0 -> dao.deleteById(folder.id)
                1 -> {
                    // Lift the lone app back out into the folder's slot.
                    val only = children.first()
                    // The lone child inherits the folder's container, page and position, so it
                    // fills exactly the folder's cell.
                    dao.update(
                        only.copy(
                            container = folder.container,
                            page = folder.page,
                            position = folder.position,
                            folderId = null,
                        )
                    )
                    dao.deleteById(folder.id)
                }
            }
        }
        // After removing empty folders, compact page indices: if any home page
        // was left with nothing on it, renumber the used pages down to a contiguous
        // 0..n range so no stale blank page lingers.
        val afterFolders = dao.all()
        // Only Home rows carry a meaningful page. Dock and folder rows keep page 0 and are never
        // remapped.
        val usedPages = afterFolders
            .filter { it.container == Container.Home.ordinal }
            .map { it.page }
            .distinct()
            .sorted()
        // Remapping is skipped when there are no home rows or the pages already run 0..n-1. For
        // example, pages [0, 2, 3] remap 2→1 and 3→2.
        if (usedPages.isNotEmpty() && usedPages != usedPages.indices.toList()) {
            val remap = usedPages.withIndex().associate { (i, p) -> p to i }
            dao.updateAll(
                dao.all()
                    .filter { it.container == Container.Home.ordinal }
                    .map { it.copy(page = remap[it.page] ?: it.page) }
            )
        }
    }

    /** Wipes the launcher layout. */
    suspend fun resetLayout() = mutex.withLock { dao.clear() }

    // Snapshot/restore the whole layout.
    suspend fun snapshot(): List<ItemEntity> = dao.all()

    suspend fun restore(items: List<ItemEntity>) = mutex.withLock {
        dao.replaceAll(items)
    }
}
