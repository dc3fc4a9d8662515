package com.talritix.launcher.core.model

/** Built-in custom widgets we render ourselves (no external widget provider). */
enum class CustomWidgetKind(val title: String, val spanX: Int, val spanY: Int) {
    /**
     * Saved by name, so renaming a constant loads saved widgets with no kind.
     */
    ClockSmall("Clock", 2, 2),
    ClockWide("Clock", 4, 2),
    CalendarSmall("Calendar", 2, 2),
    BatterySmall("Battery", 2, 2),
    BatteryWide("Battery", 4, 2),
}
