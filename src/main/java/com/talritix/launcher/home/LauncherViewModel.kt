/*
 * Builds the home screen's whole state and routes user actions to the repositories and platform
 * services behind it. A single combined flow merges preferences, installed apps, home items,
 * recent apps and the wallpaper into one state. Transient UI such as the overlay, edit mode,
 * context menu, drag session and current page lives in Compose state beside it. A drag goes
 * through startDrag, then repeated dragMoved and updateDrag calls that hit-test, hold merge
 * targets and flip pages, and ends in endDrag, which commits through commitDrop, or in cancelDrag.
 * Preference, wallpaper and backup actions run in viewModelScope and invalidate the icon cache
 * when icon style or tint may have changed.
 */
package com.talritix.launcher.home

import android.content.Context
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talritix.launcher.core.backup.BackupCodec
import com.talritix.launcher.core.database.CategoryOverrideDao
import com.talritix.launcher.core.database.CategoryOverrideEntity
import com.talritix.launcher.core.model.AppCategory
import com.talritix.launcher.core.model.AppInfo
import com.talritix.launcher.core.model.Container
import com.talritix.launcher.core.model.CustomWidgetKind
import com.talritix.launcher.core.model.HomeItem
import com.talritix.launcher.core.model.IconStyle
import com.talritix.launcher.core.model.ItemType
import com.talritix.launcher.core.model.LayoutMode
import com.talritix.launcher.core.platform.AppRepository
import com.talritix.launcher.core.platform.DefaultHomeManager
import com.talritix.launcher.core.platform.IconCache
import com.talritix.launcher.core.platform.IosIconSource
import com.talritix.launcher.core.platform.SystemControls
import com.talritix.launcher.core.platform.WallpaperRepository
import com.talritix.launcher.core.preferences.UserPreferences
import com.talritix.launcher.core.preferences.UserPrefs
import com.talritix.launcher.design.theme.AppearanceMode
import com.talritix.launcher.dragdrop.DropTargets
import com.talritix.launcher.dragdrop.HomeMetrics
import com.talritix.launcher.library.search.SearchRanker
import com.talritix.launcher.overlays.liveactivities.MediaHub
import com.talritix.launcher.widgets.host.WidgetHost
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Central launcher state holder for the home screen. Everything observable is a
 * [StateFlow]/Compose state.
 */
@HiltViewModel
class LauncherViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val prefsStore: UserPreferences,
    private val appRepo: AppRepository,
    private val homeRepo: HomeRepository,
    private val wallpapers: WallpaperRepository,
    private val defaultHome: DefaultHomeManager,
    private val overrides: CategoryOverrideDao,
    val icons: IconCache,
    val iosIcons: IosIconSource,
    val widgets: WidgetHost,
    val controls: SystemControls,
    val media: MediaHub,
) : ViewModel() {

    /**
     * Any emission from one of the five sources rebuilds the state through combineLauncherState.
     * The flow emits only after every source has emitted once, and until then it holds an empty
     * LauncherState(). Eager sharing starts collection at construction, so state.value is readable
     * at once. Recents are capped by the 8 passed to recentApps.
     */
    val state: StateFlow<LauncherState> = combine(
        prefsStore.prefs,
        appRepo.apps,
        homeRepo.items,
        appRepo.recentApps(8),
        wallpapers.current,
    ) { prefs, apps, items, recent, wallpaper ->
        combineLauncherState(prefs, apps, items, recent, wallpaper)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, LauncherState())

    /** Whether Settings' "iOS icons" toggle is on. */
    val useIosIcons: StateFlow<Boolean> = prefsStore.prefs
        .map { it.iosIcons }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * Only one overlay is open at a time; opening another replaces it, and closeOverlays resets it
     * to None.
     */
    var overlay: Overlay by mutableStateOf<Overlay>(Overlay.None)
        private set
    var editMode by mutableStateOf(false)
        private set
    var contextMenu: ContextMenuTarget? by mutableStateOf(null)
        private set
    /**
     * This is non-null only between startDrag and endDrag, cancelDrag or exitEditMode. The delayed
     * jobs in updateDrag compare against it by identity (===) to tell whether their session is
     * still the live one.
     */
    var drag: DragSession? by mutableStateOf(null)
        private set

    /** Current home page. Owned here so drags can schedule page-flips during their lifecycle. */
    var currentPage by mutableStateOf(0)
    var searchQuery by mutableStateOf("")

    /** Home grid layout metrics, read by drag hit-testing. */
    val metrics = HomeMetrics()

    /** Edge-proximity band in px used when hit-testing drags for page flips. */
    var edgePx: Float = 60f

    /** Whether this launcher is currently the default home app. */
    var isDefaultHome by mutableStateOf(defaultHome.isDefaultHome())
        private set

    /** Flashlight state, fed from [SystemControls.torchState]. */
    val torchOn = MutableStateFlow(false)
    var settingsOpen by mutableStateOf(false)
        private set

    /** Settings route to open directly when [settingsOpen] flips. */
    var settingsRoute: String? by mutableStateOf(null)
        private set
    /** True while an icon is being pressed. */
    var iconPressed by mutableStateOf(false)

    /**
     * Null means no page flip is pending. updateDrag uses this to start at most one flip job per
     * edge dwell.
     */
    private var pageFlipJob: Job? = null
    /**
     * mergeCandidate holds the target id the pointer is currently dwelling on, and mergeJob is the
     * delayed job that will commit that merge target to the session.
     */
    private var mergeJob: Job? = null
    private var mergeCandidate: Long? = null

    /** Whether the open folder is currently out of the drawing path because its item is being dragged. */
    var folderHiddenForDrag by mutableStateOf(false)
        private set

    /**
     * Starts four independent collectors, all of which live as long as viewModelScope.
     */
    init {
        // Keep iOS icon variants in step with the toggle and the installed apps.
        viewModelScope.launch {
            // Re-runs whenever either the toggle or the app list emits, so newly installed apps
            // also get their variant.
            combine(useIosIcons, appRepo.apps) { useIos, apps -> useIos to apps }
                .collect { (useIos, apps) -> iosIcons.setEnabled(useIos, apps) }
        }
        // Runs once: it loads the wallpaper saved in the first preferences snapshot and then seeds
        // the home layout if it is empty. Both steps run in sequence in one coroutine.
        viewModelScope.launch {
            val prefs = prefsStore.prefs.first()
            wallpapers.load(prefs.wallpaperId)
            homeRepo.populateIfEmpty()
        }
        // Invalidate icon cache when icon prefs change
        viewModelScope.launch {
            // The previous emission is kept so that only a real change triggers invalidation. The
            // first emission only records itself. For example, a style change from Default to
            // another style, or a tint change, clears the cache, while a change to showLabels
            // alone does not.
            var last: UserPrefs? = null
            prefsStore.prefs.collect { p ->
                val prior = last
                last = p
                if (prior != null &&
                    (prior.iconStyle != p.iconStyle || prior.iconTintArgb != p.iconTintArgb)
                ) {
                    icons.invalidateAll()
                }
            }
        }

        viewModelScope.launch {
            // Each torch state from SystemControls is re-emitted into torchOn.
            controls.torchState().collect(torchOn::emit)
        }
    }

    /** Drop cached icons and refresh the iOS icon set for the current apps. */
    fun refreshIosIcons() {
        // The cache is cleared before the refresh, so the icons that follow are rebuilt and not
        // served from stale entries.
        icons.invalidateAll()
        iosIcons.refresh(state.value.apps)
    }

    /** Re-read the default-home role. */
    fun refreshDefaultHome() { isDefaultHome = defaultHome.isDefaultHome() }

    /** Intent asking the system for the default-home role. */
    fun requestDefaultHomeIntent() = defaultHome.requestIntent()

    /** Open the system home-app settings. */
    fun openHomeSettings() = defaultHome.openHomeSettings()

    /** Re-evaluate the drag target for the given pointer position. */
    fun dragMoved(pointer: Offset) {
        // Does nothing when no drag is active.
        val session = drag ?: return
        val folderOpen = overlay is Overlay.Folder
        // When the drag leaves the open folder, hide the folder and hit-test against the home grid.
        val releaseHit = DropTargets.hitTest(
            metrics, pointer, session.item, currentPage, folderOpen, edgePx,
        )
        if (releaseHit.leftFolder) {
            folderHiddenForDrag = true
            val next = DropTargets.hitTest(
                metrics, pointer, session.item, currentPage, false, edgePx,
            )
            updateDrag(pointer, next.target, next.atEdge, metrics.renderedPages.size)
            return
        }
        // Once hidden for this drag, the folder stays out of hit-testing even if the pointer
        // returns over it, for as long as the Folder overlay is still set.
        if (folderHiddenForDrag && folderOpen) {
            // The folder is already hidden for this drag: keep hit-testing the home grid.
            val next = DropTargets.hitTest(
                metrics, pointer, session.item, currentPage, false, edgePx,
            )
            updateDrag(pointer, next.target, next.atEdge, metrics.renderedPages.size)
            return
        }
        updateDrag(pointer, releaseHit.target, releaseHit.atEdge, metrics.renderedPages.size)
    }

    // ── Derived

    fun app(key: String?): AppInfo? = key?.let { state.value.appsByKey[it] }

    // ── Navigation actions

    fun launch(app: AppInfo, bounds: Rect? = null) {
        // The system Settings app opens the launcher's own settings panel instead.
        if (appRepo.isSettingsApp(app)) {
            // The launcher's own settings panel opens in place of the system app, and the app is
            // not launched.
            openSettings()
            return
        }
        appRepo.launch(app, bounds)
        closeOverlays()
    }

    /**
     * For an App item, the key is resolved through appsByKey; an unknown or missing key does
     * nothing. A Folder opens its overlay, and every other item type is ignored.
     */
    fun launchItem(item: HomeItem, bounds: Rect? = null) {
        when (item.type) {
            ItemType.App -> app(item.appKey)?.let { launch(it, bounds) }
            ItemType.Folder -> openFolder(item.id)
            else -> Unit
        }
    }

    fun openAppInfo(app: AppInfo) = appRepo.openAppInfo(app)

    fun uninstall(app: AppInfo) = appRepo.uninstall(app)

    fun shortcuts(app: AppInfo) = appRepo.shortcuts(app)

    fun startShortcut(app: AppInfo, s: ShortcutInfo) {
        appRepo.startShortcut(app, s, null)
        closeOverlays()
    }

    fun shortcutIcon(s: ShortcutInfo) =
        appRepo.shortcutIcon(s, 480)

    /**
     * The current icon style, tint (converted with toInt) and iOS flag are passed to the cache
     * along with the app.
     */
    suspend fun icon(app: AppInfo): ImageBitmap? {
        val p = state.value.prefs
        return icons.icon(app, p.iconStyle, p.iconTintArgb.toInt(), p.iosIcons)
    }

    /**
     * Non-suspending lookup with the same style, tint and iOS flag as icon(), so the UI can draw
     * from the cache without waiting.
     */
    fun cachedIcon(app: AppInfo): ImageBitmap? {
        val p = state.value.prefs
        return icons.cached(app.key, p.iconStyle, p.iconTintArgb.toInt(), p.iosIcons)
    }

    /**
     * Ranks against the current app list and passes the keys of recent apps in their current order
     * as extra ranking input.
     */
    fun search(query: String): List<AppInfo> =
        SearchRanker.rank(state.value.apps, query, state.value.recent.map { it.key })

    fun webSearch(query: String) {
        controls.openWebSearch(query)
        closeOverlays()
    }

    fun addToHome(app: AppInfo) = viewModelScope.launch { homeRepo.addAppToHome(app) }

    /**
     * The override is keyed by package name and stores the enum's name as a string; upsert
     * replaces any earlier choice for that package.
     */
    fun setCategory(app: AppInfo, category: AppCategory) = viewModelScope.launch {
        overrides.upsert(CategoryOverrideEntity(app.packageName, category.name))
    }

    // ── Overlays / sheets

    fun openSettings(route: String? = null) {
        // Overlays close first so nothing remains above home once the panel shows. The route is
        // set before the panel opens, so the panel sees it when settingsOpen flips.
        closeOverlays()
        settingsRoute = route
        settingsOpen = true
    }
    fun closeSettings() {
        settingsOpen = false
        settingsRoute = null
    }

    /** Settings' "Return Home": close the panel and everything above the home surface. */
    fun returnHome() {
        // Clears settings, overlays, any pending removal dialog and edit mode, and with it any
        // drag session.
        closeSettings()
        closeOverlays()
        dismissRemove()
        exitEditMode()
    }

    fun openSearch() {
        overlay = Overlay.Search
        // Each opening of search starts with an empty query.
        searchQuery = ""
    }

    fun openControlCenter() {
        // When the control center is disabled in preferences, this is a no-op.
        if (state.value.prefs.controlCenterEnabled) overlay = Overlay.ControlCenter
    }

    fun openFolder(id: Long) { overlay = Overlay.Folder(id) }
    fun openCategory(c: AppCategory) { overlay = Overlay.Category(c) }
    fun openWidgetPicker() { overlay = Overlay.WidgetPicker }
    /**
     * Also resets folderHiddenForDrag, but leaves drag, edit mode and settings untouched.
     */
    fun closeOverlays() {
        overlay = Overlay.None
        contextMenu = null
        searchQuery = ""
        folderHiddenForDrag = false
    }

    fun showContextMenu(item: HomeItem, anchor: androidx.compose.ui.geometry.Rect) {
        contextMenu = ContextMenuTarget(item, anchor)
    }
    fun dismissContextMenu() { contextMenu = null }

    fun enterEditMode() { editMode = true; contextMenu = null }
    /**
     * Leaving edit mode also drops the drag session, without committing it.
     */
    fun exitEditMode() { editMode = false; drag = null }

    /** The item awaiting removal confirmation. */
    var removeDialog: HomeItem? by mutableStateOf(null)
        private set

    /** Open the removal confirmation for [item]. */
    fun askRemove(item: HomeItem) {
        contextMenu = null
        removeDialog = item
    }
    fun dismissRemove() { removeDialog = null }

    /** Remove the item from the home screen, then close the confirmation. */
    fun removeFromHome(item: HomeItem) = viewModelScope.launch {
        // The dialog closes only after the repository call returns. If the call throws, the dialog
        // stays open.
        homeRepo.removeFromHome(item.id)
        removeDialog = null
    }

    fun renameFolder(id: Long, title: String) = viewModelScope.launch {
        homeRepo.renameFolder(id, title)
    }

    fun addCustomWidget(kind: CustomWidgetKind) = viewModelScope.launch {
        // The page is capped at the last existing page. For example, currentPage 3 with pageCount
        // 3 gives page 2. currentPage can reach pageCount because page flips accept one page past
        // the end.
        val page = currentPage.coerceAtMost(state.value.pageCount - 1)
        homeRepo.addCustomWidget(kind, page)
        overlay = Overlay.None
    }

    fun addBoundWidget(appWidgetId: Int, provider: String, spanX: Int, spanY: Int) =
        viewModelScope.launch {
            val page = currentPage.coerceAtMost(state.value.pageCount - 1)
            homeRepo.addWidget(appWidgetId, provider, spanX, spanY, page)
            overlay = Overlay.None
        }

    fun resizeWidget(item: HomeItem, spanX: Int, spanY: Int) = viewModelScope.launch {
        homeRepo.resizeWidget(item.id, spanX, spanY)
        contextMenu = null
    }

    /** Swap a custom widget's content. */
    fun setCustomWidgetKind(item: HomeItem, kind: CustomWidgetKind) = viewModelScope.launch {
        homeRepo.setCustomWidgetKind(item.id, kind)
        contextMenu = null
    }

    fun removeWidget(item: HomeItem) = viewModelScope.launch {
        if (item.type == ItemType.Widget) {
            // Only bound widgets with a non-null appWidgetId release their host id. Custom widgets
            // go straight to removal.
            item.appWidgetId?.let(widgets::deleteId)
        }
        homeRepo.removeFromHome(item.id)
        removeDialog = null
    }

    // ── Drag sessions

    fun startDrag(item: HomeItem, pointer: Offset, iconSizePx: Float, icon: ImageBitmap?) {
        // Records where the item came from (container, folder and page). The pointer is set after
        // construction through apply. Starting a drag also enters edit mode and closes the context
        // menu.
        drag = DragSession(
            item = item,
            icon = icon,
            from = item.container,
            fromFolderId = item.folderId,
            fromPage = item.page,
            iconSizePx = iconSizePx,
        ).apply { this.pointer = pointer }
        editMode = true
        contextMenu = null
    }

    fun updateDrag(pointer: Offset, target: DropTarget?, atEdge: Int, pageCountNow: Int) {
        val session = drag ?: return
        session.pointer = pointer
        // Resolve merge-vs-insert with a short dwell so the UI does not flap per pixel.
        if (target is DropTarget.MergeInto) {
            if (mergeCandidate != target.targetId) {
                mergeCandidate = target.targetId
                mergeJob?.cancel()
                mergeJob = viewModelScope.launch {
                    delay(380)
                    // The timer applies its target only if the same session is still active and
                    // the candidate has not changed while it waited.
                    if (drag === session && mergeCandidate == target.targetId) {
                        // The preview keeps the layout it showed, so nothing moves under the finger.
                        if (session.target !is DropTarget.MergeInto) session.previewTarget = session.target
                        session.target = target
                    }
                }
            }
        } else {
            // Any non-merge target, including null, clears the candidate and takes effect at once.
            mergeCandidate = null
            mergeJob?.cancel()
            session.target = target
        }

        // Page-flip engine: dwell at edges to move between home pages.
        if (atEdge != 0) {
            if (pageFlipJob == null) {
                pageFlipJob = viewModelScope.launch {
                    delay(650)
                    val next = currentPage + atEdge
                    // The range is inclusive of pageCountNow. With 3 pages (0 to 2), currentPage 2
                    // and atEdge +1, the next page is 3 and the flip is accepted.
                    if (next in 0..pageCountNow) {
                        currentPage = next
                        // After the page changes, a 450 ms wait passes and then the drag is
                        // re-hit-tested at the unchanged pointer. pageFlipJob is still set during
                        // that call, so it cannot start a second flip; the next pointer move after
                        // the job clears can.
                        delay(450)
                        // re-evaluate at the same pointer on the new page
                        if (drag === session) dragMoved(session.pointer)
                    }
                    pageFlipJob = null
                }
            }
        } else {
            pageFlipJob?.cancel()
            pageFlipJob = null
        }
    }

    /**
     * Pending timers are cancelled and drag is cleared before the commit, so preview functions
     * return the unchanged layout at once. A folder hidden by this drag is closed. A null target
     * commits nothing, and the commit itself runs asynchronously.
     */
    fun endDrag() {
        val session = drag ?: return
        pageFlipJob?.cancel(); pageFlipJob = null
        mergeJob?.cancel(); mergeCandidate = null
        drag = null
        if (folderHiddenForDrag) {
            folderHiddenForDrag = false
            overlay = Overlay.None
        }
        Log.d("iFold", "drag ended target=${session.target}")
        // The drop uses session.target, not previewTarget, so a merge commits only after its dwell
        // has elapsed.
        val target = session.target ?: return
        viewModelScope.launch { commitDrop(session, target) }
    }

    /** Abandon the current drag without committing a drop. */
    fun cancelDrag() {
        // Unlike endDrag, this resets folderHiddenForDrag but does not touch overlay, so an open
        // Folder overlay remains set.
        val session = drag
        Log.d("iFold", "drag cancelled target=${session?.target}")
        pageFlipJob?.cancel(); pageFlipJob = null
        mergeJob?.cancel(); mergeCandidate = null
        drag = null
        folderHiddenForDrag = false
    }

    private suspend fun commitDrop(session: DragSession, target: DropTarget) {
        when (target) {
            is DropTarget.Home -> {
                // Home drops go to the page and index chosen by hit-testing.
                homeRepo.move(session.item.id, Container.Home, target.page, target.index)
            }
            is DropTarget.Dock -> {
                // Dock drops always use page 0.
                homeRepo.move(session.item.id, Container.Dock, 0, target.index)
            }
            is DropTarget.MergeInto -> {
                // An app dropped on a merge target merges into it. A folder dropped there is moved
                // to index 0 of the current page instead, and other item types are left unchanged.
                if (session.item.type == ItemType.App) {
                    homeRepo.mergeIntoFolder(session.item.id, target.targetId)
                } else if (session.item.type == ItemType.Folder) {
                    homeRepo.move(session.item.id, Container.Home, currentPage, 0)
                }
            }
            is DropTarget.Folder -> {
                // Only apps can be placed into a folder; other types dropped on a folder target
                // are ignored.
                if (session.item.type == ItemType.App) {
                    homeRepo.move(session.item.id, Container.Folder, 0, target.index, target.folderId)
                }
            }
            is DropTarget.RemoveToApps -> {
                homeRepo.removeFromHome(session.item.id)
            }
        }
    }

    /** Apply a live preview of a drag to each home page's item list. */
    fun previewPages(pages: Map<Int, List<HomeItem>>): Map<Int, List<HomeItem>> {
        // Removes the dragged item from every page, then inserts a placeholder when the target is
        // on the home grid. For example, page 1 [a, b, c] with b dragged to Home(1, 5) gives [a,
        // c] and then, with the index clamped to 2, [a, c, placeholder]. A target page missing
        // from the map becomes a new entry holding only the placeholder.
        val session = drag ?: return pages
        val moved = session.item
        var next = pages.mapValues { it.value.filterNot { i -> i.id == moved.id } }
        // While merging, the placeholder stays where the preview last showed it.
        val target = session.target.let { if (it is DropTarget.MergeInto) session.previewTarget else it }
        if (target is DropTarget.Home) {
            val list = next[target.page].orEmpty().toMutableList()
            list.add(target.index.coerceIn(0, list.size), placeholderFor(moved).copy(page = target.page))
            next = next + (target.page to list)
        }
        return next
    }

    /**
     * Same removal and insert as previewPages but for the dock, without the previewTarget
     * substitution during a merge.
     */
    fun previewDock(dock: List<HomeItem>): List<HomeItem> {
        val session = drag ?: return dock
        val moved = session.item
        val without = dock.filterNot { it.id == moved.id }
        val target = session.target
        return if (target is DropTarget.Dock) {
            val list = without.toMutableList()
            list.add(target.index.coerceIn(0, list.size), placeholderFor(moved).copy(container = Container.Dock))
            list
        } else without
    }

    /**
     * The placeholder copies type and span so it takes the same cells as the dragged item. It
     * carries the fixed PLACEHOLDER_ID shared by every preview placeholder.
     */
    private fun placeholderFor(item: HomeItem): HomeItem = HomeItem(
        id = PLACEHOLDER_ID, container = Container.Home, page = 0, position = 0,
        type = item.type, spanX = item.spanX, spanY = item.spanY,
    )

    companion object { const val PLACEHOLDER_ID = -1L }

    // ── Preferences

    fun updatePrefs(block: (UserPrefs) -> UserPrefs) = viewModelScope.launch {
        // before comes from the combined state and after from the store right after update
        // returns. The cache is cleared only when style or tint differ between them.
        val before = state.value.prefs
        prefsStore.update(block)
        val after = prefsStore.prefs.first()
        if (before.iconStyle != after.iconStyle || before.iconTintArgb != after.iconTintArgb) {
            icons.invalidateAll()
        }
    }

    /** Load the wallpaper [id] and, if it loaded, save it as the selected one. */
    fun setWallpaper(id: String, onDone: (Boolean) -> Unit = {}) = viewModelScope.launch {
        // The preference is written only if the wallpaper loaded; onDone receives the load result
        // either way.
        val ok = wallpapers.load(id)
        if (ok) prefsStore.update { it.copy(wallpaperId = id) }
        onDone(ok)
    }

    /**
     * Settings' "Apply Appearance Preview": loads the preview wallpaper, then applies it together
     * with the matching icon, grid and layout settings.
     */
    fun applyPreviewAppearance(onDone: (Boolean) -> Unit = {}) = viewModelScope.launch {
        // If the fixed wallpaper fails to load, no preference is changed and onDone gets false.
        val ok = wallpapers.load("ios27_light")
        if (!ok) {
            onDone(false)
            return@launch
        }
        // All listed settings are written in one update. Other fields keep their values.
        prefsStore.update {
            it.copy(
                wallpaperId = "ios27_light",
                iconStyle = IconStyle.Default,
                iosIcons = true,
                iosStatusBar = true,
                showLabels = true,
                gridDensity = 0,
                iconScale = 1f,
                layoutMode = LayoutMode.Adaptive,
            )
        }
        icons.invalidateAll()
        onDone(true)
    }

    /** Preview image for the wallpaper [id]. */
    suspend fun wallpaperPreview(id: String): ImageBitmap? = wallpapers.preview(id)

    /** Whether a self-imported wallpaper exists. */
    fun hasCustomWallpaper(): Boolean = wallpapers.hasCustom

    /** Import a wallpaper from [uri], then select it. */
    fun importWallpaper(uri: Uri, onDone: (Boolean) -> Unit) = viewModelScope.launch {
        // On success the selection points to the imported wallpaper through the id "custom".
        val ok = wallpapers.importCustom(uri)
        if (ok) prefsStore.update { it.copy(wallpaperId = "custom") }
        onDone(ok)
    }

    /** Sync lock/home to the launcher wallpaper. */
    fun applyWallpaperToSystem(lock: Boolean, home: Boolean, onDone: (Boolean) -> Unit) =
        viewModelScope.launch {
            // With no wallpaper loaded, or on API levels below N, the result is false and
            // applyToSystem is not called.
            val current = state.value.wallpaper
            if (current == null) {
                onDone(false)
                return@launch
            }
            val outcome = when {
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N -> false
                else -> wallpapers.applyToSystem(lock, home)
            }
            onDone(outcome)
        }

    fun resetLayout() = viewModelScope.launch {
        // The layout is cleared first and then repopulated, so the reset leaves a seeded home
        // rather than an empty one.
        homeRepo.resetLayout()
        homeRepo.populateIfEmpty()
    }

    // ── Backup / restore ──

    suspend fun exportBackup(): String {
        // The encoded text combines the home layout snapshot, the current preferences and every
        // category override.
        val cats = overrides.all()
        return BackupCodec.encode(homeRepo.snapshot(), state.value.prefs, cats)
    }

    suspend fun importBackup(text: String): Boolean {
        // Any exception thrown inside this block makes the result false. Steps that already
        // finished stay applied; for example, a restored layout remains if a later override upsert
        // throws. The keys of installed apps are handed to toEntities together with the decoded
        // file.
        return runCatching {
            val file = BackupCodec.decode(text)
            val installed = state.value.apps.map { it.key }.toSet()
            homeRepo.restore(BackupCodec.toEntities(file, installed))
            file.categories.forEach {
                overrides.upsert(CategoryOverrideEntity(it.packageName, it.category))
            }
            // Enum names that do not match fall back to the current value. All other fields are
            // copied as stored. Fields not listed here, such as onboardingDone, keep their
            // current values.
            prefsStore.update { p ->
                p.copy(
                    appearance = runCatching { AppearanceMode.valueOf(file.prefs.appearance) }
                        .getOrDefault(p.appearance),
                    tintArgb = file.prefs.tintArgb,
                    iconStyle = runCatching { IconStyle.valueOf(file.prefs.iconStyle) }
                        .getOrDefault(p.iconStyle),
                    iconTintArgb = file.prefs.iconTintArgb,
                    iosIcons = file.prefs.iosIcons,
                    iosStatusBar = file.prefs.iosStatusBar,
                    showLabels = file.prefs.showLabels,
                    gridDensity = file.prefs.gridDensity,
                    iconScale = file.prefs.iconScale,
                    layoutMode = runCatching { LayoutMode.valueOf(file.prefs.layoutMode) }
                        .getOrDefault(p.layoutMode),
                    wallpaperId = file.prefs.wallpaperId,
                    dockRecentsOnInner = file.prefs.dockRecentsOnInner,
                    newAppsToHome = file.prefs.newAppsToHome,
                    appLibraryEnabled = file.prefs.appLibraryEnabled,
                    searchWebEnabled = file.prefs.searchWebEnabled,
                    controlCenterEnabled = file.prefs.controlCenterEnabled,
                    islandEnabled = file.prefs.islandEnabled,
                    reduceMotion = file.prefs.reduceMotion,
                    hapticsEnabled = file.prefs.hapticsEnabled,
                )
            }
            // Restored preferences can change icon style or tint, so cached icons are dropped.
            icons.invalidateAll()
        }.isSuccess
    }

    /**
     * Goes through updatePrefs, so the write runs in viewModelScope and the icon-change check
     * applies as well.
     */
    fun completeOnboarding() = updatePrefs { it.copy(onboardingDone = true) }

    override fun onCleared() {
        // Media playback tracking is stopped when the ViewModel is cleared.
        media.stop()
    }
}
