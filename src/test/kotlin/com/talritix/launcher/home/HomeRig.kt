/*
 * Shared rig for the home-screen UI tests: a compose rule on MainActivity wrapped in a chain that
 * installs TEST_APPS first, plus HomeRule extensions that read the view model's state and metrics
 * and turn them into touch points. The usual order is homeRule, then showHome for a ready home
 * screen, then item, iconBounds or cell to find a point, then tap, longPress or raw touch input,
 * and finally waitFor or runOnIdle to check the result. Metrics and session pointers are in window
 * space while touch input uses root space, so windowToRoot and rootToWindow convert between them.
 */
package com.talritix.launcher.home

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.talritix.launcher.app.MainActivity
import com.talritix.launcher.installApp
import com.talritix.launcher.core.model.HomeItem
import com.talritix.launcher.core.model.ItemType
import com.talritix.launcher.core.preferences.UserPrefs
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule

typealias HomeRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Installed apps, package to label. Chrome and Phone fill the dock (stock fallbacks); the others
 * fill home page 0 A→Z; Zeta is a system app.
 */
val TEST_APPS = listOf(
    "com.android.chrome" to "Chrome", "com.google.android.dialer" to "Phone",
    "com.example.alpha" to "Alpha", "com.example.beta" to "Beta", "com.example.delta" to "Delta",
    "com.example.epsilon" to "Epsilon", "com.example.eta" to "Eta", "com.example.gamma" to "Gamma",
    "com.example.iota" to "Iota", "com.example.kappa" to "Kappa", "com.example.lambda" to "Lambda",
    "com.example.mu" to "Mu", "com.example.nu" to "Nu", "com.example.zeta" to "Zeta",
)

/** A MainActivity compose rule, and the chain that installs [TEST_APPS] (and runs [before]) first. */
fun homeRule(before: () -> Unit = {}): Pair<HomeRule, TestRule> {
    val compose = createAndroidComposeRule<MainActivity>()
    val apps = object : ExternalResource() {
        override fun before() {
            // Zeta is the only app installed as a system app, which the remove-sheet test relies
            // on.
            TEST_APPS.forEach { (p, l) -> installApp(p, l, system = l == "Zeta") }
            // The hook runs after the installs and before the activity starts, so it can set up
            // state such as sticky broadcasts.
            before()
        }
    }
    // The outer rule runs its before() ahead of the compose rule, which is what launches the
    // activity.
    return compose to RuleChain.outerRule(apps).around(compose)
}

/** The activity's view model, as Hilt's factory built it. */
val HomeRule.vm: LauncherViewModel get() = ViewModelProvider(activity)[LauncherViewModel::class.java]

/**
 * Sets the prefs (their defaults with onboarding done, changed by [prefs]) through the view model
 * and waits until the home screen shows the installed apps.
 */
fun HomeRule.showHome(prefs: (UserPrefs) -> UserPrefs = { it }) {
    // Onboarding is marked done before prefs sees the defaults, and the result must then match the
    // state exactly.
    val wanted = prefs(UserPrefs(onboardingDone = true))
    runOnIdle { vm.updatePrefs { wanted } }
    // The wait ends only when the state is ready, the prefs are applied, the home pages and the
    // dock are not empty, and the home-screen node is in the tree.
    waitUntil(20_000) {
        vm.state.value.let { s -> s.ready && s.prefs == wanted && s.homePages.isNotEmpty() && s.dock.isNotEmpty() } &&
            onAllNodes(hasTestTag("home-screen")).fetchSemanticsNodes().isNotEmpty()
    }
    waitForIdle()
}

/** The home (or dock) item whose app is labelled [label], or the first item of [type] on page 0. */
fun HomeRule.item(label: String): HomeItem =
    vm.state.value.allItems.first { vm.app(it.appKey)?.label == label }

/**
 * getValue and first both throw if page 0 or an item of that type is missing, which fails the test
 * early.
 */
fun HomeRule.firstOf(type: ItemType): HomeItem = vm.state.value.homePages.getValue(0).first { it.type == type }

/** Labels of page 0, in order; folders by title. */
fun HomeRule.page0(): List<String> =
    vm.state.value.homePages[0].orEmpty().map { vm.app(it.appKey)?.label ?: it.title ?: it.type.name }

/** Whether the launch history (the recents list) holds [label]. */
fun HomeRule.launched(label: String) = vm.state.value.recent.any { it.label == label }

/**
 * Every condition gets the same 10-second limit.
 */
fun HomeRule.waitFor(condition: () -> Boolean) = waitUntil(10_000) { condition() }

/**
 * Root-space bounds of the icon drawn above the label [label] (the label is 12dp wider than its
 * icon and sits [gapDp] below it: 4dp on the home grid, 5dp in a folder). [pick] chooses among
 * several labels with the text.
 */
fun HomeRule.iconBounds(label: String, gapDp: Int = 4, pick: Int = 0): Rect {
    // The unmerged tree is used so the label's own text node, with its own bounds, is found; the
    // wait ends once index pick exists.
    waitFor { onAllNodes(hasText(label), useUnmergedTree = true).fetchSemanticsNodes().size > pick }
    val b = onAllNodes(hasText(label), useUnmergedTree = true).fetchSemanticsNodes()[pick].boundsInRoot
    val px = activity.resources.displayMetrics.density
    // Example: at density 2 a 140px label gives a 116px icon, whose bottom is 8px above the
    // label's top with the default 4dp gap.
    val size = b.width - 12 * px
    return Rect(b.center.x - size / 2, b.top - gapDp * px - size, b.center.x + size / 2, b.top - gapDp * px)
}

/** Root-space offset of the window's origin, to turn window coordinates into root ones. */
fun HomeRule.windowToRoot(p: Offset): Offset = p - onRoot().fetchSemanticsNode().boundsInWindow.topLeft
fun HomeRule.rootToWindow(p: Offset): Offset = p + onRoot().fetchSemanticsNode().boundsInWindow.topLeft

/** Root-space centre of [item]'s cells on the current home page, from the measured grid. */
fun HomeRule.cellCenter(item: HomeItem): Offset {
    val m = vm.metrics
    // The search covers all rendered pages, and the first placement with the item's id wins.
    val p = m.renderedPages.flatMap { it.placed }.first { it.item.id == item.id }
    // A 2×2 item at column 1 with 100px cells has its centre 200px right of the grid's left edge.
    return windowToRoot(Offset(m.grid.left + (p.col + p.spanX / 2f) * m.cellW, m.grid.top + (p.row + p.spanY / 2f) * m.cellH))
}

/** Root-space centre of grid cell ([col], [row]) of the current page. */
fun HomeRule.cell(col: Int, row: Int): Offset = vm.metrics.let { m ->
    windowToRoot(Offset(m.grid.left + (col + 0.5f) * m.cellW, m.grid.top + (row + 0.5f) * m.cellH))
}

/**
 * Both gestures idle afterwards, so the view model's state already reflects them.
 */
fun HomeRule.tap(p: Offset) { onRoot().performTouchInput { click(p) }; waitForIdle() }
fun HomeRule.longPress(p: Offset) { onRoot().performTouchInput { longClick(p) }; waitForIdle() }

/** Performs the system Back. */
fun HomeRule.back() { runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }; waitForIdle() }

/**
 * Matches the state description the pager uses for "Page x of y".
 */
fun hasStateDescription(value: String) = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, value)

/** Files [others] into a folder with [first] through the view model's drop commit; returns the folder. */
fun HomeRule.makeFolder(first: HomeItem, vararg others: HomeItem): HomeItem {
    // The first merge targets first itself; every later merge targets the folder it created.
    var target = first.id
    for ((i, other) in others.withIndex()) {
        runOnIdle {
            vm.startDrag(other, Offset.Zero, 1f, null)
            // The target is set directly instead of by hit-testing, and endDrag commits it as a
            // drop.
            vm.drag!!.target = DropTarget.MergeInto(target)
            vm.endDrag()
        }
        // A folder with i + 2 children means first plus the first i + 1 others have been filed.
        waitFor { vm.state.value.homePages[0].orEmpty().any { it.type == ItemType.Folder && it.children.size == i + 2 } }
        // The target is re-read from page 0 after each merge, since from then on it must be the
        // folder rather than first.
        target = firstOf(ItemType.Folder).id
    }
    // Starting drags turns edit mode on, as the drag test shows, so it is switched off before the
    // folder is returned.
    runOnIdle { vm.exitEditMode() }
    waitForIdle()
    return firstOf(ItemType.Folder)
}
