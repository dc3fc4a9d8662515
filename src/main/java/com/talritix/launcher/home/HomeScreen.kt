/*
 * Composes the launcher home: an optional Today column, a horizontal pager of packed grid pages
 * with an optional app library page after them, the dock, edit controls, page indicator, a
 * control-center pull strip and the floating ghost of a dragged item. HomeScreen reads the view
 * model's state, packs the logical pages with GridPacker for the current LayoutSpec, and writes
 * the packed pages, dock items and spec into the shared HomeMetrics so drop resolution can read
 * them. The current HomePage adds its window bounds and cell sizes to the same metrics, while
 * GridCell and DraggableIcon draw every placed item and route its gestures. A HomeLayoutMemory
 * carries the previous layout and page index across spec changes, so the pager can be moved to the
 * matching page after a reflow.
 */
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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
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
import kotlinx.coroutines.launch
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.unit.Dp
import com.talritix.launcher.core.model.HomeItem
import com.talritix.launcher.design.components.WallpaperInk
import com.talritix.launcher.design.theme.IosSymbols
import com.talritix.launcher.library.AppLibraryPage
import androidx.compose.animation.Crossfade
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.key
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.toSize
import androidx.compose.foundation.shape.RoundedCornerShape
import com.talritix.launcher.core.model.CustomWidgetKind
import com.talritix.launcher.core.model.ItemType
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.times
import com.talritix.launcher.design.theme.Radii
import com.talritix.launcher.widgets.custom.CustomWidget
import com.talritix.launcher.widgets.host.AndroidWidget
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.zIndex
import com.talritix.launcher.design.components.LocalGlassReduceMotion
import com.talritix.launcher.design.theme.IconShape
import kotlin.math.roundToInt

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
    // Snapshot of the view model state; prefs, home pages, dock and wallpaper are all read from it
    // below.
    val state by vm.state.collectAsStateLifecycle()
    val prefs = state.prefs
    val expanded = spec.isExpanded
    val wide = spec.sideDock
    // Spread selects the fold-spread packer in packHome and, in the wide layout, shifts the page
    // indicator to the right.
    val spread = spec.isSpread()

    // Layout and page position from before the last spec change, used to find
    // the page to land on after a reflow.
    val memory = remember { HomeLayoutMemory(spec, emptyList(), vm.currentPage) }
    // Recomputed only when spec changes. At that moment the memory still holds the anchor taken
    // under the previous spec, because the SideEffect below writes the anchor only once
    // memory.spec matches; the fold-spread packer receives that id.
    val spreadAnchor = remember(spec) { memory.anchorId }

    // With the side dock, the top-left cells stay free of icons.
    val reserved = remember(wide, spec.columns) {
        // Example: a spread with 8 columns reserves min(4, 8 / 2) = 4 columns over 2 rows, and a
        // 6-column single pane reserves min(4, 6) = 4. Keyed on wide and the column count, so the
        // list is rebuilt only when those change.
        if (wide) {
            listOf(GridRegion(
                col = 0, row = 0,
                columns = min(4, if (spread) spec.columns / 2 else spec.columns),
                rows = 2,
            ))
        } else { emptyList() }
    }
    // A dual-pane home lays out its pages as a single pane.
    val pageSpec = if (spec.dualPane) spec.copy(dualPane = false) else spec
    // Side-dock layouts use a fixed 16dp gutter; otherwise it follows whether the page spec is
    // expanded. HomePage uses it as horizontal padding and, in a spread, twice inside the hinge
    // gap.
    val gutter = if (wide) 16.dp
                 else if (pageSpec.isExpanded) Spacing.gutterExpanded else Spacing.gutterCompact

    val hapticFeedback = LocalHapticFeedback.current
    val drag = vm.drag
    // Blur and shrink the home while an overlay or the context menu is up.
    val anyOverlay = vm.overlay !is Overlay.None && !vm.folderHiddenForDrag || vm.contextMenu != null
    // Blur goes to 24dp over 260ms and back to 0; the Row below leaves out the blur modifier
    // entirely at 0.
    val blurDp by animateDpAsState(
        if (anyOverlay) 24.dp else 0.dp, tween(260), label = "blur",
    )
    // The home shrinks to 94% on a slightly underdamped spring and grows back when the overlay
    // closes.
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
    // Example: a 900dp-wide screen in dual pane gives 450dp to the grid and 450dp to Today;
    // outside dual pane Today's width is 0.
    val gridColumnWidth = if (spec.dualPane) screenWidth * 0.5f else screenWidth
    val todayColumnWidth = screenWidth - gridColumnWidth
    val todayShown = spec.dualPane

    // While dragging, the pages show the drop preview.
    val pagesForRender = if (drag != null) vm.previewPages(state.homePages) else state.homePages
    // Every packHome input besides the pages is derived from spec or remembered per spec, so pages
    // and spec are the only keys needed.
    val rendered = remember(pagesForRender, spec) {
        packHome(spread, spec, reserved, spreadAnchor, pagesForRender)
    }
    // A drag gets an empty page after a filled last page to drop onto.
    val renderedWithSpare = remember(rendered, drag != null) {
        // Example: logical pages 0 and 1 with items on page 1 gain a spare page with logical page
        // 2 and continuation 0, keyed "2:0" in the pager. If the last page is already empty no
        // spare is added, and outside a drag the list is passed through.
        if (drag != null && rendered.last().placed.isNotEmpty()) {
            rendered + RenderedPage(rendered.maxOf { it.logicalPage } + 1, 0, emptyList())
        } else {
            rendered
        }
    }

    // The layout without the held item, for drop resolution.
    val basePages = remember(state.homePages, drag?.item?.id, spec) {
        // Removing the held item from every logical page before packing lets drop resolution treat
        // its old cell as free.
        val held = drag
        val withHeld =
            if (held == null) state.homePages
            else state.homePages.mapValues { (_, items) -> items.filterNot { it.id == held.item.id } }
        packHome(spread, spec, reserved, spreadAnchor, withHeld)
    }
    // Drop resolution reads these on every recomposition, against the layout without the held
    // item; the merge band reads the pages as drawn.
    metrics.renderedPages = basePages
    metrics.drawnPages = renderedWithSpare
    metrics.spec = spec
    // Where the held home item sat before the drag, with its page folded into
    // the position.
    val gridAnchor = remember(state.homePages, drag?.item?.id, spec) {
        // Null outside a drag, and null when the drag started outside the home grid, such as from
        // the dock.
        val held = drag ?: return@remember null
        if (held.from != Container.Home) return@remember null
        // Packs the unchanged pages so the slot found is the one the item held before the drag.
        // The position encodes the display page so HomePage can match it: logical page 2 with
        // continuation 1 becomes 2 * 1000 + 1 = 2001.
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

    // The library, when enabled, sits one page past the grid pages. Example: two packed pages plus
    // a spare during a drag, with the library on, give 4 pages and the library at index 3.
    val totalPages = renderedWithSpare.size + if (prefs.appLibraryEnabled) 1 else 0
    // The initial page is clamped into range because vm.currentPage may come from a layout with a
    // different page count; the trailing lambda supplies the live count whenever the pager asks.
    val pagerState = rememberPagerState(initialPage = vm.currentPage.coerceIn(0, totalPages - 1)) { totalPages }
    // The page to land on after the spec changes.
    val targetPage = remember(spec) {
        // A remembered index at or past the remembered grid pages means the library was showing,
        // so the target is the library's index in the new layout; otherwise GridPacker maps the
        // old page to the new layout using the old pages and the anchor item.
        if (prefs.appLibraryEnabled && memory.index >= memory.pages.size) renderedWithSpare.size
        else GridPacker.pageAfterReflow(memory.pages, memory.index, renderedWithSpare, memory.anchorId)
    }

    // Record the current layout for the next reflow, once the memory matches
    // this spec.
    SideEffect {
        if (memory.spec == spec) {
            memory.pages = renderedWithSpare
            if (memory.anchorId == null) memory.anchorId = renderedWithSpare.getOrNull(memory.index)?.visibleAnchorId
        }
    }

    // Collapse the Today column while the app library is shown.
    val onLibraryPage = prefs.appLibraryEnabled && pagerState.currentPage >= renderedWithSpare.size
    // Today shrinks to zero width on the library page and outside dual pane; reduced motion snaps
    // instead of springing.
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
        if (memory.spec != spec) {
            pagerState.requestScrollToPage(targetPage)
            vm.currentPage = targetPage
            memory.index = targetPage
            memory.spec = spec
            memory.pages = renderedWithSpare
        }
        // Runs until the pager or spec changes, keeping the memory index, its anchor and the view
        // model on the page shown.
        snapshotFlow { pagerState.currentPage }.collect(CurrentPageCollector(memory, vm))
    }
    // Follow page changes made through the view model.
    LaunchedEffect(vm.currentPage, totalPages, spec) {
        // Skips while a new spec has not been adopted yet, since the effect above moves the pager
        // itself in that case.
        if (memory.spec != spec) return@LaunchedEffect
        // Clamped into 0 until totalPages; example: a currentPage of 7 with 4 pages targets page
        // 3.
        val target = vm.currentPage.coerceIn(0, totalPages - 1)
        // Skips when the pager is already there or a scroll is running, so a page change requested
        // through the view model does not fight a swipe in progress.
        if (pagerState.currentPage != target && !pagerState.isScrollInProgress) {
            // Launched outside the effect, so the effect's restart on those writes can't cancel it.
            coroutineScope.launch { pagerState.animateScrollToPage(target) }
        }
    }

    // The stateDescription names the posture for accessibility and tests: tabletop is checked
    // first, then expanded, otherwise cover screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("home-screen")
            .semantics { stateDescription = if (spec.isTabletop) "Tabletop" else if (spec.isExpanded) "Open foldable" else "Cover screen" },
        contentAlignment = Alignment.TopStart,
    ) {
        // The wallpaper variant is picked by orientation and dark theme, and the image is
        // registered with the current LocalGlassSource. With no wallpaper set, nothing is drawn
        // here.
        val wallpaper = state.wallpaper
        wallpaper?.forWindow(spec.isLandscape, LocalIFoldColors.current.isDark)?.let { set ->
            Image(
                bitmap = set.sharp, contentDescription = null,
                modifier = Modifier.fillMaxSize().glassSource(LocalGlassSource.current),
                contentScale = ContentScale.Crop,
            )
        }
        // Scale and blur apply to Today and the home content together; the wallpaper behind them
        // and the pull strip and drag ghost drawn later are unaffected.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { scaleX = scaleHome; scaleY = scaleHome }
                .then(if (blurDp > 0.dp) Modifier.blur(blurDp) else Modifier),
        ) {
            // The Today column beside the home content; its animated width frees the space for
            // the pages.
            Box(
                modifier = Modifier
                    .width(todayWidth)
                    .fillMaxHeight()
                    .padding(top = statusBars + 46.dp),
            ) {
                // Clip the animated width and keep Today at its full width, so it
                // slides instead of reflowing.
                Box(Modifier.width(todayWidth).fillMaxHeight().clip(SquircleShape(0.dp))) {
                    // Below 2dp Today is not composed at all, so its scroll state and widgets are
                    // dropped once the column has nearly collapsed.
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
                // Example: a non-wide expanded layout with a 24dp status bar gets a 34dp spacer;
                // side-dock layouts use a fixed 36dp.
                Spacer(Modifier.height(if (wide) 36.dp else statusBars + if (pageSpec.isExpanded) 10.dp else 6.dp))
                // Edit-mode controls; with the side dock the bar has no height
                // outside edit mode.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = gutter)
                        .height(if (wide && !vm.editMode) 0.dp else if (vm.editMode) 48.dp else 40.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The add-widget button opens the widget picker. Both edit controls fade and
                    // scale in only in edit mode, and the weighted Spacer keeps them at opposite
                    // ends of the bar.
                    AnimatedVisibility(vm.editMode, enter = fadeIn() + scaleIn(), exit = fadeOut() + scaleOut()) {
                        GlassSurface(
                            modifier = Modifier.size(44.dp).clickable { vm.openWidgetPicker() },
                            shape = CircleShape, cornerRadius = 22.dp,
                            tone = GlassTone.Regular, elevation = 4.dp,
                        ) { addWidgetIcon() }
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
                    // Keys tie each page's composition to its logical page and continuation, such
                    // as "1:0" or "1:1", so a page keeps its state when pages before it are added
                    // or removed; the library page is keyed "library". One page on each side of
                    // the visible one stays composed.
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
                        // An index past the grid pages can only be the library page, since
                        // totalPages adds a page past them only when the library is enabled.
                        if (page != null) {
                            HomePage(
                                vm = vm,
                                page = page,
                                spec = pageSpec,
                                metrics = metrics,
                                gutter = gutter,
                                isCurrent = pageIndex == pagerState.currentPage,
                                // The anchor is keyed by display page; only its own page draws it.
                                anchor = gridAnchor?.takeIf { it.item.position == page.logicalPage * 1000 + page.continuation },
                            )
                        } else {
                            AppLibraryPage(vm, spec)
                        }
                    }
                    // The side dock sits to the right of the pager, moved down by 5.5% of the
                    // screen height (44dp on an 800dp-tall screen), and is removed on the library
                    // page.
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
                // Balances the pager row's 0.5 weight so in tabletop the pages take only the upper
                // half of the remaining height.
                if (spec.isTabletop) Spacer(Modifier.weight(0.5f))

                // Page dots show while paging and fade a moment after it stops.
                var showDots by remember { mutableStateOf(false) }
                // Restarts whenever scrolling starts or stops; if a new scroll starts within
                // 1100ms, the pending delay is cancelled and the dots stay visible.
                LaunchedEffect(pagerState.isScrollInProgress) {
                    if (pagerState.isScrollInProgress) {
                        showDots = true
                    } else {
                        delay(1100)
                        showDots = false
                    }
                }
                // Side-dock layouts show a permanent row of dots and a separate round search
                // button; the other layouts use HomePill, which shows dots only while paging,
                // above the bottom dock.
                if (wide) {
                    Box(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 24.dp)) {
                        if (!onLibraryPage) {
                            val ink = rememberWallpaperInk()
                            // In a spread the dots move right by a quarter of the screen width,
                            // 225dp on a 900dp screen, and sit 12dp above centre.
                            Row(
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .offset(if (spread) screenWidth * 0.25f else 0.dp, (-12).dp)
                                    .height(22.dp)
                                    .testTag("home-page-indicator")
                                    .then(ink.modifier)
                                    .semantics {
                                        // This count covers only the grid pages and leaves out the
                                        // library page, unlike the pager's own state description.
                                        contentDescription = "Page ${pagerState.currentPage + 1} of ${renderedWithSpare.size}"
                                    },
                                horizontalArrangement = Arrangement.spacedBy(7.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The dot for the current page draws at full alpha and the others
                                // at 0.45.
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
                            // The current index is capped at the grid page count; when it equals
                            // that count, no dot is highlighted.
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
                            // On the library page the dock is made transparent rather than
                            // removed, so it keeps its height and the pager above does not resize.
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
            // Placed after the Row, so it draws above the home content in its corner; it is
            // removed in edit mode and during a drag.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = statusBars)
                    .width(if (expanded) 260.dp else 180.dp)
                    .height(44.dp)
                    .testTag("control-center-gesture")
                    .pointerInput(Unit) {
                        // total is reset on each drag start and sums vertical movement, so upward
                        // movement subtracts. Once it passes 48dp, every further move calls
                        // openControlCenter only while no overlay is shown.
                        var total = 0f
                        detectVerticalDragGestures(onDragStart = { total = 0f }) { _, dy ->
                            total += dy
                            if (total > 48.dp.toPx() && vm.overlay is Overlay.None) {
                                vm.openControlCenter()
                            }
                        }
                    },
            )
        }
        // Drawn last in the Box, so the ghost floats above everything and stays outside the
        // blurred and scaled Row.
        drag?.let { DragGhost(vm, it, spec) }
    }
}

/** The Today column of the dual-pane home: the wide built-in widgets, one above the other. */
@Composable
private fun TodayView(vm: LauncherViewModel, modifier: Modifier = Modifier) {
    // Only widget kinds with a horizontal span of 4 are shown, each stretched across the column at
    // a 2:1 aspect ratio; the column scrolls when they do not fit.
    Column(
        modifier.verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        for (kind in CustomWidgetKind.entries.filter { it.spanX == 4 }) {
            CustomWidget(
                kind, vm.controls,
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White.copy(alpha = 0.10f)),
            )
        }
    }
}

// Pack a logical-pages map into pager pages. Fold spread: two fold-halves per
// logical page. Otherwise: one logical page = one pager page.
private fun packHome(
        foldSpread: Boolean,
        spec: LayoutSpec,
        reserved: List<GridRegion>,
        spreadAnchor: Long?,
        pages: Map<Int, List<HomeItem>>,
    ): List<RenderedPage> {
        // An empty map becomes logical page 0 with no items, so the packer always gets at least
        // one logical page.
        val source = if (pages.isEmpty()) mapOf(0 to emptyList()) else pages
        return if (foldSpread) {
            // A spread packs each fold half as its own grid of half the columns (8 columns give
            // two 4-column halves), and only this packer receives the spread anchor.
            GridPacker.packFoldSpread(source, spec.columns / 2, spec.rows, reserved, spreadAnchor)
        } else {
            GridPacker.pack(source, spec.columns, spec.rows, reserved)
        }
    }

@Composable
private fun WideSearch(modifier: Modifier, onTap: () -> Unit, onLongPress: () -> Unit) {
    // Renders the search button for side-dock layouts. The ink supplies both the tint and a
    // modifier that are applied to this button.
    val ink = rememberWallpaperInk(Color(0x26FFFFFF))
    GlassSurface(
        modifier
            .size(44.dp)
            .then(ink.modifier)
            .testTag("home-search")
            .semantics(mergeDescendants = true) {
                // A tap opens search and a long-press opens settings; the semantics actions repeat
                // both so accessibility services can trigger them, returning true to report them
                // handled.
                contentDescription = "Search"
                onClick("Open Search") { onTap(); true }
                onLongClick("Open iFold Settings") { onLongPress(); true }
            }
            .pointerInput(Unit) {
                detectTapGestures(onLongPress = { onLongPress() }, onTap = { onTap() })
            },
        CircleShape,
        22.dp,
        GlassTone.Dock,
        2.dp,
    ) {
        Icon(
            IosSymbols.search,
            contentDescription = null,
            modifier = Modifier.align(Alignment.Center).size(22.dp),
            tint = ink.color,
        )
    }
}

@Composable
private fun HomePill(
    showDots: Boolean,
    count: Int,
    current: Int,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
) {
    val ink = rememberWallpaperInk(Color(0x26FFFFFF))
    // animateContentSize lets the pill's width follow the switch between the row of dots and the
    // search glyph.
    GlassSurface(
        Modifier
            .height(28.dp)
            .animateContentSize()
            .then(ink.modifier)
            .testTag("home-search")
            .semantics(mergeDescendants = true) {
                // The same tap, long-press and accessibility actions as WideSearch, under the same
                // test tag.
                contentDescription = "Search"
                onClick("Open Search") { onTap(); true }
                onLongClick("Open iFold Settings") { onLongPress(); true }
            }
            .pointerInput(Unit) {
                detectTapGestures(onLongPress = { onLongPress() }, onTap = { onTap() })
            },
        CircleShape,
        14.dp,
        GlassTone.Dock,
        3.dp,
    ) {
        homePillContent(showDots, count, ink, current)
    }
}

// Page dots while paging, the search glyph otherwise.
@Composable
private fun BoxScope.homePillContent(showDots: Boolean, count: Int, ink: WallpaperInk, current: Int) {
    // Example: a count of 3 with current 1 draws a faded dot, a full dot and a faded dot, 6dp
    // apart.
    if (showDots) {
        Row(
            Modifier.align(Alignment.Center).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            repeat(count) { i ->
                Box(
                    Modifier
                        .size(6.dp)
                        .background(if (i == current) ink.color else ink.color.copy(alpha = 0.4f), CircleShape),
                )
            }
        }
    } else {
        Icon(
            IosSymbols.search,
            contentDescription = null,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 12.dp).size(14.dp),
            tint = ink.color,
        )
    }
}

// The pill's content: either page dots or a search label, crossfading between them.
@Composable
private fun BoxScope.HomePillContent(
    showDots: Boolean,
    pageCount: Int,
    currentPage: Int,
    accent: WallpaperInk,
) {
    Crossfade(targetState = showDots, label = "pill") { dots ->
        if (dots) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp).fillMaxHeight(),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                repeat(pageCount) { i ->
                    val active = i == currentPage
                    Box(
                        Modifier.size(6.dp).clip(CircleShape)
                            .background(accent.color.copy(alpha = if (active) 1f else 0.45f)),
                    )
                }
            }
        } else {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp).fillMaxHeight(),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(IosSymbols.search, null, Modifier.size(14.dp), tint = accent.color)
                Text("Search", color = accent.color, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * Icon size for the given layout profile, scaled and capped so it fits inside the cell.
 */
fun iconSizeFor(spec: LayoutSpec, cellW: Dp, cellH: Dp, scale: Float): Dp {
    // The side dock takes precedence over expanded when both hold.
    val targetBase = when {
        spec.sideDock -> 56.dp
        spec.isExpanded -> 72.dp
        else -> 60.dp
    }
    // Example: an expanded spec with 100dp by 110dp cells and scale 1 targets 72dp, capped by
    // min(72dp, 68.2dp), which gives 68.2dp.
    val maxIcon = minOf(cellW * 0.72f, cellH * 0.62f)
    return minOf((targetBase * scale), maxIcon)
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
) {
    val state by vm.state.collectAsStateLifecycle()
    val density = LocalDensity.current
    // Padding is 4dp vertically, with the gutter horizontally or 4dp in dual pane; only the
    // current page writes its window bounds as metrics.grid.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .padding(if (spec.dualPane) 4.dp else gutter, 4.dp)
            .onGloballyPositioned { if (isCurrent) metrics.grid = it.boundsInWindow() }
            // A downward drag of more than 70dp opens search outside edit mode with no overlay.
            .pointerInput(vm.editMode) {
                // pointerInput is keyed on edit mode, so the detector restarts when edit mode
                // toggles, and total is reset at each drag start. Once past 70dp, every further
                // move calls openSearch only while no overlay is shown and edit mode is off.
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
                // Both actions are skipped while vm.iconPressed is set, and each is gated on the
                // edit mode opposite to the one it switches to.
                detectTapGestures(
                    onLongPress = { if (!vm.editMode && !vm.iconPressed) vm.enterEditMode() },
                    onTap = { if (vm.editMode && !vm.iconPressed) vm.exitEditMode() },
                )
            }
    ) {
        // Example: a spread with a 16dp gutter has a 114dp hinge gap; a 900dp maxWidth with 8
        // columns then gives cells of (900 - 114) / 8 = 98.25dp, and columns 4 and above are
        // shifted right by the gap.
        val hingeGap = if (spec.isSpread()) 82.dp + 2 * gutter else 0.dp
        val splitColumn = spec.columns / 2
        val cellW = (maxWidth - hingeGap) / spec.columns
        // With the side dock, cells are at most 12dp taller than wide. Example: 600dp over 4 rows
        // gives 150dp, capped to 98.25 + 12 = 110.25dp.
        val cellH = if (spec.sideDock) {
            minOf(maxHeight / spec.rows, cellW + 12.dp)
        } else {
            maxHeight / spec.rows
        }
        // Only the current page writes the metrics, so neighbouring pages the pager keeps composed
        // do not overwrite the drop geometry.
        if (isCurrent) {
            with(density) {
                metrics.cellW = cellW.toPx()
                metrics.cellH = cellH.toPx()
                metrics.hingeGap = hingeGap.toPx()
            }
            metrics.splitColumn = splitColumn
        }
        val iconSize = iconSizeFor(spec, cellW, cellH, state.prefs.iconScale)
        // The anchor is drawn through GridCell like any placed item, and GridCell makes the held
        // item's id transparent.
        for (p in page.placed + listOfNotNull(anchor)) {
            // Keying by id keeps each item's offset animation with that item when the order of
            // placed changes, so it slides from its previous slot instead of jumping.
            key(p.item.id) {
                // Example: column 5, row 2 with 98.25dp by 110.25dp cells and a 114dp gap lands at
                // (605.25dp, 220.5dp), rounded to whole pixels.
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
                if (p.item.id == LauncherViewModel.PLACEHOLDER_ID) {
                    // The placeholder keeps its whole span empty and slides with the same
                    // animation as real items.
                    Spacer(Modifier.offset { animated }.size(p.spanX * cellW, p.spanY * cellH))
                } else {
                    GridCell(vm, p, cellW, cellH, iconSize, spec, Modifier.offset { animated })
                }
            }
        }
    }
}

/** Draws one placed item on the home grid as an app icon, a folder or a widget,
 * with its drag, merge and edit-mode decorations. */
@Composable
private fun GridCell(
    vm: LauncherViewModel,
    p: Placed,
    cellW: Dp,
    cellH: Dp,
    iconSize: Dp,
    spec: LayoutSpec,
    modifier: Modifier,
) {
    val state by vm.state.collectAsStateLifecycle()
    val item = p.item
    val drag = vm.drag
    // The dragged item keeps its place in the layout but is drawn fully transparent, while
    // DragGhost draws it under the pointer.
    val dragging = drag?.item?.id == item.id
    val w = cellW * p.spanX
    val h = cellH * p.spanY
    val jiggle = vm.editMode
    // True when the current drop target would merge the held item into this one; the icon then
    // springs up to 1.18x its size.
    val mergeActive = (vm.drag?.target as? DropTarget.MergeInto)?.targetId == item.id
    val mergeScale by animateFloatAsState(
        if (mergeActive) 1.18f else 1f, spring(dampingRatio = 0.6f, stiffness = 500f), label = "merge",
    )
    Box(
        modifier = modifier
            .size(w, h)
            .alpha(if (dragging) 0f else 1f),
        contentAlignment = Alignment.TopCenter,
    ) {
        when (item.type) {
            ItemType.App, ItemType.Folder -> {
                // Half of the cell height left after the icon and an 18dp label, never below 1dp
                val shim = (cellH - iconSize - 18.dp).coerceAtLeast(2.dp)
                // Example: with cellH 110dp and iconSize 68dp, shim is 24dp and the icon starts
                // 12dp below the cell's top.
                Column(
                    Modifier.padding(top = shim / 2).jiggle(jiggle),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                                Box {
                                    DraggableIcon(
                                        vm = vm, item = item,
                                        iconSize = iconSize, modifier = Modifier.scale(mergeScale),
                                    ) {
                                        if (item.type == ItemType.App) {
                                            // An app key that no longer resolves returns from the
                                            // content lambda, leaving the draggable box empty.
                                            val app = item.appKey?.let { vm.app(it) } ?: return@DraggableIcon
                                            AppTile(vm, app, iconSize, state.prefs.iconStyle, state.prefs.iconTintArgb)
                                        } else {
                                            // Folder: preview of its contents
                                            FolderTile(vm, item, iconSize, state.prefs.iconStyle, state.prefs.iconTintArgb)
                                        }
                                    }
                                    if (jiggle) {
                                        // The click lambda is remembered per vm and item, so the
                                        // badge receives the same lambda across recompositions.
                                        RemoveBadge(
                                            Modifier.align(Alignment.TopStart).offset((-6).dp, (-6).dp),
                                            remember(vm, item) { { vm.askRemove(item); Unit } },
                                        )
                                    }
                                }
                    // Hide labels completely when toggled off in settings
                    if (state.prefs.showLabels) {
                        Spacer(Modifier.height(if (spec.isExpanded) 6.dp else 4.dp))
                        // Apps show their label, or an empty string when the app does not resolve;
                        // folders show their title, or "Folder" when it is null.
                        val labelText = if (item.type == ItemType.App) vm.app(item.appKey)?.label.orEmpty() else item.title ?: "Folder"
                        IconLabel(labelText, iconSize, expanded = spec.isExpanded)
                    }
                }
                                }
            ItemType.CustomWidget, ItemType.Widget -> {
                // Edit mode: jiggle plus a remove badge, as for apps and folders;
                // shared by system and custom widgets.
                val inset = 6.dp
                // Widgets fill their span minus a 6dp inset on every side, so the visible widget
                // is 12dp smaller than the span in each direction.
                Box(
                    modifier = Modifier
                        .size(w, h)
                        .padding(inset)
                        .jiggle(jiggle),
                ) {
                    DraggableIcon(
                        vm = vm, item = item,
                        iconSize = iconSize,
                        modifier = Modifier.fillMaxSize(), widget = true,
                    ) {
                        // A custom widget needs its kind and a hosted Android widget needs an
                        // appWidgetId; an item with neither draws nothing here.
                        if (item.type == ItemType.CustomWidget && item.customWidget != null) {
                            CustomWidget(
                                item.customWidget, vm.controls,
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(RoundedCornerShape(20.dp))
                                    .background(Color.White.copy(alpha = 0.10f)),
                            )
                        } else if (item.appWidgetId != null) {
                            // The hosted view takes the touches, so its long-press opens the menu here.
                            var widgetBounds by remember { mutableStateOf(Rect.Zero) }
                            // The hosted widget is given its size explicitly, as the span minus
                            // both insets; its window bounds go to showContextMenu together with
                            // the item.
                            AndroidWidget(
                                vm.widgets, item.appWidgetId,
                                w - inset * 2, h - inset * 2,
                                onLongPress = { vm.showContextMenu(item, widgetBounds) },
                                modifier = Modifier
                                    .fillMaxSize()
                                    .onGloballyPositioned { widgetBounds = it.boundsInWindow() }
                                    .clip(RoundedCornerShape(20.dp))
                                    .background(Color.White.copy(alpha = 0.10f)),
                            )
                        }
                    }
                    if (jiggle) {
                        RemoveBadge(
                            Modifier.align(Alignment.TopStart).offset((-4).dp, (-4).dp),
                            remember(vm, item) { { vm.askRemove(item); Unit } },
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun DraggableIcon(
    vm: LauncherViewModel,
    item: HomeItem,
    iconSize: Dp,
    modifier: Modifier = Modifier,
    widget: Boolean = false,
    content: @Composable () -> Unit
) {
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current
    // The state holder is remembered so the pointer lambda reads the latest bounds written by
    // onGloballyPositioned: the icon's own, unclipped by a collapsed dock slot or a scrolled pager.
    val boundsDelegate = remember { mutableStateOf(Rect.Zero) }
    // bounds writes through to boundsDelegate, and the gesture reads the same State object.
    var bounds by boundsDelegate
    val state by vm.state.collectAsStateLifecycle()
    // Only apps resolve an icon to hand to the gesture; folders and widgets pass null.
    val icon = if (item.type == ItemType.App) {
        rememberAppIcon(vm, vm.app(item.appKey), state.prefs.iconStyle, state.prefs.iconTintArgb)
    } else null

    val interaction = remember { MutableInteractionSource() }
    // The gesture loop is keyed on item.id, so it restarts only when the item changes, while
    // bounds stay current through the State without a restart.
    Box(
        modifier
            .onGloballyPositioned { bounds = Rect(it.positionInWindow(), it.size.toSize()) }
            .pointerInput(item.id) {
                // Tap launches, long-press opens the context menu (in edit mode it starts a drag),
                // moving drags, and release drops; see awaitDraggableIconGesture.
                awaitEachGesture {
                    awaitDraggableIconGesture(widget, vm, item, haptics, density, icon, boundsDelegate, iconSize)
                }
            },
        content = { content() },
    )
}

/** Gentle per-item wiggle while [active], unless reduced motion is requested. */
@Composable
fun Modifier.jiggle(active: Boolean): Modifier {
    // Returns the modifier unchanged when inactive or when reduced motion is on, so no transition
    // runs.
    if (!active || LocalGlassReduceMotion.current) return this
    // Slightly out-of-sync loops so the grid doesn't move in lockstep.
    val seed = remember { (Math.random() * 1000).toInt() }
    val t = rememberInfiniteTransition(label = "jiggle")
    val angle by t.animateFloat(
        initialValue = -1.6f, targetValue = 1.6f,
        animationSpec = infiniteRepeatable(tween(220 + seed % 60, easing = LinearEasing), RepeatMode.Reverse),
        label = "angle",
    )
    val dx by t.animateFloat(
        initialValue = -0.6f, targetValue = 0.6f,
        animationSpec = infiniteRepeatable(tween(260 + seed % 80, easing = LinearEasing), RepeatMode.Reverse),
        label = "dx",
    )
    // rotationZ swings between -1.6 and 1.6 degrees and translationX between -0.6 and 0.6 pixels,
    // each in a reversing loop with its own period.
    return graphicsLayer { rotationZ = angle; translationX = dx }
}

@Composable
private fun DragGhost(vm: LauncherViewModel, d: DragSession, spec: LayoutSpec) {
    val st by vm.state.collectAsStateLifecycle()
    val density = LocalDensity.current
    // Widgets use their cell span minus 12dp, which matches the 6dp inset on each side in
    // GridCell; icons use the size recorded in the drag session.
    val itemW = if (d.item.type == ItemType.Widget || d.item.type == ItemType.CustomWidget)
        with(density) { (vm.metrics.cellW * d.item.spanX).toDp() - 12.dp } else with(density) { d.iconSizePx.toDp() }
    val itemH = if (d.item.type == ItemType.Widget || d.item.type == ItemType.CustomWidget)
        with(density) { (vm.metrics.cellH * d.item.spanY).toDp() - 12.dp } else with(density) { d.iconSizePx.toDp() }
    // The offset centres the ghost on the pointer: a 60dp icon at pointer (500, 800) px with
    // density 2 starts at (440, 740). The 1.12 scale, zIndex 10 and an unclipped shadow lift it
    // above the grid.
    Box(Modifier
        .offset { IntOffset((d.pointer.x - with(density) { itemW.toPx() } / 2f).roundToInt(), (d.pointer.y - with(density) { itemH.toPx() } / 2f).roundToInt()) }
        .size(itemW, itemH)
        .scale(1.12f)
        .zIndex(10f)
        .shadow(18.dp, if (d.item.type == ItemType.Widget || d.item.type == ItemType.CustomWidget) SquircleShape(Radii.controlTile) else IconShape, clip = false),
        contentAlignment = Alignment.TopStart
    ) {
        // A hosted Android widget is drawn as an empty glass surface rather than a live view,
        // while a custom widget renders its content.
        when (d.item.type) {
            ItemType.App -> AppTile(vm, vm.app(d.item.appKey), with(density) { d.iconSizePx.toDp() }, st.prefs.iconStyle, st.prefs.iconTintArgb)
            ItemType.Folder -> FolderTile(vm, d.item, with(density) { d.iconSizePx.toDp() }, st.prefs.iconStyle, st.prefs.iconTintArgb)
            ItemType.Widget -> GlassSurface(Modifier.fillMaxSize(), SquircleShape(Radii.controlTile), Radii.controlTile)
            ItemType.CustomWidget -> d.item.customWidget?.let { CustomWidget(it, vm.controls, Modifier.fillMaxSize()) }
        }
    }
}
