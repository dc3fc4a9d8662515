/*
 * Shares helpers for Robolectric launcher tests: reading the text on screen, draining started
 * activities, sending battery broadcasts and bringing MainActivity to a ready home screen.
 * launchHome takes the activity's view model and forces onboarding done over default prefs. It
 * then polls with await, which idles the main looper between checks so work posted back from
 * background threads can land. Prefs persist across tests, so resetPrefs is meant to run between
 * them.
 */
package com.talritix.launcher.overlays

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.talritix.launcher.app.MainActivity
import com.talritix.launcher.core.preferences.UserPreferences
import com.talritix.launcher.core.preferences.UserPrefs
import com.talritix.launcher.home.LauncherViewModel
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

// Test support shared by the overlay, library and widget tests.

val ctx: Context get() = ApplicationProvider.getApplicationContext()

/** Every text shown now, in drawing order. */
fun ComposeTestRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/** The next activity the launcher started through the application context. */
fun nextStarted(): Intent? = shadowOf(ctx as Application).nextStartedActivity

/** Sends the sticky battery broadcast the launcher reads its level from. */
fun sendBattery(percent: Int, charging: Boolean) {
    // The broadcast is sticky so a receiver registered later still gets the last value; scale 100
    // makes the level a percentage, e.g. level 42 of scale 100 reads as 42%.
    ctx.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, percent)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(
                BatteryManager.EXTRA_STATUS,
                if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING,
            ),
    )
}

/**
 * Starts MainActivity, takes its component-built view model, sets [prefs] over the defaults with
 * onboarding finished (the DataStore outlives a test) and waits until the home screen is drawn.
 */
fun ComposeTestRule.launchHome(prefs: (UserPrefs) -> UserPrefs = { it }): Home {
    lateinit var home: Home
    // onActivity runs the block on the main thread before returning, so home is assigned before
    // the next line reads it.
    ActivityScenario.launch(MainActivity::class.java).onActivity {
        home = Home(ViewModelProvider(it)[LauncherViewModel::class.java], it)
    }
    val vm = home.vm
    // The lambda ignores the stored prefs and rebuilds from UserPrefs defaults with onboardingDone
    // set, so values left by earlier tests are dropped.
    runOnUiThread { vm.updatePrefs { prefs(UserPrefs(onboardingDone = true)) } }
    // All three conditions must hold: the state has loaded, the onboarding change has landed and
    // at least one home page exists; the 15 s limit leaves room for the first load.
    await(15_000) { vm.state.value.let { it.ready && it.prefs.onboardingDone && it.homePages.isNotEmpty() } }
    // Empties the started-activity queue, so later nextStarted calls report only what the test
    // itself triggers.
    while (nextStarted() != null) Unit
    waitForIdle()
    return home
}

/** Puts the prefs back to a first run's: the DataStore outlives a test. */
fun resetPrefs() = runBlocking { UserPreferences(ctx).update { UserPrefs() } }

/** The started launcher: its view model and activity. */
data class Home(val vm: LauncherViewModel, val activity: MainActivity)

/**
 * Waits until [cond] holds, running the main looper meanwhile so view-model coroutines resumed
 * from Room and DataStore threads get to finish.
 */
fun ComposeTestRule.await(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    /**
     * The deadline is wall-clock time; each pass idles the main looper, checks, then sleeps 10 ms,
     * so the default 10 000 ms allows roughly a thousand checks.
     */
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) break
        // The condition is tested before the deadline, so a condition that turns true on the last
        // pass still succeeds.
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        Thread.sleep(10)
    }
    /**
     * Lets Compose settle the recomposition the satisfied condition caused before the caller
     * asserts.
     */
    waitForIdle()
}
