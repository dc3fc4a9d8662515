/*
 * Supplies two fixed settings slots: an empty one and a three-row information list, none of whose
 * rows has a chevron.
 */
package com.talritix.launcher.settings

import android.os.Build
import androidx.compose.runtime.Composable

/**
 * Draws nothing; it fits wherever a composable slot must be filled.
 */
internal val EmptySettingsSlot: @Composable () -> Unit = {}

/**
 * Version is fixed text, while the Android and Device values are read from Build when composed.
 */
internal val AboutRows: @Composable () -> Unit = {
    Row(title = "Version", value = "1.4.8-glass-lab", chevron = false)
    Row(
        title = "Android",
        value = "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
        chevron = false,
    )
    Row(title = "Device", value = "${Build.MANUFACTURER} ${Build.MODEL}", chevron = false)
}
