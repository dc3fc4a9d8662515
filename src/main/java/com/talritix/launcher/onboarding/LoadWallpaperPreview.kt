/*
 * Suspends on the view model's preview lookup for a wallpaper id, then writes the result into the
 * Compose state.
 */
package com.talritix.launcher.onboarding

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.talritix.launcher.home.LauncherViewModel

internal suspend fun loadWallpaperPreview(vm: LauncherViewModel, id: String, bmp: MutableState<ImageBitmap?>) {
    bmp.value = vm.wallpaperPreview(id)
}
