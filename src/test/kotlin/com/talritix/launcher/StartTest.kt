/*
 * Runs the whole launcher from MainActivity with three installed apps. It clicks through
 * onboarding, waits for the home screen to list the apps, then taps one. The StartingLauncherApps
 * shadow turns that tap into a recorded activity start, which the test checks together with the
 * view model's recent list.
 */
package com.talritix.launcher

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.talritix.launcher.app.MainActivity
import com.talritix.launcher.StartingLauncherApps
import com.talritix.launcher.home.LauncherViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The whole launcher, started the way its host starts it: MainActivity from the manifest. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StartingLauncherApps::class])
class StartTest {
    @get:Rule
    val screen = createEmptyComposeRule()

    @Test
    fun firstRunOnboardsThenHomeShowsAndLaunchesTheInstalledApps() {
        listOf("Maps", "Notes", "Weather").forEach { installApp("com.example.${it.lowercase()}", it) }
        lateinit var vm: LauncherViewModel
        // Keeps the activity's view model so the recents it holds can be read after the tap.
        ActivityScenario.launch(MainActivity::class.java).onActivity { vm = ViewModelProvider(it)[LauncherViewModel::class.java] }
        screen.waitUntil(15_000) { "Welcome to iFold" in screen.screenTexts() }
        // Clicks Continue for as long as it shows, so the number of onboarding pages doesn't
        // matter.
        while ("Continue" in screen.screenTexts()) screen.onNodeWithText("Continue").performClick()
        screen.onNodeWithText("Start using iFold").performClick()
        screen.waitUntil(15_000) { screen.screenTexts().containsAll(listOf("Maps", "Notes", "Weather")) }

        screen.onNodeWithText("Notes").performClick()
        // Pops the next recorded start from the application shadow. That start is the one the
        // shadowed startMainActivity made.
        val started = shadowOf(appContext as Application).nextStartedActivity
        // installApp names every launcher activity <pkg>.Main, and flattenToString joins package
        // and class with a slash.
        assertEquals("com.example.notes/com.example.notes.Main", started.component?.flattenToString())
        screen.waitUntil(10_000) {
            // Drains the main looper on each poll so work posted there runs before the recents are
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            vm.state.value.recent.map { it.label } == listOf("Notes")
        }
    }
}
