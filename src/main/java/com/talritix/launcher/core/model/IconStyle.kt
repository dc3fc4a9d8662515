/*
 * Lists the icon appearance choices, each paired with its display title.
 */
package com.talritix.launcher.core.model

enum class IconStyle(val title: String) {
    Default("Default"),
    Dark("Dark"),
    Clear("Clear"),
    Tinted("Tinted"),
}
