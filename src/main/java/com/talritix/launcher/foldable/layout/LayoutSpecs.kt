/*
 * Chooses a home-screen grid from window size and fold posture, then adjusts it by a density
 * setting. forWindow sorts the window into compact or larger by width, picks one of four fixed
 * LayoutSpec presets, and hands that preset to applyDensity, which removes or adds columns and
 * rows.
 */
package com.talritix.launcher.foldable.layout

import com.talritix.launcher.core.model.LayoutSpec

object LayoutSpecs {
    const val COMPACT_MAX_WIDTH_DP = 600

    fun forWindow(
        widthDp: Int,
        heightDp: Int,
        posture: Posture = Posture.Flat,
        density: Int = 0,
    ): LayoutSpec {
        val landscape = widthDp > heightDp
        // A width of 600 dp or more counts as larger, so a 599 dp window gets the compact 4-column
        // preset.
        val larger = widthDp >= COMPACT_MAX_WIDTH_DP
        // Tabletop posture only matters on a larger window; a compact window in tabletop posture
        // still gets the compact preset.
        val tabletop = posture == Posture.Tabletop && larger

        val base = when {
            !larger -> LayoutSpec(
                columns = 4,
                rows = if (heightDp < 520) 5 else 6,
                dockSlots = 4,
                sideDock = false,
                isLandscape = landscape,
                isTabletop = false,
                folderColumns = 3,
                folderRows = 3,
                isExpanded = false,
            )
            tabletop -> LayoutSpec(
                columns = 4,
                rows = 3,
                dockSlots = 4,
                sideDock = true,
                isLandscape = landscape,
                isTabletop = true,
                folderColumns = 4,
                folderRows = 3,
                isExpanded = true,
            )
            // A larger flat window at least 420 dp tall gets 8 columns; an 840x400 window falls to
            // the else branch with 4 columns and 6 rows.
            heightDp >= 420 -> LayoutSpec(
                columns = 8,
                rows = 6,
                dockSlots = 4,
                sideDock = true,
                isLandscape = landscape,
                isTabletop = false,
                folderColumns = 4,
                folderRows = 3,
                isExpanded = true,
            )
            else -> LayoutSpec(
                columns = 4,
                rows = 6,
                dockSlots = 4,
                sideDock = true,
                isLandscape = landscape,
                isTabletop = false,
                folderColumns = 4,
                folderRows = 3,
                isExpanded = true,
            )
        }

        return applyDensity(base, density)
    }

    private fun applyDensity(spec: LayoutSpec, density: Int): LayoutSpec {
        // The column step is 2 when spec.isSpread() is true and 1 otherwise.
        val step = if (spec.isSpread()) 2 else 1
        return when {
            // Only the sign of density counts. Columns and rows never drop below 3: 8 columns with
            // step 2 become 6, and 4 compact columns with step 1 become 3 and then stay at 3.
            density > 0 -> spec.copy(
                columns = (spec.columns - step).coerceAtLeast(3),
                rows = (spec.rows - 1).coerceAtLeast(3),
            )
            // Growing has no upper limit on columns or rows.
            density < 0 -> spec.copy(
                columns = spec.columns + step,
                rows = spec.rows + 1,
            )
            else -> spec
        }
    }
}
