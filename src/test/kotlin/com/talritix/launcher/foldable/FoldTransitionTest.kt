/*
 * Hosts FoldTransition alone, with the viewport and reduced-motion flag as snapshot state. The
 * compose clock is then stepped by hand, and the transition phase is read from the node's state
 * description. Each viewport change is followed by fixed time steps chosen around the 420 ms
 * length.
 */
package com.talritix.launcher.foldable

import android.content.Context
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.core.app.ApplicationProvider
import com.talritix.launcher.foldable.layout.FoldTransition
import com.talritix.launcher.foldable.layout.HomeViewport
import com.talritix.launcher.home.hasStateDescription
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FoldTransitionTest {
    private val compose = createComposeRule()
    /**
     * The outer rule registers ComponentActivity with the shadow package manager before the inner
     * compose rule launches it.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // The host activity of createComposeRule.
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager).addOrUpdateActivity(
                ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = context.packageName },
            )
        }
    }).around(compose)

    /** Job 11: a viewport change runs the transition for fold-optics.json's 420 ms; reduced motion skips it. */
    @Test
    fun viewportChangeTransitionsForTheProfiledTimeUnlessReducedMotion() {
        // Snapshot state, so writing these after setContent recomposes the content without setting
        // it again.
        var viewport by mutableStateOf(HomeViewport.Cover)
        var reduceMotion by mutableStateOf(false)
        compose.setContent { FoldTransition(viewport, reduceMotion) {} }
        val node = compose.onNodeWithTag("fold-transition")
        node.assert(hasStateDescription("Settled"))
        // With auto-advance off, time moves only through advanceTimeBy, so each phase check
        // happens at an exact moment.
        compose.mainClock.autoAdvance = false

        viewport = HomeViewport.Inner
        // The writes happen outside composition on the test thread; sending apply notifications
        // makes Compose see them and schedule a recomposition.
        Snapshot.sendApplyNotifications()
        compose.mainClock.advanceTimeBy(380)
        // 380 ms is inside the 420 ms run, so the phase is still Opening.
        node.assert(hasStateDescription("Opening"))
        compose.mainClock.advanceTimeBy(100)
        // 380 plus 100 is 480 ms, past 420, so the transition has settled.
        node.assert(hasStateDescription("Settled"))

        viewport = HomeViewport.Cover
        Snapshot.sendApplyNotifications()
        compose.mainClock.advanceTimeBy(200)
        node.assert(hasStateDescription("Closing"))
        // A total of 500 ms lets the closing run finish before the next change starts.
        compose.mainClock.advanceTimeBy(300)

        reduceMotion = true
        viewport = HomeViewport.Tabletop
        Snapshot.sendApplyNotifications()
        compose.mainClock.advanceTimeBy(50)
        // Only 50 ms have passed, well short of 420, yet the phase is Settled because reduced
        // motion skips the run.
        node.assert(hasStateDescription("Settled"))
    }
}
