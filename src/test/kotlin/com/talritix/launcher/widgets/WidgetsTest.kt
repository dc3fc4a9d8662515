/*
 * Tests the widget picker, built-in and hosted widgets on the home screen, and resizing, through
 * the composed UI at a fixed 400×1000 dp. Apps and providers are registered with Robolectric
 * shadows before launchHome starts the screen. Picker flows are followed through the activity
 * shadow's record of activities started for result, with results fed back by receiveResult.
 */
package com.talritix.launcher.widgets

import android.app.Activity
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talritix.launcher.core.model.CustomWidgetKind
import com.talritix.launcher.core.model.HomeItem
import com.talritix.launcher.core.model.ItemType
import com.talritix.launcher.home.LauncherViewModel
import com.talritix.launcher.home.Overlay
import com.talritix.launcher.overlays.await
import com.talritix.launcher.overlays.ctx
import com.talritix.launcher.installApp
import com.talritix.launcher.overlays.launchHome
import com.talritix.launcher.overlays.resetPrefs
import com.talritix.launcher.overlays.sendBattery
import com.talritix.launcher.overlays.texts
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class WidgetsTest {
    /**
     * An empty rule starts no activity; each test launches the home screen itself through
     * launchHome.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs resetPrefs after every test, whether it passed or failed.
     */
    @After fun tearDown() = resetPrefs()

    /**
     * A getter, so each use re-reads the shadow of the manager for ctx.
     */
    private val manager get() = shadowOf(AppWidgetManager.getInstance(ctx))

    private fun LauncherViewModel.widgets(type: ItemType): List<HomeItem> =
        state.value.allItems.filter { it.type == type }

    /** An installed provider of a 2×1-cell widget ("Forecast" by the app "Weather"). */
    private fun forecastProvider(configure: Boolean) = AppWidgetProviderInfo().apply {
        // The app must be installed first, since getApplicationInfo below needs the installed
        // package.
        installApp("org.weather", "Weather")
        val density = ctx.resources.displayMetrics.density
        provider = ComponentName("org.weather", "org.weather.Widget")
        providerInfo = ActivityInfo().apply { packageName = "org.weather"; name = "org.weather.Widget"; nonLocalizedLabel = "Forecast"
            applicationInfo = ctx.packageManager.getApplicationInfo("org.weather", 0) }
        // Minimum sizes are in pixels, 150 × 70 dp scaled by density, which the picker lists as 2
        // × 1.
        minWidth = (150 * density).toInt()
        minHeight = (70 * density).toInt()
        if (configure) this.configure = ComponentName("org.weather", "org.weather.Configure")
        // Registered with the shadow manager, so the picker lists it among the installed
        // providers.
        manager.addInstalledProvider(this)
    }

    @Test
    fun pickerAddsBuiltInWidgetToCurrentPage() {
        installApp("com.example.notes", "Notes")
        val (vm) = compose.launchHome()
        // The current page is set to 7 before the picker opens; the widget is expected on the last
        // page, pageCount - 1.
        compose.runOnUiThread { vm.currentPage = 7; vm.openWidgetPicker() }
        compose.onAllNodesWithText("Clock").assertCountEquals(2)
        compose.onAllNodesWithText("Calendar").assertCountEquals(1)
        compose.onAllNodesWithText("Battery").assertCountEquals(2)
        // The counts fit one small and one wide Clock and Battery plus a single Calendar: three
        // 2×2 captions and two 4×2.
        compose.onAllNodesWithText("2×2").assertCountEquals(3)
        compose.onAllNodesWithText("4×2").assertCountEquals(2)
        // The second Battery entry is the wide one, as the BatteryWide check below confirms.
        compose.onAllNodesWithText("Battery")[1].performClick()
        compose.await { vm.widgets(ItemType.CustomWidget).isNotEmpty() }
        val added = vm.widgets(ItemType.CustomWidget).single()
        assertEquals(CustomWidgetKind.BatteryWide to vm.state.value.pageCount - 1, added.customWidget to added.page)
        assertEquals(Overlay.None, vm.overlay)
    }

    @Test
    fun pickerBindsAndConfiguresAppWidget() {
        installApp("com.example.notes", "Notes")
        val info = forecastProvider(configure = true)
        val (vm, activity) = compose.launchHome()
        compose.runOnUiThread { vm.openWidgetPicker() }
        // After the Add Widget heading, the app label, widget label and size appear in a row; this
        // size is spaced, unlike the built-in 2×2 captions.
        assertTrue(compose.texts().dropWhile { it != "Add Widget" }.windowed(3).contains(listOf("Weather", "Forecast", "2 × 1")))
        val picker = shadowOf(activity)

        // Not allowed to bind: the system bind activity asks; the user refuses.
        compose.onNodeWithText("Forecast").performClick()
        // With binding not yet allowed, the click starts the system bind activity for result,
        // naming the provider.
        val bind = picker.nextStartedActivityForResult.intent
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.action)
        assertEquals(info.provider, bind.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, ComponentName::class.java))
        picker.receiveResult(bind, Activity.RESULT_CANCELED, null)
        compose.waitForIdle()
        // A refused bind starts nothing further.
        assertNull(picker.nextStartedActivityForResult)

        // Bound at once: the provider's configure activity runs; cancelling it adds nothing.
        manager.setAllowedToBindAppWidgets(true)
        compose.onNodeWithText("Forecast").performClick()
        val cancelled = picker.nextStartedActivityForResult.intent
        assertEquals(info.configure, cancelled.component)
        picker.receiveResult(cancelled, Activity.RESULT_CANCELED, null)
        compose.waitForIdle()
        assertTrue(vm.widgets(ItemType.Widget).isEmpty())

        compose.onNodeWithText("Forecast").performClick()
        val configure = picker.nextStartedActivityForResult.intent
        // The allocated widget id travels in the configure intent; -1 marks a missing extra.
        val id = configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
        picker.receiveResult(configure, Activity.RESULT_OK, null)
        compose.await { vm.widgets(ItemType.Widget).isNotEmpty() }
        val added = vm.widgets(ItemType.Widget).single()
        // The item keeps that id, the flattened provider name and the 2×1 span from the provider's
        // minimum size.
        assertEquals(listOf<Any?>(id, info.provider.flattenToString(), 2, 1), listOf(added.appWidgetId, added.widgetProvider, added.spanX, added.spanY))
        assertEquals(Overlay.None, vm.overlay)
    }

    @Test
    fun homeDrawsBuiltInAndHostedWidgets() {
        installApp("com.example.notes", "Notes")
        // Battery state is sent before launch, so the battery widget reads 57%.
        sendBattery(57, charging = false)
        val info = forecastProvider(configure = false)
        val (vm, activity) = compose.launchHome()
        // Binds id 5 to the provider in the shadow manager before the view model adds an item with
        // that id.
        manager.addBoundWidget(5, info)
        compose.runOnUiThread {
            vm.addCustomWidget(CustomWidgetKind.ClockSmall)
            vm.addCustomWidget(CustomWidgetKind.CalendarSmall)
            vm.addCustomWidget(CustomWidgetKind.BatterySmall)
            vm.addBoundWidget(5, info.provider.flattenToString(), 2, 2)
        }
        compose.await { vm.widgets(ItemType.CustomWidget).size == 3 && vm.widgets(ItemType.Widget).isNotEmpty() }
        val now = Date()
        // The clock text uses the system time format at the current time.
        compose.onNodeWithText(android.text.format.DateFormat.getTimeFormat(ctx).format(now)).assertExists()
        compose.onNodeWithText(SimpleDateFormat("MMMM", Locale.getDefault()).format(now)).assertExists()
        compose.onNodeWithText("57%").assertExists()

        // The hosted view forwards its long-press to the widget's context menu.
        fun View.hostView(): AppWidgetHostView? = this as? AppWidgetHostView
            ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).hostView() } }
        // Found by a depth-first search of the activity's view tree for the first
        // AppWidgetHostView.
        val hostView = activity.window.decorView.hostView()!!
        assertEquals(5, hostView.appWidgetId)
        compose.runOnUiThread { hostView.performLongClick() }
        compose.waitForIdle()
        assertEquals(ItemType.Widget, vm.contextMenu?.item?.type)
    }

    @Test
    fun editSizeResizesWidgets() {
        installApp("com.example.notes", "Notes")
        val info = forecastProvider(configure = false)
        val (vm) = compose.launchHome()
        manager.addBoundWidget(5, info)
        compose.runOnUiThread {
            vm.addCustomWidget(CustomWidgetKind.ClockSmall)
            vm.addBoundWidget(5, info.provider.flattenToString(), 2, 2)
        }
        compose.await { vm.widgets(ItemType.CustomWidget).isNotEmpty() && vm.widgets(ItemType.Widget).isNotEmpty() }

        fun editSize(type: ItemType, choice: String) {
            // Opens the context menu directly with a 100 px anchor rect, then picks Edit Size and
            // the given choice.
            compose.runOnUiThread { vm.showContextMenu(vm.widgets(type).single(), Rect(0f, 0f, 100f, 100f)) }
            compose.onNodeWithText("Edit Size").performClick()
            compose.onNodeWithText(choice).performClick()
        }
        editSize(ItemType.Widget, "4×1")
        compose.await { vm.widgets(ItemType.Widget).single().spanX == 4 }
        assertEquals(1, vm.widgets(ItemType.Widget).single().spanY)

        editSize(ItemType.CustomWidget, "Clock 4×2")
        // A built-in widget resizes by changing kind, ClockSmall to ClockWide, and the menu
        // closes.
        compose.await { vm.widgets(ItemType.CustomWidget).single().customWidget == CustomWidgetKind.ClockWide }
        assertNull(vm.contextMenu)
        // The wide clock shows the full date.
        compose.onNodeWithText(SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(Date())).assertExists()
    }
}
