package com.talritix.launcher.library.search

// Searchable iFold settings entries and the settings routes they open.
data class SettingsHit(val title: String, val route: String)
