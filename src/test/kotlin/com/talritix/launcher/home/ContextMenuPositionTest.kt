/*
 * Checks contextMenuPosition with worked geometry: the menu goes below the icon, or else above it,
 * or else to the roomier side, clamped. A 10 px gap separates it from the icon.
 */
package com.talritix.launcher.home

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import org.junit.Assert.assertEquals
import org.junit.Test

class ContextMenuPositionTest {
    @Test
    fun belowThenAboveThenRoomierSideClamped() {
        val bounds = Rect(0f, 50f, 400f, 700f)
        val menu = Size(250f, 300f)
        // Fits below the icon.
        assertEquals(Offset(20f, 170f), contextMenuPosition(Rect(20f, 100f, 80f, 160f), menu, bounds, 10f))
        // Not below, but above.
        assertEquals(Offset(20f, 90f), contextMenuPosition(Rect(20f, 400f, 80f, 500f), menu, bounds, 10f))
        val short = Rect(0f, 50f, 400f, 520f)
        // Neither: more room below, clamped to the bottom; x clamped so the menu stays inside.
        assertEquals(Offset(150f, 220f), contextMenuPosition(Rect(300f, 200f, 360f, 300f), menu, short, 10f))
        // Neither: more room above, clamped to the top.
        assertEquals(Offset(20f, 50f), contextMenuPosition(Rect(20f, 400f, 80f, 450f), Size(250f, 400f), short, 10f))
    }
}
