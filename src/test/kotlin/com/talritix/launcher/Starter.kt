package com.talritix.launcher

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.talritix.launcher.app.MainActivity
import com.talritix.launcher.home.LauncherViewModel
import com.talritix.launcher.stubs.StoreStandIn
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Starts the launcher under Robolectric with a few installed apps and prints what its screen shows:
 * the first-run onboarding, then the home screen once onboarding is finished, and how many apps got
 * App Store artwork from the store stand-in (stubs/server), which runs for the whole start.
 * Run: mvn -B -q test -Dtest=Starter
 */
@RunWith(RobolectricTestRunner::class)
class Starter {
    @get:Rule
    val screen = createEmptyComposeRule()
    private val store = StoreStandIn()

    @After fun stopStore() = store.stop()

    @Test
    fun start() {
        // Started before any app is installed or the activity launched, so the sync can reach it
        // from its first request.
        store.start()
        // A network with internet, which the artwork sync waits for.
        val cm = appContext.getSystemService(ConnectivityManager::class.java)
        // Gives the active network the internet capability. Without it the artwork sync would keep
        // waiting.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        listOf("Calendar", "Camera", "Clock", "Maps", "Notes", "Weather")
            .forEach { installApp("com.example.${it.lowercase()}", it) }
        // Apps the stand-in's catalogue knows: by their mapped bundle ids, and by a name search.
        installApp("com.spotify.music", "Spotify")
        // Along with Spotify above, an id the catalogue maps.
        installApp("com.whatsapp", "WhatsApp")
        // An id the catalogue doesn't map, left for the name search.
        installApp("org.example.komoot", "Komoot")
        lateinit var vm: LauncherViewModel
        ActivityScenario.launch(MainActivity::class.java).onActivity { vm = ViewModelProvider(it)[LauncherViewModel::class.java] }
        screen.waitUntil(15_000) { screen.screenTexts().isNotEmpty() }
        println("== first run\n" + screen.screenTexts().joinToString("\n"))
        // Exactly eight clicks. Each one picks Continue while that text is on screen, and
        // otherwise the final onboarding button.
        repeat(8) {
            val next = if (screen.screenTexts().contains("Continue")) "Continue" else "Start using iFold"
            screen.onNodeWithText(next).performClick()
            // Lets the next page compose before its texts are read in the following round.
            screen.waitForIdle()
        }
        screen.waitUntil(15_000) { "Notes" in screen.screenTexts() }
        println("== home screen\n" + screen.screenTexts().joinToString("\n"))
        // The status Settings › Appearance shows once the artwork sync has finished.
        screen.waitUntil(30_000) { vm.iosIcons.progress.value.let { !it.running && it.withIcon > 0 } }
        // Counts distinct packages, so a package listed twice, for example in two profiles, counts
        // once.
        val apps = vm.state.value.apps.map { it.packageName }.distinct().size
        println("== App Store icons\n${vm.iosIcons.progress.value.withIcon} of $apps apps")
    }
}
