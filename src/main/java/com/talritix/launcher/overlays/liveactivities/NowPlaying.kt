/*
 * Immutable snapshot of one media session's track and playback state, published by MediaHub.
 */
package com.talritix.launcher.overlays.liveactivities

import android.graphics.Bitmap

data class NowPlaying(
    val packageName: String,
    val title: String,
    val artist: String,
    val art: Bitmap?,
    val playing: Boolean,
    val position: Long,   // ms
    val duration: Long,   // ms
)
