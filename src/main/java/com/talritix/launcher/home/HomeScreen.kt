package com.talritix.launcher.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.talritix.launcher.app.collectAsStateLifecycle
import com.talritix.launcher.core.model.Container
import com.talritix.launcher.core.model.LayoutSpec
import com.talritix.launcher.design.components.GlassSurface
import com.talritix.launcher.design.components.GlassTextButton
import com.talritix.launcher.design.components.GlassTone
import com.talritix.launcher.design.components.LocalGlassSource
import com.talritix.launcher.design.components.glassSource
import com.talritix.launcher.design.components.rememberWallpaperInk
import com.talritix.launcher.design.theme.LocalIFoldColors
import com.talritix.launcher.design.theme.Spacing
import com.talritix.launcher.design.theme.SquircleShape
import com.talritix.launcher.design.theme.topInset
import com.talritix.launcher.dock.Dock
import com.talritix.launcher.dock.SideDock
import com.talritix.launcher.dragdrop.HomeMetrics
import kotlin.math.min
import kotlinx.coroutines.delay

/**
 * The home screen: the Today column, the paged home grid with its dock, the
 * edit controls and page indicator, and the ghost of a dragged item.
 */
@Composable
fun HomeScreen(
    vm: LauncherViewModel,
    spec: LayoutSpec,
    metrics: HomeMetrics,
    onOpenSettings: () -> Unit,
) {
    val state by vm.state.collectAsStateLifecycle()
    val prefs = state.prefs
    val expanded = spec.isExpanded
    val wide = spec.sideDock
    val spread = spec.isSpread

    // Layout and page position from before the last spec change, used to find
    // the page to land on after a reflow.
    val memory = remember { HomeLayoutMemory(spec, emptyList(), vm.currentPage) }
    // Read only when the spec changes, so it holds the anchor from the layout before the change.
    val spreadAnchor = remember(spec) { memory.anchorId }

    // With the side dock, the top-left cells stay free of icons.
    val reserved = remember(wide, spec.columns) {
        if (wide) {
            // With the side dock, the reserved block is two rows high and at most four columns
            // wide, and in a spread only one half's columns count. Twelve columns in a spread give
            // min(4, 6) = 4; three columns give 3.
            listOf(GridRegion(
                column = 0, row = 0,
                colSpan = min(4, if (spread) spec.columns / 2 else spec.columns),
                rowSpan = 2,
            ))
        } else { emptyList() }
    }
    // A dual-pane home lays out its pages as a single pane.
    val pageSpec = if (spec.dualPane) spec.copy(dualPane = false) else spec
    val gutter = if (wide) 16.dp
                 else if (pageSpec.isExpanded) Spacing.gutterExpanded else Spacing.gutterCompact

    val hapticFeedback = LocalHapticFeedback.current
    val drag = vm.drag
    // Blur and shrink the home while an overlay or the context menu is up.
    val anyOverlay = vm.overlay !is Overlay.None && !vm.folderHiddenForDrag || vm.contextMenu != null
    val blurDp by animateDpAsState(
        if (anyOverlay) 24.dp else 0.dp, tween(260), label = "blur",
    )
    val scaleHome by animateFloatAsState(
        if (anyOverlay) 0.94f else 1f,
        spring(dampingRatio = 0.86f, stiffness = 300f), label = "scale",
    )

    val statusBars = topInset()
    // Leave at least 32.dp below the dock.
    val navBars = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding().coerceAtLeast(32.dp)

    // In dual-pane mode the Today column takes the half beside the grid.
    val screenMetrics = LocalConfiguration.current
    val screenWidth = screenMetrics.screenWidthDp.dp
    // In dual-pane mode the grid takes half the width and the Today column gets the rest;
    // otherwise the Today column is zero wide.
    val gridColumnWidth = if (spec.dualPane) screenWidth * 0.5f else screenWidth
    val todayColumnWidth = screenWidth - gridColumnWidth
    val todayShown = spec.dualPane

    // While dragging, the pages show the drop preview.
    val pagesForRender = if (drag != null) vm.previewPages(state.homePages) else state.homePages
    val rendered = remember(pagesForRender, spec) {
        packHome(spread, spec, reserved, spreadAnchor, pagesForRender)
    }
    // A drag gets an empty page after a filled last page to drop onto.
    val renderedWithSpare = remember(rendered, drag != null) {
        // No spare page is added when the last page is already empty.
        if (drag != null && rendered.last().placed.isNotEmpty()) {
            // The spare page takes the logical number one past the highest, continuation 0; with
            // logical pages 0 to 2 it is page 3.
            rendered + RenderedPage(rendered.maxOf { it.logicalPage } + 1, 0, emptyList())
        } else {
            rendered
        }
    }

    // The layout without the held item, for drop resolution.
    val basePages = remember(state.homePages, drag?.item?.id, spec) {
        val held = drag
        val withHeld =
            if (held == null) state.homePages
            else state.homePages.mapValues { (_, items) -> items.filterNot { it.id == held.item.id } }
        packHome(spread, spec, reserved, spreadAnchor, withHeld)
    }
    // Drop resolution reads these on every recomposition, against the layout without the held
    // item.
    metrics.renderedPages = basePages
    metrics.spec = spec
    // Where the held home item sat before the drag, with its page folded into
    // the position.
    val gridAnchor = remember(state.homePages, drag?.item?.id, spec) {
        val held = drag ?: return@remember null
        if (held.from != Container.Home) return@remember null
        // Packs the layout with the held item still in it to find its old cell. The position folds
        // the page in as logicalPage * 1000 + continuation, so logical page 2, continuation 1
        // gives 2001.
        packHome(spread, spec, reserved, spreadAnchor, state.homePages)
            .flatMap { page -> page.placed.map { page to it } }
            .firstOrNull { (_, placed) -> placed.item.id == held.item.id }
            ?.let { (page, placed) ->
                placed.copy(item = placed.item.copy(
                    position = page.logicalPage * 1000 + page.continuation,
                ))
            }
    }
    // While dragging, the dock shows the drop preview.
    val dockVisible = state.dock.let { docked ->
        if (drag != null) vm.previewDock(docked) else docked
    }
    // Drop resolution sees the dock without the held item.
    metrics.dockItems = if (drag != null) state.dock.filter { it.id != drag.item.id } else state.dock

    // The app library, when enabled, is one extra page after all grid pages.
    val totalPages = renderedWithSpare.size + if (prefs.appLibraryEnabled) 1 else 0
    // The stored page can lie beyond the current count after pages shrink or the library is turned
    // off, so it is clamped into range.
    val pagerState = rememberPagerState(initialPage = vm.currentPage.coerceIn(0, totalPages - 1)) { totalPages }
    // The page to land on after the spec changes.
    val targetPage = remember(spec) {
        // With the library on, a remembered index at or past the old grid page count means the
        // library was shown. It stays last, at index renderedWithSpare.size; with three grid pages
        // that is index 3.
        if (prefs.appLibraryEnabled && memory.index >= memory.pages.size) renderedWithSpare.size
        else GridPacker.pageAfterReflow(memory.pages, memory.index, renderedWithSpare, memory.anchorId)
    }

    // Record the current layout for the next reflow, once the memory matches
    // this spec.
    SideEffect {
        // Until the effect below has taken the new spec, memory keeps the old layout and index,
        // which pageAfterReflow needs to map the old position onto the new pages.
        if (memory.spec == spec) {
            memory.pages = renderedWithSpare
            // The anchor is only taken when none is held, from the page at the remembered index,
            // so it stays fixed until something clears it.
            if (memory.anchorId == null) memory.anchorId = renderedWithSpare.getOrNull(memory.index)?.visibleAnchorId
        }
    }

    // Collapse the Today column while the app library is shown.
    val onLibraryPage = prefs.appLibraryEnabled && pagerState.currentPage >= renderedWithSpare.size
    val todayWidth by animateDpAsState(
        targetValue = if (todayShown && !onLibraryPage) todayColumnWidth else 0.dp,
        animationSpec = if (prefs.reduceMotion) snap()
            else spring(dampingRatio = 0.9f, stiffness = 240f),
        label = "fold-today-width",
    )

    val coroutineScope = rememberCoroutineScope()
    // On a spec change, jump to the reflowed page; then keep the memory and the
    // view model in step with the pager.
    LaunchedEffect(pagerState, spec) {
        // Runs once per spec. The pager jumps to the reflowed page before the collector below
        // starts, so the first page it reports is the target and not the stale index. memory.spec
        // is set last; until then the SideEffect leaves the old layout in memory.
        if (memory.spec != spec) {
            pagerState.requestScrollToPage(targetPage)
            vm.currentPage = targetPage
            memory.index = targetPage
            memory.spec = spec
            memory.pages = renderedWithSpare
        }
        // Runs until the pager or spec changes, keeping the memory index and the view model on the
        // page shown.
        snapshotFlow { pagerState.currentPage }.collect { page ->
            memory.index = page
            vm.currentPage = page
        }
    }
    // Follow page changes made through the view model.
    LaunchedEffect(vm.currentPage, totalPages, spec) {
        // While a reflow jump is still pending, vm.currentPage refers to the old layout and is
        // ignored.
        if (memory.spec != spec) return@LaunchedEffect
        val target = vm.currentPage.coerceIn(0, totalPages - 1)
        // A scroll in progress is not interrupted. The collector above also writes vm.currentPage
        // from the pager, and this check keeps that write from animating the pager a second time.
        if (pagerState.currentPage != target && !pagerState.isScrollInProgress) {
            pagerState.animateScrollToPage(target)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("home-screen")
            .semantics { stateDescription = if (spec.isTabletop) "Tabletop" else if (spec.isExpanded) "Open foldable" else "Cover screen" },
        contentAlignment = Alignment.TopStart,
    ) {
        val wallpaper = state.wallpaper
        wallpaper?.forWindow(spec.isLandscape, LocalIFoldColors.current.isDark)?.let { set ->
            Image(
                bitmap = set.sharp, contentDescription = null,
                modifier = Modifier.fillMaxSize().glassSource(LocalGlassSource.current),
                contentScale = ContentScale.Crop,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { scaleX = scaleHome; scaleY = scaleHome }
                .then(if (blurDp > 0.dp) Modifier.blur(blurDp) else Modifier),
        ) {
            // The Today column beside the home content.
            Box(
                modifier = Modifier
                    .width(todayColumnWidth)
                    .fillMaxHeight()
                    .padding(top = statusBars + 46.dp),
            ) {
                // Clip the animated width and keep Today at its full width, so it
                // slides instead of reflowing.
                Box(Modifier.width(todayWidth).fillMaxHeight().clip(SquircleShape(0.dp))) {
                    // Below 2 dp the column is effectively closed and Today is not composed.
                    if (todayWidth > 2.dp) {
                        TodayView(vm, Modifier.requiredWidth(todayColumnWidth).fillMaxHeight())
                    }
                }
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .testTag("home-content"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(if (wide) 36.dp else statusBars + if (pageSpec.isExpanded) 10.dp else 6.dp))
                // Edit-mode controls; with the side dock the bar has no height
                // outside edit mode.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = gutter)
                        .height(if (wide && !vm.editMode) 0.dp else if (vm.editMode) 48.dp else 40.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AnimatedVisibility(vm.editMode, enter = fadeIn() + scaleIn(), exit = fadeOut() + scaleOut()) {
                        GlassSurface(
                            modifier = Modifier.size(44.dp).clickable { vm.openWidgetPicker() },
                            shape = CircleShape, cornerRadius = 22.dp,
                            tone = GlassTone.Regular, elevation = 4.dp,
                        ) { FilledPlusIcon(size = 22.dp, tint = LocalIFoldColors.current.accent) }
                    }
                    Spacer(Modifier.weight(1f))
                    AnimatedVisibility(vm.editMode, enter = fadeIn() + scaleIn(), exit = fadeOut() + scaleOut()) {
                        GlassTextButton("Done", onClick = { vm.exitEditMode() })
                    }
                }
                // Tabletop gives the pages the upper half; the spacer below
                // takes the other.
                Row(
                    modifier = Modifier
                        .weight(if (spec.isTabletop) 0.5f else 1f)
                        .fillMaxWidth(),
                ) {
                    // Pages are keyed by logical page and continuation, so page state follows its
                    // content when pages shift. The index past the grid pages has no rendered page
                    // and shows the library.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .testTag("home-pages")
                            .semantics { stateDescription = "Page ${pagerState.currentPage + 1} of $totalPages" },
                        beyondViewportPageCount = 1,
                        // No paging by hand while dragging.
                        userScrollEnabled = drag == null,
                        key = { index ->
                            renderedWithSpare.getOrNull(index)?.let { "${it.logicalPage}:${it.continuation}" } ?: "library"
                        },
                    ) { pageIndex ->
                        val page = renderedWithSpare.getOrNull(pageIndex)
                        if (page != null) {
                            HomePageContent(
                                vm = vm,
                                rendered = page,
                                spec = pageSpec,
                                metrics = metrics,
                                gutter = gutter,
                                anchor = gridAnchor,
                                pagerState = pagerState,
                                wide = wide,
                            )
                        } else {
                            AppLibrary(vm, spec)
                        }
                    }
                    if (spec.sideDock && !onLibraryPage) {
                        Box(
                            Modifier
                                .padding(start = 4.dp, end = 14.dp)
                                .align(Alignment.CenterVertically)
                                .offset(y = LocalConfiguration.current.screenHeightDp.dp * 0.055f),
                        ) {
                            SideDock(vm, dockVisible, metrics, modifier = Modifier.testTag("side-dock"))
                        }
                    }
                }
                if (spec.isTabletop) Spacer(Modifier.weight(0.5f))

                // Page dots show while paging and fade a moment after it stops.
                var showDots by remember { mutableStateOf(false) }
                LaunchedEffect(pagerState.isScrollInProgress) {
                    if (pagerState.isScrollInProgress) {
                        showDots = true
                    } else {
                        // If paging starts again within the delay, the key changes and this is
                        // cancelled, so the dots stay up.
                        delay(1100)
                        showDots = false
                    }
                }
                if (wide) {
                    Box(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 24.dp)) {
                        if (!onLibraryPage) {
                            val ink = rememberWallpaperInk()
                            Row(
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .offset(if (spread) screenWidth * 0.25f else 0.dp, (-12).dp)
                                    .height(22.dp)
                                    .testTag("home-page-indicator")
                                    .then(ink.modifier)
                                    .semantics {
                                        // Counts grid pages only; the pager's own description also
                                        // counts the library page.
                                        contentDescription = "Page ${pagerState.currentPage + 1} of ${renderedWithSpare.size}"
                                    },
                                horizontalArrangement = Arrangement.spacedBy(7.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                repeat(renderedWithSpare.size) { index ->
                                    Box(
                                        Modifier
                                            .size(6.dp)
                                            .clip(CircleShape)
                                            .background(ink.color.copy(alpha = if (index == pagerState.currentPage) 1f else 0.45f)),
                                    )
                                }
                            }
                            WideSearch(
                                Modifier.align(Alignment.CenterEnd).offset(y = (-16).dp),
                                { vm.openSearch() },
                                onOpenSettings,
                            )
                        }
                    }
                } else {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        if (!onLibraryPage) {
                            // The current page is capped at the grid page count, since the pager
                            // can sit on the library page past the last grid page.
                            HomePill(
                                showDots,
                                renderedWithSpare.size,
                                pagerState.currentPage.coerceAtMost(renderedWithSpare.size),
                                { vm.openSearch() },
                                onOpenSettings,
                            )
                            Spacer(Modifier.height(12.dp))
                        }
                        if (!spec.sideDock) {
                            // On the library page the dock is hidden by alpha instead of being
                            // removed, so it keeps its space in the column.
                            Dock(
                                vm, dockVisible, pageSpec, metrics,
                                Modifier.alpha(if (onLibraryPage) 0f else 1f).testTag("bottom-dock"),
                                gridColumnWidth,
                            )
                        }
                        Spacer(Modifier.height(navBars + 10.dp))
                    }
                }
            }
        }
        // Pulling down on the top-end strip opens the control center.
        if (!vm.editMode && drag == null) {
            // Placed after the home row so it lies on top of it and receives the pull first.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = statusBars)
                    .width(if (expanded) 260.dp else 180.dp)
                    .height(44.dp)
                    .testTag("control-center-gesture")
                    .pointerInput(Unit) {
                        // Reset at each drag start so earlier gestures do not count.
                        var total = 0f
                        detectVerticalDragGestures(onDragStart = { total = 0f }) { _, dy ->
                            total += dy
                            // The overlay check keeps a continuing pull from opening the control
                            // center again. The total counts from drag start, so a pull opens it
                            // once it passes 48 dp downward.
                            if (total > 48.dp.toPx() && vm.overlay is Overlay.None) {
                                vm.openControlCenter()
                            }
                        }
                    },
            )
        }
        // Drawn last and outside the scaled, blurred row, so the ghost sits above everything and
        // is never blurred.
        drag?.let { DragGhost(vm, it, spec) }
    }
}
