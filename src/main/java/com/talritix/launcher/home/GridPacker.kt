package com.talritix.launcher.home

import com.talritix.launcher.core.model.HomeItem

/**
 * Packs home items into fixed-size pages with first-fit placement: each item, in list order, goes
 * into the first free cell where its `spanX`×`spanY` rectangle fits; when it doesn't fit, a new page
 * opens. An item that spans more columns/rows than the grid is clamped to fit.
 */
object GridPacker {

    /**
     * The index in [after] to land on after the layout repacks from [before], given that the user
     * was on [index] of [before].
     *
     * The page is followed by content, not by position:
     *  1. the first page in [after] holding the anchor item ([anchorId], or else the first item
     *     placed on the old page);
     *  2. otherwise the first page in [after] with the old page's logical page, or page 0.
     * An [index] outside [before] is clamped into the range of [after].
     */
    fun pageAfterReflow(
        before: List<RenderedPage>,
        index: Int,
        after: List<RenderedPage>,
        anchorId: Long? = null,
    ): Int {
        // An index outside the old pages is clamped. For example, index 5 with 3 new pages gives
        // 2, and no new pages gives 0.
        val previous = before.getOrNull(index) ?: return index.coerceIn(0, after.lastIndex.coerceAtLeast(0))
        // An empty old page gives no anchor, so only the logical-page fallback applies.
        val anchor = anchorId ?: previous.placed.firstOrNull()?.item?.id

        // 1. The anchor survives on one of the new pages — follow it.
        if (anchor != null) {
            val byAnchor = after.indexOfFirst { p -> p.placed.any { it.item.id == anchor } }
            if (byAnchor >= 0) return byAnchor
        }

        // 2. Fall back to the first page carrying the same logical page.
        return after.indexOfFirst { it.logicalPage == previous.logicalPage }.coerceAtLeast(0)
    }

    /**
     * @param columns           grid width.
     * @param firstPageReserved cells skipped on the first (lowest-numbered) logical page only.
     */
    fun pack(
        itemsByPage: Map<Int, List<HomeItem>>,
        columns: Int,
        rows: Int,
        firstPageReserved: List<GridRegion> = emptyList(),
    ): List<RenderedPage> {
        val out = mutableListOf<RenderedPage>()
        val sortedPages = itemsByPage.keys.sorted()
        for (logicalPage in sortedPages) {
            val pageItems = itemsByPage[logicalPage] ?: continue
            var chunkIdx = 0
            var occupied = Array(rows) { BooleanArray(columns) }
            // Reserved cells apply only to the first chunk of the lowest-numbered page. Overflow
            // chunks start with an empty grid.
            if (logicalPage == sortedPages.first()) {
                for (region in firstPageReserved) {
                    // Regions that run past the right or bottom edge are clipped to the grid.
                    for (r in region.row until (region.row + region.rows).coerceAtMost(rows)) {
                        for (c in region.col until (region.col + region.columns).coerceAtMost(columns)) {
                            occupied[r][c] = true
                        }
                    }
                }
            }
            var current = mutableListOf<Placed>()
            for (item in pageItems) {
                val w = item.spanX.coerceIn(1, columns)
                val h = item.spanY.coerceIn(1, rows)
                val slot = findSlot(occupied, columns, rows, w, h)
                if (slot == null) {
                    // This chunk can be empty when reserved cells leave no room for the page's
                    // first item.
                    out.add(RenderedPage(logicalPage, chunkIdx, current))
                    chunkIdx++
                    occupied = Array(rows) { BooleanArray(columns) }
                    current = mutableListOf()
                }
                // On a fresh page a rectangle clamped to the grid always fits at the origin. When
                // the item fitted at once, this search returns the same slot again.
                val (c, r) = findSlot(occupied, columns, rows, w, h)
                    ?: Pair(0, 0) // still nowhere — fall back to the origin
                for (dy in 0 until h) for (dx in 0 until w) {
                    if (r + dy < rows && c + dx < columns) occupied[r + dy][c + dx] = true
                }
                current.add(Placed(item, c, r, w, h))
            }
            out.add(RenderedPage(logicalPage, chunkIdx, current))
        }
        // Empty input still yields one page, so page 0 is always valid.
        if (out.isEmpty()) {
            out.add(RenderedPage(0, 0, emptyList()))
        }
        return out
    }


    /**
     * Fold-aware variant of [pack]. Every logical page is packed [paneColumns] wide, and its chunks
     * are paired into two-pane slots (`2*paneColumns` wide); [Placed.col] is offset into the slot's
     * global grid. The first chunk of a pair takes the right pane unless the second chunk holds
     * [anchorId], in which case the second one takes the right pane. [reserved] applies to the first
     * logical page only, as in [pack].
     */
    fun packFoldSpread(
        itemsByPage: Map<Int, List<HomeItem>>,
        paneColumns: Int,
        rows: Int,
        reserved: List<GridRegion>,
        anchorId: Long? = null,
    ): List<RenderedPage> {
        val compact = pack(itemsByPage, paneColumns, rows, reserved)
        // Group the 1-pane chunks by logical page (compact is page-major, in order).
        val byPage = LinkedHashMap<Int, MutableList<RenderedPage>>()
        for (p in compact) byPage.getOrPut(p.logicalPage) { mutableListOf() }.add(p)

        val out = mutableListOf<RenderedPage>()
        for ((pageIdx, chunks) in byPage) {
            // Chunk numbering restarts for each logical page and counts spreads, not single panes.
            var ci = 0
            // Three chunks give two spreads: (0,1) and (2 alone).
            for (pair in chunks.chunked(2)) {
                val a = pair[0]
                val b = pair.getOrNull(1)
                // The first chunk sits on the right pane unless the second one holds the anchor item.
                val bHasAnchor = b?.placed?.any { anchorId != null && it.item.id == anchorId } == true
                // A lone chunk takes the right pane and leaves the left pane empty.
                val firstOnRight = b == null || !bHasAnchor
                // With paneColumns 4, a right-pane item at col 1 moves to col 5.
                val aOff = if (firstOnRight) paneColumns else 0
                val bOff = if (firstOnRight) 0 else paneColumns
                val combined = buildList {
                    addAll(a.placed.map { it.copy(col = it.col + aOff) })
                    if (b != null) addAll(b.placed.map { it.copy(col = it.col + bOff) })
                }
                out.add(
                    RenderedPage(
                        pageIdx,
                        ci++,
                        combined,
                        paneColumns,
                        rows,
                        firstOnRight,
                        // Only the very first packed chunk reports its pane offset.
                        if (a === compact.first()) aOff else null,
                    ),
                )
            }
        }
        return out
    }

    // --- internals ---

    private fun findSlot(
        occupied: Array<BooleanArray>,
        columns: Int,
        rows: Int,
        w: Int,
        h: Int,
    ): Pair<Int, Int>? {
        // The scan is row-major, so the topmost and then leftmost free slot wins.
        for (r in 0..(rows - h)) {
            for (c in 0..(columns - w)) {
                var ok = true
                outer@ for (dy in 0 until h) for (dx in 0 until w) {
                    if (occupied[r + dy][c + dx]) { ok = false; break@outer }
                }
                if (ok) return Pair(c, r)
            }
        }
        return null
    }

    /**
     * Index at which to drop [draggedId] in [page]'s items when its top-left cell lands at ([col],
     * [row]) — the insertion point among the page's OTHER items, ordered along the page's flow:
     *  - [RenderedPage.paneColumns] == 0: row-major grid order over [columns];
     *  - otherwise the first pane fully, then the other pane, row-major within each pane.
     * The target passes an item once it lies beyond that item's horizontal center.
     */
    fun insertionIndex(
        page: RenderedPage,
        col: Int,
        row: Int,
        columns: Int,
        draggedId: Long?,
    ): Int {
        // The dragged item is left out, so the result indexes the list without it.
        val others = page.placed.filter { !(draggedId != null && it.item.id == draggedId) }
        if (others.isEmpty()) return 0
        fun cellOrder(c: Int, r: Int): Int = when {
            page.paneColumns == 0 -> r * columns + c
            else -> {
                val right = if (c >= page.paneColumns) 1 else 0
                val pane = if (page.firstPaneOnRight) 1 - right else right
                // Each pane numbers its cells separately and the first pane's cells all come
                // first. Example: paneColumns 4, paneRows 5, first pane on the right: cell (5,2)
                // gives 0 + 2*4 + 1 = 9, and cell (1,0) gives 20 + 0 + 1 = 21.
                pane * page.paneColumns * page.paneRows + r * page.paneColumns + (c % page.paneColumns)
            }
        }
        val targetOrd = cellOrder(col, row)
        var i = 0
        // An item at order 8 with spanX 2 has its center at 8.5, so a target at 9 goes after it
        // and a target at 8 goes before it.
        while (i < others.size &&
            targetOrd > cellOrder(others[i].col, others[i].row) + (others[i].spanX - 1) / 2f
        ) i++
        return i.coerceIn(0, others.size)
    }
}
