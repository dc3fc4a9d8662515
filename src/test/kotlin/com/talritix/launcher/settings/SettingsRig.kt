/*
 * Builds the JUnit rules and helpers that drive MainActivity for the settings and onboarding
 * tests. launcherRule returns the compose rule to talk to and a chain to register. The chain's
 * outer resource resets prefs and installs three apps before the activity launches, then resets
 * prefs again afterwards. The helpers read the view model from the activity, finish onboarding,
 * tap nodes and drain the started-activity queues. tap calls started() first, so a later started()
 * reports only the intents from that tap.
 */
package com.talritix.launcher.settings

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.talritix.launcher.app.MainActivity
import com.talritix.launcher.appContext
import com.talritix.launcher.installApp
import com.talritix.launcher.core.preferences.UserPreferences
import com.talritix.launcher.core.preferences.UserPrefs
import com.talritix.launcher.home.LauncherViewModel
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

/** Test support shared by the settings and onboarding tests. */
typealias LauncherRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * The prefs DataStore (a top-level preferencesDataStore delegate) outlives each Robolectric test, so
 * its values are set back to the defaults around every test.
 */
private fun resetPrefs() = runBlocking { UserPreferences(appContext).update { UserPrefs() } }

/** MainActivity's compose rule, with three apps installed before it starts (the state is ready only with apps). */
fun launcherRule(): Pair<LauncherRule, TestRule> {
    // Created first but ordered inside the chain, so the activity launches only after before() has
    // run.
    val compose = createAndroidComposeRule<MainActivity>()
    // Prefs are reset before the installs, so the apps arrive in a first-run state.
    val apps = object : ExternalResource() {
        override fun before() {
            resetPrefs()
            listOf("Alpha", "Beta", "Gamma").forEach { installApp("com.example.${it.lowercase()}", it) }
        }
        // Resetting again afterwards keeps this test's prefs from reaching the next test.
        override fun after() = resetPrefs()
    }
    // The order is: apps.before, activity launch, the test, activity close, apps.after. Only the
    // second element should be registered as a @Rule.
    return compose to RuleChain.outerRule(apps).around(compose)
}

/** The activity's view model, as Hilt's factory built it. */
val LauncherRule.vm: LauncherViewModel get() = ViewModelProvider(activity)[LauncherViewModel::class.java]

/**
 * Reads the current state's prefs anew on every access, so it reflects the latest update after an
 * await.
 */
val LauncherRule.prefs: UserPrefs get() = vm.state.value.prefs

/** Waits for the state, then finishes onboarding with [prefs] applied. */
fun LauncherRule.finishOnboarding(prefs: (UserPrefs) -> UserPrefs = { it }) {
    // Waits up to 20 s for ready, which per launcherRule needs the installed apps.
    waitUntil(20_000) { vm.state.value.ready }
    // onboardingDone is set before prefs is applied, so a caller's lambda can still override it.
    runOnIdle { vm.updatePrefs { prefs(it.copy(onboardingDone = true)) } }
    await { vm.state.value.prefs.onboardingDone }
}

/** Opens Settings at [route] as the app does and finishes onboarding with [prefs] applied. */
fun LauncherRule.openSettings(route: String? = null, prefs: (UserPrefs) -> UserPrefs = { it }) {
    // The route is opened before onboarding finishes, and the waits in finishOnboarding then cover
    // both changes.
    runOnIdle { vm.openSettings(route) }
    finishOnboarding(prefs)
}

/** Waits until [cond] holds, letting coroutines, Room and DataStore work. */
fun LauncherRule.await(cond: () -> Boolean) {
    // waitUntil throws after 10 s if cond never holds; waitForIdle then lets the recomposition
    // from the change settle.
    waitUntil(10_000, cond)
    waitForIdle()
}

/** Scrolls to the [index]th clickable node showing [text] (a row, toggle or segment) and taps it. */
fun LauncherRule.tap(text: String, index: Int = 0) = tap(onAllNodes(hasText(text) and hasClickAction())[index])

/** Forgets the activities started so far, then scrolls [node] into view (where it scrolls) and taps it. */
fun LauncherRule.tap(node: SemanticsNodeInteraction) {
    // Empties both started-activity queues and discards the result, so started() after the click
    // sees only what this tap launched.
    started()
    // performScrollTo fails on a node without a scrollable parent; runCatching ignores that
    // failure so fixed nodes can be tapped too.
    node.apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

/** Waits until a node shows [text]. */
fun LauncherRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** The large page title of the settings screen. */
fun LauncherRule.title(): String =
    onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.TestTag, "settings-title"))
        .fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text

/** The last activity started (from the activity or the application) since the previous call, or null. */
fun LauncherRule.started(): Intent? {
    val app = shadowOf(appContext as Application)
    val act = shadowOf(activity)
    // Each sequence pops until its queue returns null, and the activity's starts are listed before
    // the application's. With activity starts A and B and an application start C, the result is C.
    return (generateSequence { act.nextStartedActivity } + generateSequence { app.nextStartedActivity }).toList().lastOrNull()
}
