package com.talritix.launcher.overlays.liveactivities

/**
 * A Dynamic Island notice for a plain notification.
 */
data class IslandNotice(
    val packageName: String,
    val appLabel: String,
    val title: String,
    val postedAt: Long,
)
