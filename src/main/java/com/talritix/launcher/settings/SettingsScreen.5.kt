package com.talritix.launcher.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.talritix.launcher.core.platform.WallpaperRepository
import com.talritix.launcher.home.LauncherViewModel

// Sections of the wallpaper page: the downloadable and built-in wallpaper grids,
// the custom photo picker, and the lock screen actions.
@Composable
private fun DownloadWallpaperSection(
    vm: LauncherViewModel,
    ctx: Context,
    state: State<LauncherState>,
    loading: MutableState<String>,
    status: MutableState<String>,
) {
    // The grid takes (id, title) pairs and highlights the entry whose id equals the saved
    // wallpaper id.
    val entries = WallpaperRepository.ios27.map { it.id to it.title }
    val selected = state.value.prefs.wallpaperId
    val isLoading = loading.value
    // Keyed on vm alone, so the handler keeps the loading and status holders from its first
    // composition even if later calls pass different ones.
    val onSelect = remember(vm) { DownloadSelectHandler(vm, loading, status) }
    WallpaperGrid(vm, entries, selected, isLoading, onSelect)
    val openSource = remember(ctx) {
        {
            ctx.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://9to5mac.com/2026/06/10/download-the-new-ios-27-and-ipados-27-wallpapers-here/"),
                ),
            )
        }
    }
    Row("Wallpaper source", chevron = true, onClick = openSource)
}

@Composable
private fun BuiltInWallpaperSection(
    vm: LauncherViewModel,
    state: State<LauncherState>,
    loading: MutableState<String>,
    status: MutableState<String>,
) {
    val entries = WallpaperRepository.builtIns.map { it.id to it.title }
    val selected = state.value.prefs.wallpaperId
    val isLoading = loading.value
    val onSelect = remember(vm) { BuiltInSelectHandler(vm, loading, status) }
    WallpaperGrid(vm, entries, selected, isLoading, onSelect)
}

@Composable
private fun CustomPhotoSection(
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    vm: LauncherViewModel,
    state: State<LauncherState>,
) {
    val onChooseFromPhotos = remember(picker) {
        {
            // ImageOnly limits the system photo picker to images; the picked Uri, or null when
            // cancelled, goes to the launcher's result callback.
            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
    }
    Row("Choose from Photos", chevron = true, onClick = onChooseFromPhotos)
    // This row appears only once the view model reports a saved custom wallpaper; until then the
    // photo picker row is the only way in.
    if (vm.hasCustomWallpaper()) {
        // Shows "On" only while the saved wallpaper id is "custom"; a null value leaves the row
        // without a value label.
        val value = if (state.value.prefs.wallpaperId == "custom") "On" else null
        val onUseCustom = remember(vm) { { vm.setWallpaper("custom") } }
        Row("Use my photo", value = value, onClick = onUseCustom)
    }
}

@Composable
private fun LockScreenSection(vm: LauncherViewModel, status: MutableState<String>) {
    val onApplyLock = remember(vm) { { applyLockScreenWallpaper(vm, status) } }
    Row("Apply to lock screen", onClick = onApplyLock)
    val onApplyBoth = remember(vm) { { applyLockAndHomeWallpaper(vm, status) } }
    Row("Apply to lock screen and One UI home", onClick = onApplyBoth)
}

private fun applyLockScreenWallpaper(vm: LauncherViewModel, status: MutableState<String>) {
    vm.applyWallpaperToSystem(
        lock = true,
        home = false,
        reportTo = { ok ->
            status.value = if (ok) "Lock screen wallpaper set" else "Samsung declined the change"
        },
    )
}

/**
 * Same as the lock-only path but targets both screens, with its own success message.
 */
private fun applyLockAndHomeWallpaper(vm: LauncherViewModel, status: MutableState<String>) {
    vm.applyWallpaperToSystem(
        lock = true,
        home = true,
        reportTo = { ok ->
            status.value = if (ok) "Wallpapers set" else "Samsung declined the change"
        },
    )
}
