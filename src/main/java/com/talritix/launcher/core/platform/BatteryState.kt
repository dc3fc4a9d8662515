package com.talritix.launcher.core.platform

/** Battery snapshot. */
data class BatteryState(val percent: Int, val charging: Boolean, val full: Boolean)
