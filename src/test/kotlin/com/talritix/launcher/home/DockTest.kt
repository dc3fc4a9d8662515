/*
 * Runs the home screen in a 900 by 700 dp landscape window and checks which dock appears and what
 * it holds. In Unified mode the bottom dock shows the pinned apps plus recent apps that are not
 * pinned; in the adaptive layout the dock sits beside the pages. Launches go through vm.launch,
 * with the main looper clock moved forward between them.
 */
package com.talritix.launcher.home

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.talritix.launcher.core.model.LayoutMode
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h700dp-land")
class DockTest {
    private val rules = homeRule()
    private val compose = rules.first
    @get:Rule val chain = rules.second

    /**
     * Matches the app only inside the bottom-dock subtree, so icons on the pages do not count.
     */
    private fun inDock(label: String) = hasContentDescription(label) and hasAnyAncestor(hasTestTag("bottom-dock"))

    /** Launches [label] through the view model, then lets a second pass so launch times differ. */
    private fun HomeRule.launchAndTick(label: String) {
        runOnIdle { vm.launch(vm.app(item(label).appKey)!!) }
        waitFor { launched(label) }
        // Moving the main looper clock a second ahead gives each launch a later timestamp than the
        // one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Job 8: the wide single-page (Unified) dock shows the docked apps, then up to 3 recent apps
     * that are not pinned, which launch on tap.
     */
    @Test
    fun wideDockShowsUnpinnedRecentsThatLaunch(): Unit = with(compose) {
        showHome { it.copy(layoutMode = LayoutMode.Unified) }
        onNodeWithTag("side-dock").assertDoesNotExist()
        onNode(inDock("Chrome")).assertExists()
        // The launch order is Alpha, Chrome, Beta, Delta, Gamma. Newest first without pinned
        // Chrome gives Gamma, Delta, Beta, Alpha, and the cap of three drops Alpha.
        for (label in listOf("Alpha", "Chrome", "Beta", "Delta", "Gamma")) launchAndTick(label)
        // Newest first, pinned Chrome left out, three at most.
        for (label in listOf("Gamma", "Delta", "Beta")) waitFor { onAllNodes(inDock(label)).fetchSemanticsNodes().isNotEmpty() }
        onNode(inDock("Alpha")).assertDoesNotExist()
        // Another second passes, so the tap on Beta is newer than Gamma's launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        onNode(inDock("Beta")).performClick()
        waitFor { vm.state.value.recent.first().label == "Beta" }
    }

    /** Job 8: the wide adaptive layout docks beside the pages. */
    @Test
    fun adaptiveOpenLayoutUsesTheSideDock(): Unit = with(compose) {
        showHome()
        onNodeWithTag("bottom-dock").assertDoesNotExist()
        onNode(hasContentDescription("Chrome") and hasAnyAncestor(hasTestTag("side-dock"))).assertExists()
        // The side dock comes with dockVertical set in vm.metrics.
        assertEquals(true, vm.metrics.dockVertical)
    }
}
