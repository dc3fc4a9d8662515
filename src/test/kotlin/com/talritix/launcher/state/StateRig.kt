/*
 * Every state test gets a live view model from startLauncher, then lets main-looper work run with
 * await or hold. measure fills the view model's metrics as the home screen would. This lets dragTo
 * and makeFolder call startDrag, measure and dragMoved in that order and get on-screen
 * hit-testing.
 */
package com.talritix.launcher.state

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.talritix.launcher.app.MainActivity
import com.talritix.launcher.core.model.HomeItem
import com.talritix.launcher.core.model.LayoutSpec
import com.talritix.launcher.home.GridPacker
import com.talritix.launcher.home.LauncherViewModel
import com.talritix.launcher.installApp
import java.time.Duration
import org.robolectric.Shadows.shadowOf

// Test support shared by the state tests: the launcher started as the app starts it, and drags
// hit-tested over a measured 4×6 grid of 100 px cells (0..400 × 0..600) with the dock below it.

/** The dock's default apps (dialer, browser, messages, camera), in dock order. */
val DOCK_APPS = listOf(
    "com.android.chrome" to "Chrome", "com.google.android.dialer" to "Phone",
    "com.google.android.apps.messaging" to "Messages", "com.android.camera2" to "Camera",
)

/** The launcher started last by [startLauncher]. */
lateinit var scenario: ActivityScenario<MainActivity>

/**
 * Installs the dock apps and [home] (as com.example.<label>), starts MainActivity and returns its
 * view model from Hilt's factory once the first layout is in its state.
 */
fun startLauncher(vararg home: String = arrayOf("Alpha", "Beta", "Delta", "Epsilon", "Gamma")): LauncherViewModel {
    DOCK_APPS.forEach { (pkg, label) -> installApp(pkg, label) }
    home.forEach { installApp("com.example.${it.lowercase()}", it) }
    lateinit var vm: LauncherViewModel
    scenario = ActivityScenario.launch(MainActivity::class.java)
    // ViewModelProvider on the activity returns the instance the activity holds, so tests drive
    // the same state the screen shows.
    scenario.onActivity { vm = ViewModelProvider(it)[LauncherViewModel::class.java] }
    await { vm.state.value.ready && vm.state.value.allItems.isNotEmpty() }
    return vm
}

/**
 * Runs the main looper's due tasks one at a time (its clock stays put) until [cond] holds, for at
 * most 10 s. One at a time, since the home screen's frames keep the looper busy.
 */
fun await(cond: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000
    val looper = shadowOf(Looper.getMainLooper())
    while (!cond()) {
        check(System.nanoTime() < end) { "condition not met within 10 s" }
        // When nothing is due it sleeps 5 ms so background work can post results; the looper clock
        // never moves here, so timed work waits for hold.
        if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
    }
}

/** Moves the main looper's clock by [ms], running what falls due (drag dwells). */
fun hold(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Labels of [items]: an app's label, else the title followed by the children's labels. */
fun LauncherViewModel.labels(items: List<HomeItem>?): List<String> =
    items.orEmpty().map { i -> app(i.appKey)?.label ?: "${i.title}${labels(i.children)}" }

fun LauncherViewModel.page(p: Int) = labels(state.value.homePages[p])
fun LauncherViewModel.dock() = labels(state.value.dock)

/** The home, dock or folder item of the app [label]. */
fun LauncherViewModel.item(label: String): HomeItem =
    state.value.allItems.flatMap { listOf(it) + it.children }.first { app(it.appKey)?.label == label || it.title == label }

/** Fills vm.metrics as the home screen does: pages packed without the held item, the dock below. */
fun LauncherViewModel.measure() {
    val held = drag?.item?.id
    metrics.spec = LayoutSpec(4, 6, 4, false, false, false, 3, 3)
    metrics.grid = Rect(0f, 0f, 400f, 600f)
    metrics.cellW = 100f; metrics.cellH = 100f
    // The dock spans y 700 to 800, 100 px below the grid's bottom edge.
    metrics.dock = Rect(0f, 700f, 400f, 800f)
    // Hit-testing uses pages packed without the held item, so targets sit where they appear once
    // it is lifted; drawnPages comes from the preview layout instead.
    metrics.renderedPages = GridPacker.pack(state.value.homePages.mapValues { (_, l) -> l.filter { it.id != held } }, 4, 6)
    metrics.drawnPages = GridPacker.pack(previewPages(state.value.homePages), 4, 6)
    metrics.dockItems = state.value.dock.filter { it.id != held }
}

/** A point in grid cell ([col], [row]) away from the icon: an insertion point. */
fun cell(col: Int, row: Int) = Offset(col * 100f + 88f, row * 100f + 85f)

/** The centre of the icon in cell ([col], [row]): a merge point. */
fun icon(col: Int, row: Int) = Offset(col * 100f + 50f, row * 100f + 42f)

/** Picks up [label], measures the screen, moves it to [to] and holds it there [holdMs]. */
fun LauncherViewModel.dragTo(label: String, to: Offset, holdMs: Long = 0) {
    // startDrag comes before measure, so measure sees drag and leaves the held item out.
    startDrag(item(label), to, 100f, null)
    measure()
    // hold advances the clock, so dwell timers fire while the item rests at to.
    dragMoved(to); hold(holdMs)
}

/** Drops [label] on [onto]'s icon (page 0, as packed without [label]) and waits for the folder. */
fun LauncherViewModel.makeFolder(label: String, onto: String): HomeItem {
    startDrag(item(label), Offset.Zero, 100f, null)
    measure()
    // The target is found in the packing without the dragged item, the same one the view model
    // hit-tests against.
    val target = metrics.renderedPages[0].placed.first { it.item.id == item(onto).id }
    // Rests 400 ms on the target's icon centre before dropping, so dwell work due by then runs
    // first.
    dragMoved(icon(target.col, target.row)); hold(400)
    endDrag()
    // Assumes no folder existed before, since the first item with children is taken as the new
    // one.
    await { state.value.allItems.any { it.children.isNotEmpty() } }
    return state.value.allItems.first { it.children.isNotEmpty() }
}
