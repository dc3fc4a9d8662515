/*
 * Exercises search both through the overlay UI and through SearchRanker directly. The UI test
 * types into the node tagged spotlight-input and checks the ranked list, the web-search row, a
 * settings hit, the IME Go action and blank-query suggestions. Each section reopens the overlay
 * first, because each action it checks closes it. nextStarted yields the next intent the app
 * started, or null when none is queued. The ranker test builds one app per match kind and shuffles
 * them, so only the scores can decide the order.
 */
package com.talritix.launcher.library

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.talritix.launcher.core.model.AppCategory
import com.talritix.launcher.core.model.AppInfo
import com.talritix.launcher.home.Overlay
import com.talritix.launcher.library.search.SearchRanker
import com.talritix.launcher.overlays.await
import com.talritix.launcher.installApp
import com.talritix.launcher.overlays.launchHome
import com.talritix.launcher.overlays.resetPrefs
import com.talritix.launcher.overlays.nextStarted
import com.talritix.launcher.overlays.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchOverlayTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = resetPrefs()

    /**
     * The getter queries again on every use, so a reopened overlay's field is found afresh.
     */
    private val input get() = compose.onNodeWithTag("spotlight-input")

    @Test
    fun searchRanksAppsAndActsOnResults() {
        installApp("com.example.calendar", "Calendar")
        installApp("com.example.calc", "Calculator")
        installApp("com.example.camera", "Camera")
        val (vm) = compose.launchHome()

        // Ranked: all prefixes of "ca", the shorter label first.
        compose.runOnUiThread { vm.openSearch() }
        input.performTextInput("ca")
        // Texts are taken in tree order, starting at the "Top Hit" header.
        assertEquals(
            listOf("Top Hit", "Camera", "Application", "Applications", "Calendar", "Calculator", "Search the web", "\"ca\""),
            compose.texts().dropWhile { it != "Top Hit" }.take(8),
        )
        compose.onNodeWithText("Search the web").performClick()
        val web = nextStarted()!!
        // The web row starts ACTION_WEB_SEARCH with the typed text in the "query" extra, and
        // closes the overlay.
        assertEquals(Intent.ACTION_WEB_SEARCH to "ca", web.action to web.getStringExtra("query"))
        assertEquals(Overlay.None, vm.overlay)

        // A settings hit opens that settings page.
        compose.runOnUiThread { vm.openSearch() }
        input.performTextInput("wall")
        compose.onNodeWithText("Wallpaper").performClick()
        // A settings hit opens settings directly at the matching route instead of launching an
        // app.
        assertEquals(true to "wallpaper", vm.settingsOpen to vm.settingsRoute)
        // Closing settings before reopening search leaves a clean state for the next section.
        compose.runOnUiThread { vm.closeSettings(); vm.openSearch() }

        // Go opens the top hit.
        input.performTextInput("calc")
        // With "calc" typed, Go launches the top hit, which then heads the recent list.
        input.performImeAction()
        compose.await { vm.state.value.recent.firstOrNull()?.label == "Calculator" }
        assertEquals(Overlay.None, vm.overlay)

        // A blank query suggests recent apps; Cancel closes.
        compose.runOnUiThread { vm.openSearch() }
        // Calculator was just launched, so a blank query lists it first under Suggestions.
        assertEquals(listOf("Suggestions", "Calculator"), compose.texts().dropWhile { it != "Suggestions" }.take(2))
        compose.onNodeWithText("Cancel").performClick()
        assertEquals(Overlay.None, vm.overlay)
    }

    @Test
    fun goWithNoMatchSearchesTheWebOnlyWhenEnabled() {
        installApp("com.example.notes", "Notes")
        val (vm) = compose.launchHome { it.copy(searchWebEnabled = false) }
        compose.runOnUiThread { vm.openSearch() }
        input.performTextInput("zzz")
        input.performImeAction()
        compose.waitForIdle()
        assertEquals(Overlay.Search, vm.overlay)
        assertNull(nextStarted())
        assertTrue(compose.texts().none { it == "Search the web" || it == "Top Hit" })
        compose.runOnUiThread { vm.updatePrefs { it.copy(searchWebEnabled = true) } }
        compose.await { vm.state.value.prefs.searchWebEnabled }
        // The query text is still in the field, so the same Go now falls through to a web search.
        input.performImeAction()
        assertEquals(Intent.ACTION_WEB_SEARCH, nextStarted()?.action)
    }

    @Test
    fun rankerScoresMatchKindsInOrder() {
        // Each app's default package is its label lowercased with spaces removed, under "org.x.".
        // That keeps package-tail matches limited to the one app given an explicit package.
        fun app(label: String, pkg: String = "org.x.${label.lowercase().replace(" ", "")}") =
            AppInfo("$pkg/$pkg.Main", pkg, "$pkg.Main", label, 0, AppCategory.Other, 0, false)
        val exact = app("Map")
        val prefix = app("Mapquest")
        val word = app("Google Map")
        // The initials M, A and P spell the query.
        val initials = app("My Art Pad")
        val substring = app("Bitmap")
        val packageTail = app("Zed", "com.x.mapper")
        val subsequence = app("Mail App")
        // "Notes" lacks the letters and "Ma" is shorter than the query, so neither may match.
        val none = listOf(app("Notes"), app("Ma"))
        val apps = (none + listOf(subsequence, packageTail, substring, initials, word, prefix, exact)).shuffled()
        assertEquals(
            listOf(exact, prefix, word, initials, substring, packageTail, subsequence),
            SearchRanker.rank(apps, " MAP ", emptyList()),
        )
        // A recent app outranks a slightly better match; short subsequences and blanks match nothing.
        val mapbox = app("Mapbox")
        // Both labels are prefix matches, and the shorter label comes first: six letters against
        // eight.
        assertEquals(listOf(mapbox, prefix), SearchRanker.rank(listOf(prefix, mapbox), "map", emptyList()))
        assertEquals(listOf(prefix, mapbox), SearchRanker.rank(listOf(prefix, mapbox), "map", listOf(prefix.key)))
        assertEquals(emptyList<AppInfo>(), SearchRanker.rank(apps, "mp", emptyList()))
        assertEquals(emptyList<AppInfo>(), SearchRanker.rank(apps, "  ", emptyList()))
        // Twenty equally good matches are cut to twelve results.
        assertEquals(12, SearchRanker.rank(List(20) { app("Map $it") }, "map", emptyList()).size)
    }
}
