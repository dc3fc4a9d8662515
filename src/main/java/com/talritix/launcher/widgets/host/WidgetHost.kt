/*
 * Wraps one AppWidgetHost and the AppWidgetManager so the rest of the launcher can allocate, bind,
 * inspect, render and delete widget ids, and list installed providers with a grid span. A private
 * flag makes repeated startListening or stopListening calls do nothing. Most calls go through
 * runCatching, so a failure becomes false, null, an empty list or no effect. allocateId and
 * createView let exceptions reach the caller.
 */
package com.talritix.launcher.widgets.host

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Owns the app's single [AppWidgetHost]. */
@Singleton
class WidgetHost @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    val host: AppWidgetHost = AppWidgetHost(context, HOST_ID)
    val manager: AppWidgetManager = AppWidgetManager.getInstance(context)
    private var listening = false

    /**
     * The flag is set only after host.startListening returns, so a start that throws leaves it
     * false and the next call tries again.
     */
    fun startListening() {
        if (!listening) {
            runCatching {
                host.startListening()
                listening = true
            }
        }
    }

    fun stopListening() {
        if (listening) {
            runCatching { host.stopListening() }
            // The flag is cleared even if stopping throws, so a later startListening is not
            // skipped.
            listening = false
        }
    }

    /**
     * Not wrapped, so any exception from allocation reaches the caller.
     */
    fun allocateId(): Int = host.allocateAppWidgetId()

    fun deleteId(id: Int) {
        runCatching { host.deleteAppWidgetId(id) }
    }

    /**
     * Returns false both when binding is not permitted and when the call throws, and callers
     * cannot tell these apart.
     */
    fun bindIfAllowed(id: Int, provider: ComponentName): Boolean =
        runCatching { manager.bindAppWidgetIdIfAllowed(id, provider) }.getOrDefault(false)

    /**
     * Null when the id has no provider or when the lookup throws.
     */
    fun info(id: Int): AppWidgetProviderInfo? =
        runCatching { manager.getAppWidgetInfo(id) }.getOrNull()

    fun createView(id: Int, info: AppWidgetProviderInfo): AppWidgetHostView =
        host.createView(context, id, info)

    /** Installed providers with their grid span, sorted by app label and widget label. */
    fun providers(cellDp: Int): List<WidgetProvider> {
        val packageManager = context.packageManager
        // Any failure while listing yields an empty list.
        return runCatching {
            manager.installedProviders
                .map { info ->
                    val appLabel = runCatching {
                        packageManager.getApplicationLabel(
                            packageManager.getApplicationInfo(info.provider.packageName, 0)
                        ).toString()
                    }.getOrElse { info.provider.packageName }
                    val widgetLabel = runCatching { info.loadLabel(packageManager) }
                        .getOrDefault(appLabel)
                    val density = context.resources.displayMetrics.density
                    // minWidth and minHeight are in pixels, so dividing by density gives dp, and
                    // ceiling division then gives cells. For example, 250px at density 2.0 is
                    // 125dp, and with cellDp 80 that is (125+79)/80 = 2 cells. cellDp must be
                    // positive, because zero throws and the whole list comes back empty.
                    val spanX = ((info.minWidth / density).toInt() + cellDp - 1) / cellDp
                    val spanY = ((info.minHeight / density).toInt() + cellDp - 1) / cellDp
                    // Spans are clamped to 1..4 and a span of 3 becomes 4, so every provider spans
                    // 1, 2 or 4 cells in each direction.
                    WidgetProvider(
                        info = info,
                        appLabel = appLabel,
                        label = widgetLabel,
                        spanX = spanX.coerceIn(1, 4).let { if (it == 3) 4 else it },
                        spanY = spanY.coerceIn(1, 4).let { if (it == 3) 4 else it },
                    )
                }
                .sortedWith(compareBy({ it.appLabel.lowercase() }, { it.label.lowercase() }))
        }.getOrElse { emptyList() }
    }

    /**
     * Min and max are the same values, so the provider is told one exact size in dp.
     */
    fun sizeOptions(widthDp: Int, heightDp: Int): Bundle = Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
    }

    companion object {
        /**
         * Identifies this host to the system, and widget ids allocated through the host belong to
         * it.
         */
        const val HOST_ID = 127005
    }
}
