package com.talritix.launcher.home

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talritix.launcher.core.model.HomeItem
import com.talritix.launcher.core.model.LayoutSpec
import com.talritix.launcher.design.components.GlassSurface
import com.talritix.launcher.design.components.GlassTone
import com.talritix.launcher.design.components.WallpaperInk
import com.talritix.launcher.design.components.rememberWallpaperInk
import com.talritix.launcher.design.theme.IosSymbols
import com.talritix.launcher.dragdrop.HomeMetrics
import com.talritix.launcher.library.AppLibraryPage

@Composable
fun HomeScreen(
    vm: LauncherViewModel,
    spec: LayoutSpec,
    metrics: HomeMetrics,
    wide: Boolean,
    gutter: Dp,
    onOpenSearch: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val state by vm.state.collectAsState()
    // A wide spread packs into fold-halves, pager page = half.
    val pageSpec = LayoutSpec(if (wide) spec.columns / 2 else spec.columns, spec.rows)

    // Pack a logical-pages map into pager pages. Fold spread: two fold-halves per
    // logical page. Otherwise: one logical page = one pager page.
    fun packHome(
        foldSpread: Boolean,
        reserved: List<GridRegion>,
        spreadAnchor: Long?,
        pages: Map<Int, List<HomeItem>>,
    ): List<RenderedPage> {
        // An empty map still yields one empty logical page 0, so the pager always has at least one
        // home page before the library.
        val source = if (pages.isEmpty()) mapOf(0 to emptyList()) else pages
        return if (foldSpread) {
            // Each fold-half gets half the columns by integer division, so 8 columns pack as 4 per
            // half and 7 as 3, matching pageSpec.
            GridPacker.packFoldSpread(source, spec.columns / 2, spec.rows, reserved, spreadAnchor)
        } else {
            GridPacker.pack(source, spec.columns, spec.rows, reserved)
        }
    }

    val renderedWithSpare = packHome(wide, state.reserved, state.spreadAnchor, state.pages)
    val anchor = state.anchor
    // While an item is being edited, the home content blurs and shrinks slightly. Both animate
    // back when editing ends.
    val blurRadius by animateDpAsState(if (state.editing != null) 14.dp else 0.dp, label = "editBlur")
    val homeScale by animateFloatAsState(if (state.editing != null) 0.96f else 1f, label = "editScale")
    // The Today panel width animates when the layout switches between wide and narrow.
    val todayWidth by animateDpAsState(if (wide) 360.dp else 420.dp, label = "todayWidth")
    // The page after the last home page is the app library.
    val pagerState = rememberPagerState { renderedWithSpare.size + 1 }

    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize().blur(blurRadius).scale(homeScale)) {
            TodayPanel(vm, Modifier.width(todayWidth))
            Column(Modifier.weight(1f)) {
                var showDots by remember { mutableStateOf(false) }
                // The key flips when a swipe starts or ends. Only the start is acted on, switching
                // the pill from the search glyph to page dots.
                LaunchedEffect(pagerState.isScrollInProgress) {
                    if (pagerState.isScrollInProgress) showDots = true
                }
                HorizontalPager(pagerState, Modifier.weight(1f)) { index ->
                    if (index < renderedWithSpare.size) {
                        val page = renderedWithSpare[index]
                        // The anchor is keyed by display page; hand it over with its logical page.
                        val pageAnchor = anchor
                            ?.takeIf { it.item.page == page.logicalPage * 1000 + page.continuation }
                            ?.let { it.copy(item = it.item.copy(page = page.logicalPage)) }
                        // The last argument is true only for pager page 0 of a wide spread.
                        HomePage(
                            vm, page, pageSpec, metrics, gutter,
                            index == pagerState.currentPage,
                            pageAnchor,
                            wide && index == 0,
                        )
                    } else {
                        // Only the single extra index past the home pages reaches here.
                        AppLibraryPage(vm, spec)
                    }
                }
                if (wide) {
                    WideSearch(Modifier.align(Alignment.CenterHorizontally), onOpenSearch, onOpenSettings)
                } else {
                    // The dot count excludes the library page. With 3 home pages the library sits
                    // at index 3, so no dot is highlighted there.
                    HomePill(
                        showDots, renderedWithSpare.size, pagerState.currentPage,
                        onOpenSearch, onOpenSettings,
                    )
                }
            }
        }
    }
}

@Composable
private fun WideSearch(modifier: Modifier, onTap: () -> Unit, onLongPress: () -> Unit) {
    val ink = rememberWallpaperInk(Color(0x26FFFFFF))
    GlassSurface(
        modifier
            .size(44.dp)
            .then(ink.modifier)
            .testTag("home-search")
            .semantics(mergeDescendants = true) {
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
            IosSymbols.Search,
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
    GlassSurface(
        Modifier
            .height(28.dp)
            .animateContentSize()
            .then(ink.modifier)
            .testTag("home-search")
            .semantics(mergeDescendants = true) {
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
            IosSymbols.Search,
            contentDescription = null,
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 12.dp).size(14.dp),
            tint = ink.color,
        )
    }
}
