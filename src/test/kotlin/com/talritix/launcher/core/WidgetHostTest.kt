/*
 * Exercises WidgetHost under Robolectric through the shadows of its host and manager. It covers
 * turning listening on and off, the list of installed widget providers with their cell spans, and
 * one widget id going through allocate, bind, create a view and delete.
 */
package com.talritix.launcher.core

import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.pm.ActivityInfo
import com.talritix.launcher.appContext
import com.talritix.launcher.installApp
import com.talritix.launcher.widgets.host.WidgetHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetHostTest {
    /**
     * Sizes are given in dp and stored in pixels (dp times the display density, truncated), the
     * unit AppWidgetProviderInfo carries, so the spans WidgetHost computes start from real pixel
     * values.
     */
    private fun provider(pkg: String, label: String, minWidthDp: Int, minHeightDp: Int) = AppWidgetProviderInfo().apply {
        val density = appContext.resources.displayMetrics.density
        provider = ComponentName(pkg, "$pkg.Widget")
        // nonLocalizedLabel is the widget's own label ("Forecast", "Today"); the app label read
        // back as appLabel comes from installApp instead.
        providerInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Widget"; nonLocalizedLabel = label }
        minWidth = (minWidthDp * density).toInt()
        minHeight = (minHeightDp * density).toInt()
    }

    @Test
    fun hostsWidgets() {
        val widgets = WidgetHost(appContext)
        val host = shadowOf(widgets.host)
        widgets.startListening()
        assertTrue(host.isListening)
        widgets.stopListening()
        assertFalse(host.isListening)

        installApp("org.weather", "Weather")
        installApp("org.agenda", "agenda")
        val manager = shadowOf(widgets.manager)
        val forecast = provider("org.weather", "Forecast", 150, 170)
        manager.addInstalledProvider(forecast)
        manager.addInstalledProvider(provider("org.agenda", "Today", 40, 40))
        // The expected order puts "agenda" before "Weather", which a case-sensitive comparison of
        // the app labels would not give, since an uppercase W sorts before a lowercase a.
        assertEquals(listOf(Triple("agenda", "Today", 1 to 1), Triple("Weather", "Forecast", 2 to 4)),
            widgets.providers(80).map { Triple(it.appLabel, it.label, it.spanX to it.spanY) })
        // Passing 0 yields an empty list even though two providers are installed.
        assertEquals(emptyList<Any>(), widgets.providers(0))

        // The shadow host hands out 42 as the next id, so the allocated id can be checked exactly.
        host.setAppWidgetIdToAllocate(42)
        val id = widgets.allocateId()
        assertEquals(42, id)
        // Until the shadow manager allows binding, bindIfAllowed returns false rather than
        // throwing, and the same id can be bound once permission is given.
        assertFalse(widgets.bindIfAllowed(id, forecast.provider))
        manager.setAllowedToBindAppWidgets(true)
        assertTrue(widgets.bindIfAllowed(id, forecast.provider))
        assertEquals(id, widgets.createView(id, forecast).appWidgetId)
        widgets.deleteId(id)
    }
}
