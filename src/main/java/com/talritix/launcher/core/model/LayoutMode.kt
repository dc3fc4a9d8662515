package com.talritix.launcher.core.model

/** The grid system. */
enum class LayoutMode(val title: String) { Unified("Unified"), Adaptive("Adaptive") }
