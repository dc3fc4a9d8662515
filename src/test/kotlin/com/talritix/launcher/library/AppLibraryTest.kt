/*
 * Tests the app library in two ways. One UI test installs four apps, launches home with the
 * library enabled and moves to the library page. It then checks section order, opens a category
 * sheet and launches from it, and filters and launches through the search field. The other test
 * calls the classifier and libraryGroups directly with hand-built AppInfo values. resetPrefs runs
 * after each test so the flags set by launchHome do not carry over. The UI test depends on order:
 * a launch must fill the recent list before the library page opens, so Suggestions has something
 * to show.
 */
package com.talritix.launcher.library

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.talritix.launcher.core.model.AppCategory
import com.talritix.launcher.core.model.AppInfo
import com.talritix.launcher.home.Overlay
import com.talritix.launcher.library.categories.CategoryClassifier
import com.talritix.launcher.library.categories.CategoryClassifier.classify
import com.talritix.launcher.overlays.await
import com.talritix.launcher.installApp
import com.talritix.launcher.overlays.launchHome
import com.talritix.launcher.overlays.resetPrefs
import com.talritix.launcher.overlays.texts
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class AppLibraryTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = resetPrefs()

    @Test
    fun libraryShowsCategoriesAndLaunchesFromSheetAndSearch() {
        installApp("com.whatsapp", "WhatsApp", system = true)
        installApp("com.spotify.music", "Spotify", system = true)
        installApp("com.example.calculator", "Calculator", system = true)
        // This is the only app given a current install time; the others keep the installApp
        // default.
        installApp("org.fresh", "Fresh", installTime = System.currentTimeMillis())
        // launchHome returns a destructurable result whose first component is the view model.
        val (vm) = compose.launchHome { it.copy(appLibraryEnabled = true) }
        // Launching through the view model adds the app to the recent list. The await that follows
        // blocks until that happens.
        compose.runOnUiThread { vm.launch(vm.state.value.apps.first { it.label == "Calculator" }) }
        compose.await { vm.state.value.recent.isNotEmpty() }
        // With pages indexed from zero, setting currentPage to pageCount selects the page after
        // the last home page.
        compose.runOnUiThread { vm.currentPage = vm.state.value.pageCount }
        compose.await { "Recently Added" in compose.texts() }

        // Filtering the on-screen texts to category titles keeps their drawn order. The assertion
        // therefore checks both which sections appear and in what order.
        val titles = AppCategory.entries.map { it.title }
        assertEquals(
            listOf("Suggestions", "Recently Added", "Utilities", "Social", "Entertainment", "Other"),
            compose.texts().filter { it in titles },
        )
        // The card (just above its title) opens the category sheet, whose tile launches the app.
        compose.onNodeWithText("Social").performTouchInput { click(Offset(centerX, -10.dp.toPx())) }
        // The tap just above the Social title opens the category sheet for that category as an
        // overlay.
        assertEquals(Overlay.Category(AppCategory.Social), vm.overlay)
        // The last clickable node is taken to be the sheet's tile, since the sheet is drawn over
        // the library.
        compose.onAllNodes(hasClickAction()).onLast().performClick()
        // The first entry of recent is the latest launch, so this waits for the tile's launch to
        // land.
        compose.await { vm.state.value.recent.first().label == "WhatsApp" }
        assertEquals(Overlay.None, vm.overlay)

        // The search field filters A–Z and launches.
        compose.onNode(hasSetTextAction()).performTextInput("T")
        // Of the four candidates, only the three labels containing "t" remain. Only the last three
        // matches are compared, so copies of these labels drawn earlier in the tree do not count.
        assertEquals(
            listOf("Calculator", "Spotify", "WhatsApp"),
            compose.texts().filter { it in listOf("Calculator", "Fresh", "Spotify", "WhatsApp") }.takeLast(3),
        )
        // onLast picks the search result's copy of the label rather than any earlier one.
        compose.onAllNodesWithText("Spotify").onLast().performClick()
        compose.await { vm.state.value.recent.first().label == "Spotify" }
    }

    @Test
    fun appsAreClassifiedAndGrouped() {
        val undefined = CategoryClassifier.CATEGORY_UNDEFINED
        // A recognised fourth argument decides the category outright. An unrecognised one falls
        // through to the package and label rules.
        assertEquals(AppCategory.Travel, classify("com.whatsapp", "WhatsApp", undefined, "Travel"))
        assertEquals(AppCategory.Social, classify("com.whatsapp", "WhatsApp", undefined, "Nonsense"))
        // Each integer category 0 to 8, with no fourth argument, maps to a fixed category in the
        // order listed.
        assertEquals(
            listOf(AppCategory.Games, AppCategory.Entertainment, AppCategory.Entertainment, AppCategory.Creativity,
                AppCategory.Social, AppCategory.Information, AppCategory.Travel, AppCategory.Productivity, AppCategory.Utilities),
            (0..8).map { classify("org.plain", "Plain", it) },
        )
        // Keywords over package and label, first rule first; Samsung's own apps; the rest is Other.
        assertEquals(AppCategory.Social, classify("com.reddit.frontpage", "Reddit", undefined))
        // The label alone can match a keyword rule even when the package is plain.
        assertEquals(AppCategory.Shopping, classify("org.plain", "Starbucks", undefined))
        // A package-prefix rule assigns the manufacturer category before the fallback to Other.
        assertEquals(AppCategory.Samsung, classify("com.samsung.android.oneconnect", "SmartThings", undefined))
        assertEquals(AppCategory.Other, classify("org.plain", "Plain", undefined))

        val now = System.currentTimeMillis()
        // The helper builds AppInfo with key "package/activity", a fixed zero argument, the given
        // category, install time and system flag.
        fun app(label: String, category: AppCategory, installTime: Long = 0, system: Boolean = false) =
            AppInfo("p.$label/p.$label.Main", "p.$label", "p.$label.Main", label, 0, category, installTime, system)
        val fresh = app("Fresh", AppCategory.Games, now - 1000)
        val newer = app("Newer", AppCategory.Games, now - 10)
        val preloaded = app("Preloaded", AppCategory.Utilities, now, system = true)
        // This app was installed eight days ago, outside the recently-added window. The other
        // non-system apps were installed seconds or milliseconds ago.
        val old = app("Old", AppCategory.Other, now - 8L * 24 * 60 * 60 * 1000)
        val recent = List(5) { app("R$it", AppCategory.Social) }
        // The five recent apps are both in the app list and passed as the recent list, so they
        // appear in two groups.
        val groups = libraryGroups(listOf(fresh, newer, preloaded, old) + recent, recent)
        // Suggestions takes only the first four recent apps. Recently Added lists newer before
        // fresh, and skips the system app despite its current install time. Within Games, Fresh
        // comes before Newer, the reverse of the Recently Added order. An app may appear in more
        // than one group.
        assertEquals(
            listOf(
                AppCategory.Suggestions to recent.take(4),
                AppCategory.RecentlyAdded to listOf(newer, fresh),
                AppCategory.Utilities to listOf(preloaded),
                AppCategory.Social to recent,
                AppCategory.Games to listOf(fresh, newer),
                AppCategory.Other to listOf(old),
            ),
            groups,
        )
    }
}
