package com.talritix.launcher.widgets.host

import android.appwidget.AppWidgetProviderInfo

/** An installed widget provider with its labels and grid span. */
data class WidgetProvider(
    val info: AppWidgetProviderInfo,
    val appLabel: String,
    val label: String,
    val spanX: Int,
    val spanY: Int,
)
