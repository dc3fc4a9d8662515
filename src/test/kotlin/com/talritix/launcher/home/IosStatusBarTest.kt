/*
 * Robolectric UI test of the iosStatusBar pref. The hook passed to homeRule sends a sticky battery
 * broadcast before the activity starts, so the header's battery description reads "Battery 50%".
 * The test switches the pref on and off with showHome and checks both the header node and the
 * window's system bars behaviour.
 */
package com.talritix.launcher.home

import android.content.Intent
import android.os.BatteryManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IosStatusBarTest {
    /**
     * A sticky broadcast is still delivered to receivers that register later, such as the
     * activity's.
     */
    private val rules = homeRule {
        // Battery at 50%, not charging.
        ApplicationProvider.getApplicationContext<android.app.Application>().sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING),
        )
    }
    private val compose = rules.first
    @get:Rule val chain = rules.second

    /**
     * Reads the behaviour from the activity window's insets controller.
     */
    private fun HomeRule.barsBehavior() =
        WindowCompat.getInsetsController(activity.window, activity.window.decorView).systemBarsBehavior

    /** Job 12: with the iPhone status bar on, the system bars hide and IosStatusBar draws time and battery. */
    @Test
    fun prefOnHidesSystemBarsAndDrawsTheHeader(): Unit = with(compose) {
        showHome { it.copy(iosStatusBar = true) }
        onNodeWithTag("ios-status-bar").assertExists()
        onNodeWithContentDescription("Battery 50%").assertExists()
        // With the pref on, the system bars use transient, swipe-to-show behaviour.
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, barsBehavior())
        // Calling showHome again applies the changed prefs and waits until they are in the state.
        showHome { it.copy(iosStatusBar = false) }
        onNodeWithTag("ios-status-bar").assertDoesNotExist()
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_DEFAULT, barsBehavior())
    }
}
