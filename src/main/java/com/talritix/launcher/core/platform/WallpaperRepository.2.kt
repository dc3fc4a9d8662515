package com.talritix.launcher.core.platform

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap

/**
 * Internal, so only this module converts Compose images to Android bitmaps.
 */
internal fun ImageBitmap.asAndroidBitmapCompat(): Bitmap = asAndroidBitmap()
