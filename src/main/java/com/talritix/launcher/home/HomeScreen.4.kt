package com.talritix.launcher.home

import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.talritix.launcher.app.collectAsStateLifecycle
import com.talritix.launcher.core.model.LayoutSpec
import com.talritix.launcher.dragdrop.HomeMetrics

/** The home pager: gutter gestures, the `HorizontalPager`, and per-page `BoxWithConstraints` grids. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeScreen(vm: LauncherViewModel) {
    val state by vm.state.collectAsStateLifecycle()

    val folded = rememberFoldedState()
    val windowSize = rememberWindowSize()
    val spec = remember(folded, windowSize, state.prefs.userDualPane) {
        LayoutSpec.forDevice(folded, windowSize, state.prefs.userDualPane)
    }
    val preview = vm.previewDualPane
    val liveSpec = remember(preview, windowSize, folded) {
        preview?.let { LayoutSpec.forDevice(folded, windowSize, dualPane = it) }
    }
    val displaySpec = liveSpec ?: spec
    val cols = displaySpec.columns
    val rows = displaySpec.rows
    // Salvage mode is on when a dual-pane preview changes the column or row count from the stored
    // spec. A preview that keeps the same grid renders the normal pages.
    val salvaged = cols != spec.columns || rows != spec.rows

    val pageCount = if (salvaged) {
        // Salvage shows one page; the source pages are untouched.
        1
    } else {
        (vm.lastPageIndex + 1).coerceAtLeast(1)
    }
    val displayPages = remember(state.homePages, cols, rows, pageCount, salvaged) {
        if (salvaged) salvageFromSpec(state.homePages, cols, rows, vm.lastPageIndex)
        else renderPages(state.homePages, cols, rows, pageCount)
    }
    val secondarySheetOpen = vm.overlay is Overlay.ThreadSheet || vm.overlay is Overlay.NotesPanel
    val canClose = canCloseOverlay(vm.overlay, state.apps.isNotEmpty())
    // The page count is read through a lambda, so the pager follows displayPages.size whenever it
    // changes, for example dropping to one page while salvaging.
    val pagerState = rememberPagerState(initialPage = vm.lastPageIndex, pageCount = { displayPages.size })

    LaunchedEffect(pagerState.isScrollInProgress, pagerState.currentPage) {
        // The index is recorded only once scrolling stops, so pages passed mid-fling are never
        // saved as the last page.
        if (!pagerState.isScrollInProgress) vm.lastPageIndex = pagerState.currentPage
    }
    // Swipe-down gesture → open search, gated by the page curtain + overlay.
    LaunchedEffect(Unit) {
        vm.searchOpenRequests.collect { if (vm.canOpenSearch) vm.openSearch() }
    }
    // Swipe-up on a pin card or swipe-down on a cramped notes panel dismisses an open overlay
    // (canClose gates it; NativeForm self-closes — a vertical peek stays transparent input,
    // not a dead surface, so it keeps the default dismiss path). The physical BACK key is
    // vm.onBack()'s alone: it routes panel-focus / manage-mode handling a raw dismiss bypasses.
    LaunchedEffect(Unit) {
        vm.dismissOverlayRequests.collect {
            // Other overlay types ignore this request and close through their own paths.
            when (vm.overlay) {
                is Overlay.PinCard, is Overlay.NotesPanel -> if (canClose) vm.dismiss()
                else -> Unit
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        val nestedScroll = remember(pagerState, vm) { PagerNestedScrollConnection(pagerState, vm) }
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .nestedScroll(nestedScroll),
            key = { displayPages[it].key },
            userScrollEnabled = !secondarySheetOpen && vm.overlay is Overlay.None && pagerState.pageCount > 1,
            pageSpacing = 0.dp,
        ) { pageIndex ->
            val page = displayPages[pageIndex]
            // Non-home panes mount the companion card and the anchor.
            val isCompanion = page.targetType != "home"
            HomePage(
                vm = vm, page = page, spec = displaySpec,
                metrics = vm.metrics, gutter = 20.dp,
                isCurrent = pageIndex == pagerState.currentPage,
                anchor = if (isCompanion) totheSideAnchor(vm.pinDraft, page, cols) else null,
                showCompanions = isCompanion,
            )
        }
        PageDots(page = pagerState.currentPage, count = pagerState.pageCount)
        SearchStrip(onOpen = vm::openSearch, cls = displaySpec.height)
        // Pending deletions get their own font-coloured undo strip above the dock.
        val pendingDeletions = state.pending.isNotEmpty()
        if (pendingDeletions) {
            val deleteCount = state.pending.size
            // minOf throws on an empty list; the isNotEmpty check above guarantees at least one
            // entry. The bar counts down to the earliest expiry.
            val expiresAt = state.pending.minOf { it.expiresAt }
            PendingBar(
                count = deleteCount,
                onUndo = vm::undoAllPending,
                pattern = rememberPatternTape(),
                heightDp = displaySpec.systemSurfaces.undoBarHeight,
                expiresAt = expiresAt,
                frozen = state.frozenUntil,
            )
        }
        AppDock(apps = state.apps, onLaunch = vm::launch, lockedX = vm.dockScrollX, cls = displaySpec.height)
    }
    // Immediate drag silhouette (position-only) + the post-bounce view snapshot. Renders even
    // below the threshold so no jump occurs at the long-press moment.
    vm.drag?.let { d ->
        if (d.type == "appDragDown") {
            AppDragGhost(d)
        } else {
            DragGhost(d)
        }
        val pr = vm.preview
        // The pre-drop preview is hidden once the drop has settled, even while the drag object
        // still exists.
        if (pr != null && !vm.dropSettled) PreDropPreview(d, vm, pr)
    }
    NotesPanelHost(vm)
    PinCardHost(vm)
    ThreadSheetHost(vm)
    CommandHost(vm)
    if (vm.isManageMode) ManageModeBar(vm, displaySpec.height)
    // Dual-pane preview announcements: one line when a drag hovers either column.
    vm.announcement?.let {
        // The text is transparent: it is only there so accessibility services announce it politely
        // as a live region.
        androidx.compose.material3.Text(
            it,
            modifier = Modifier.semantics { liveRegion = androidx.compose.ui.semantics.LiveRegionMode.Polite },
            color = Color.Transparent,
            style = androidx.compose.material3.LocalTextStyle.current,
        )
    }
    // The fallback cursor-capture editor; captures Done/cancel/system keyboard.
    NativeForm(vm)
}

/** One page of the home grid. Reports its bounds and cell metrics to [metrics] while current. */
@Composable
private fun HomePage(
    vm: LauncherViewModel,
    page: RenderedPage,
    spec: LayoutSpec,
    metrics: HomeMetrics,
    gutter: Dp,
    isCurrent: Boolean,
    anchor: Placed? = null,
    showCompanions: Boolean = false,
) {
    val state by vm.state.collectAsStateLifecycle()
    val density = LocalDensity.current
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .padding(if (spec.dualPane) 4.dp else gutter, 4.dp)
            .onGloballyPositioned { if (isCurrent) metrics.grid = it.boundsInWindow() }
            // A downward drag of more than 70dp opens search outside edit mode with no overlay.
            .pointerInput(vm.editMode) {
                // The running total is per gesture; onDragStart clears it so earlier drags don't
                // count toward the 70dp.
                var total = 0f
                detectVerticalDragGestures(
                    onDragStart = { total = 0f },
                ) { _, dy ->
                    total += dy
                    if (total > 70.dp.toPx() && !vm.editMode && vm.overlay is Overlay.None) {
                        vm.openSearch()
                    }
                }
            }
            // Long-press on empty space enters edit mode; a tap leaves it.
            .pointerInput(Unit) {
                detectTapGestures(
                    onLongPress = { if (!vm.editMode && !vm.iconPressed) vm.enterEditMode() },
                    onTap = { if (vm.editMode && !vm.iconPressed) vm.exitEditMode() },
                )
            }
    ) {
        // In spread layout the grid skips a band for the hinge. With the 20dp gutter that band is
        // 82 + 2 × 20 = 122dp; for example, 800dp wide with 8 columns gives cellW = (800 − 122) /
        // 8 = 84.75dp.
        val hingeGap = if (spec.isSpread) 82.dp + 2 * gutter else 0.dp
        // Columns at or after this index are shifted right by hingeGap. With 8 columns it is 4;
        // with 5 columns it is 2.
        val splitColumn = spec.columns / 2
        val cellW = (maxWidth - hingeGap) / spec.columns
        val cellH = if (spec.sideDock) {
            // With a side dock, cells are at most 12dp taller than they are wide, so tall windows
            // don't stretch icons vertically.
            minOf(maxHeight / spec.rows, cellW + 12.dp)
        } else {
            maxHeight / spec.rows
        }
        // Only the current page writes the shared metrics, so neighbouring pages composed by the
        // pager don't overwrite them.
        if (isCurrent) {
            with(density) {
                metrics.cellW = cellW.toPx()
                metrics.cellH = cellH.toPx()
                metrics.hingeGap = hingeGap.toPx()
            }
            metrics.splitColumn = splitColumn
        }
        val iconSize = iconSizeFor(spec, cellW, cellH, state.prefs.iconScale)
        if (showCompanions) {
            val companionCol = page.companionColumn ?: 0
            CompactCompanions(
                Modifier
                    .offset(x = companionCol * cellW + if (companionCol >= splitColumn) hingeGap else 0.dp)
                    .size(
                        minOf(4, if (page.paneColumns > 0) page.paneColumns else spec.columns) * cellW,
                        2 * cellH,
                    )
            )
        }
        // The anchor, when present, is laid out after the page's own items using the same cell
        // math.
        for (p in page.placed + listOfNotNull(anchor)) {
            // Keying by item id keeps each item's animation state when the list order changes.
            key(p.item.id) {
                val target = with(density) {
                    IntOffset(
                        (p.col * cellW + if (p.col >= splitColumn) hingeGap else 0.dp).roundToPx(),
                        (p.row * cellH).roundToPx(),
                    )
                }
                val animated by animateIntOffsetAsState(
                    target,
                    if (state.prefs.reduceMotion) snap() else spring(dampingRatio = 0.9f, stiffness = 300f),
                    label = "slot",
                )
                // An item id of -1 only reserves its slot.
                if (p.item.id == -1L) {
                    Spacer(Modifier.offset { animated }.size(p.spanX * cellW, p.spanY * cellH))
                } else {
                    GridCell(vm, p, cellW, cellH, iconSize, spec, Modifier.offset { animated })
                }
            }
        }
    }
}

/** Swipe-left at the leftmost edge. We intercept in `onPostScroll`, firing only on a
 * leftward scroll the pager won't consume (it can't move left from page 0), and return a non-zero
 * consumed amount so the nested-scroll system treats the swipe as consumed. */
private class PagerNestedScrollConnection(
    private val pagerState: PagerState,
    private val vm: LauncherViewModel,
) : androidx.compose.ui.input.nestedscroll.NestedScrollConnection {
    override fun onPostScroll(
        consumed: Offset, available: Offset,
        source: androidx.compose.ui.input.nestedscroll.NestedScrollSource,
    ): Offset {
        // The -1 threshold ignores sub-pixel leftovers. Only a leftward remainder on page 0 can
        // reach here unconsumed, because the pager absorbs leftward scroll on any later page.
        if (available.x < -1f && pagerState.currentPage == 0 && vm.canOpenCommand) {
            vm.openCommand()
            // Returning all of the available offset leaves nothing for outer connections to act
            // on.
            return available
        }
        return Offset.Zero
    }
}
