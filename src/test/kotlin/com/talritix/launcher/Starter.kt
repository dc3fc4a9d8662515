package com.talritix.launcher

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.talritix.launcher.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the launcher under Robolectric with a few installed apps and prints what its screen shows:
 * the first-run onboarding, then the home screen once onboarding is finished.
 * Run: mvn -B -q test -Dtest=Starter
 */
@RunWith(RobolectricTestRunner::class)
class Starter {
    @get:Rule
    val screen = createEmptyComposeRule()

    @Test
    fun start() {
        listOf("Calendar", "Camera", "Clock", "Maps", "Notes", "Weather")
            .forEach { installApp("com.example.${it.lowercase()}", it) }
        ActivityScenario.launch(MainActivity::class.java)
        screen.waitUntil(15_000) { screen.screenTexts().isNotEmpty() }
        println("== first run\n" + screen.screenTexts().joinToString("\n"))
        repeat(8) {
            val next = if (screen.screenTexts().contains("Continue")) "Continue" else "Start using iFold"
            screen.onNodeWithText(next).performClick()
            screen.waitForIdle()
        }
        screen.waitUntil(15_000) { "Notes" in screen.screenTexts() }
        println("== home screen\n" + screen.screenTexts().joinToString("\n"))
    }
}
