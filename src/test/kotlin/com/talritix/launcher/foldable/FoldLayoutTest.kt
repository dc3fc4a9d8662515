/*
 * Runs the home screen in a 900 by 700 dp landscape window and checks the grid that vm.metrics
 * reports. It covers the adaptive spread, Unified mode with a grid density, and the content width
 * once the App Library page is shown.
 */
package com.talritix.launcher.foldable

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import com.talritix.launcher.core.model.LayoutMode
import com.talritix.launcher.home.hasStateDescription
import com.talritix.launcher.home.homeRule
import com.talritix.launcher.home.showHome
import com.talritix.launcher.home.vm
import com.talritix.launcher.home.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h700dp-land")
class FoldLayoutTest {
    /**
     * homeRule returns the compose rule and a rule chain; only the chain is a JUnit rule, so it
     * alone sets the order of setup.
     */
    private val rules = homeRule()
    private val compose = rules.first
    @get:Rule val chain = rules.second

    /**
     * Job 11: an open window gets the 8×6 spread (its first pane on the right, the side dock),
     * and Unified mode overrides it with 4 columns ± the grid density and a bottom dock.
     */
    @Test
    fun openWindowSpreadsAndUnifiedOverridesTheGrid(): Unit = with(compose) {
        showHome()
        onNodeWithTag("home-screen").assert(hasStateDescription("Open foldable"))
        val spread = vm.metrics.spec!!
        assertEquals(8 to 6, spread.columns to spread.rows)
        assertTrue(spread.isSpread())
        // In an 8-column spread the first page sits in columns 4 to 7, the right-hand half.
        assertTrue(vm.metrics.renderedPages.first().placed.all { it.col >= 4 })
        onNodeWithTag("side-dock").assertExists()

        showHome { it.copy(layoutMode = LayoutMode.Unified, gridDensity = -1) }
        // gridDensity -1 adds a column: 4 columns become 5, while the rows stay at 6.
        waitFor { vm.metrics.spec?.columns == 5 }
        val unified = vm.metrics.spec!!
        assertEquals(6, unified.rows)
        assertFalse(unified.sideDock)
        onNodeWithTag("bottom-dock").assertExists()

        // Unified mode shows Today beside the pages; on the App Library it folds away and the
        // library takes the whole width.
        showHome { it.copy(layoutMode = LayoutMode.Unified, gridDensity = -1, appLibraryEnabled = true) }
        fun contentWidth() = onNodeWithTag("home-content").fetchSemanticsNode().boundsInRoot.width
        val width = onRoot().fetchSemanticsNode().boundsInRoot.width
        // Today takes half the width; the tolerance is one pixel.
        assertEquals(width / 2, contentWidth(), 1f)
        // pageCount is one past the last home page index, the App Library page. The write happens
        // on the UI thread, where the state is read.
        runOnUiThread { vm.currentPage = vm.state.value.pageCount }
        waitFor { contentWidth() == width }
    }
}
