/*
 * Plain unit tests of LayoutSpecs.forWindow, which maps a window size in dp, a posture and a grid
 * density to a grid spec. The first test covers how size and posture pick the grid; the second
 * covers how density steps and floors it.
 */
package com.talritix.launcher.foldable

import com.talritix.launcher.foldable.layout.LayoutSpecs
import com.talritix.launcher.foldable.layout.Posture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LayoutSpecsTest {
    @Test
    fun windowAndPosturePickTheGrid() {
        // Cover screen: 4 columns, 6 rows, or 5 on a short window; tabletop is ignored there.
        val cover = LayoutSpecs.forWindow(360, 780, Posture.Tabletop)
        assertEquals(listOf(4, 6, 3, 3), listOf(cover.columns, cover.rows, cover.folderColumns, cover.folderRows))
        assertFalse(cover.isExpanded || cover.isTabletop || cover.sideDock)
        assertEquals(5, LayoutSpecs.forWindow(360, 500).rows)
        // Open: 8×6 spread with the side dock.
        val open = LayoutSpecs.forWindow(841, 701)
        assertEquals(8 to 6, open.columns to open.rows)
        assertTrue(open.isExpanded && open.sideDock && open.isSpread() && open.isLandscape)
        // Tabletop on the open screen: 4×3.
        val table = LayoutSpecs.forWindow(841, 701, Posture.Tabletop)
        assertEquals(4 to 3, table.columns to table.rows)
        assertTrue(table.isTabletop && table.isExpanded)
        // Wide but short: 4×6, no spread.
        val short = LayoutSpecs.forWindow(900, 400)
        assertEquals(4 to 6, short.columns to short.rows)
        assertFalse(short.isSpread())
    }

    @Test
    fun gridDensityStepsAndFloors() {
        // A spread changes by two columns a step, others by one; rows by one.
        assertEquals(6 to 5, LayoutSpecs.forWindow(841, 701, density = 1).let { it.columns to it.rows })
        assertEquals(10 to 7, LayoutSpecs.forWindow(841, 701, density = -1).let { it.columns to it.rows })
        assertEquals(3 to 4, LayoutSpecs.forWindow(360, 500, density = 2).let { it.columns to it.rows })
        // Floored at 3×3.
        assertEquals(3 to 3, LayoutSpecs.forWindow(841, 701, Posture.Tabletop, density = 1).let { it.columns to it.rows })
    }
}
