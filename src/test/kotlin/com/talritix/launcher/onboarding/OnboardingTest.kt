/*
 * Walks onboarding end to end through the launcherRule compose handle and its tap, await,
 * waitForText, prefs and started helpers. Each step's choices are checked against stored
 * preferences or the intent last started. The absence of Skip is asserted on the steps where it
 * must not appear. Completion is checked by the onboarding flag flipping only on the final button,
 * and the home screen appearing after it.
 */
package com.talritix.launcher.onboarding

import android.provider.Settings
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import com.talritix.launcher.SystemWallpapers
import com.talritix.launcher.core.model.IconStyle
import com.talritix.launcher.design.theme.AppearanceMode
import com.talritix.launcher.settings.await
import com.talritix.launcher.settings.launcherRule
import com.talritix.launcher.settings.prefs
import com.talritix.launcher.settings.started
import com.talritix.launcher.settings.tap
import com.talritix.launcher.settings.vm
import com.talritix.launcher.settings.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemWallpapers::class])
class OnboardingTest {
    private val rules = launcherRule()
    private val compose = rules.first
    @get:Rule val chain = rules.second

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** J11: the steps, their rows, Skip only on steps 2..5, and the last step opens the home screen. */
    @Test
    fun onboardingRunsUntilItIsDone() {
        // No text is checked until the view model reports ready; that wait can take up to 20 s.
        compose.waitUntil(20_000) { compose.vm.state.value.ready }
        compose.waitForText("Welcome to iFold")
        assertFalse(shows("Skip"))
        compose.tap("Continue")
        compose.waitForText("Your Android stays yours")
        assertFalse(shows("Skip"))
        compose.tap("Continue")

        compose.tap("Dark", 0)
        compose.tap("Clear")
        compose.tap(compose.onNode(hasContentDescription("iPhone app icons")))
        // All three choices must land in preferences. Tapping the icon toggle turns iosIcons off.
        compose.await { compose.prefs.run { appearance == AppearanceMode.Dark && iconStyle == IconStyle.Clear && !iosIcons } }
        compose.tap("Continue")

        // The thumbnails show once their previews load; a tap selects the wallpaper.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Dusk")).fetchSemanticsNodes().isNotEmpty() }
        compose.tap(compose.onNode(hasContentDescription("Dusk")))
        compose.await { compose.prefs.wallpaperId == "mesh_dusk" }
        compose.tap("Skip")

        compose.tap("iFold is your Home app")
        // The default-home row starts the system's manage-default-apps settings.
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, compose.started()?.action)
        compose.tap("Continue")

        compose.tap(compose.onNode(hasContentDescription("Notification access")))
        // Each permission row starts its own system settings screen, checked one at a time through
        // started().
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, compose.started()?.action)
        compose.tap(compose.onNode(hasContentDescription("Modify system settings")))
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, compose.started()?.action)
        compose.tap("Skip")

        compose.waitForText("Going back to One UI")
        assertFalse(shows("Skip"))
        compose.tap("Continue")
        // Tapping Continue on the last step does not finish onboarding; only the final button sets
        // the flag.
        assertFalse(compose.prefs.onboardingDone)
        compose.tap("Start using iFold")
        compose.await { compose.prefs.onboardingDone }
        // Home is present once a node tagged home-screen exists.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("home-screen")).fetchSemanticsNodes().isNotEmpty() }
    }
}
