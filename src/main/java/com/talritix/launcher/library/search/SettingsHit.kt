package com.talritix.launcher.library.search

data class SettingsHit(val title: String, val route: String)
