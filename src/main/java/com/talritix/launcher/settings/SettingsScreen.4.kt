package com.talritix.launcher.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talritix.launcher.app.collectAsStateLifecycle
import com.talritix.launcher.design.theme.IosColors
import com.talritix.launcher.design.theme.LocalIFoldColors
import com.talritix.launcher.home.LauncherViewModel

/** Swatch row of tint colours. `onPick` receives the ARGB to store. */
@Composable
private fun TintPicker(current: Long, onPick: (Long) -> Unit) {
    val colors = listOf(
        IosColors.blue, IosColors.indigo, IosColors.purple, IosColors.pink,
        IosColors.red, IosColors.orange, IosColors.yellow, IosColors.green,
        IosColors.teal, IosColors.gray,
    )
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        colors.forEach { c ->
            val argb = c.value.toLong() shr 32
            // Only an exact match is marked, so a stored tint outside this list leaves no swatch
            // selected.
            val selected = argb == current
            Box(
                Modifier.size(28.dp).clip(CircleShape).background(c)
                    .then(if (selected) Modifier.border(3.dp, Color.White, CircleShape) else Modifier)
                    .clickable { onPick(argb) },
            )
        }
    }
}

/**
 * Wallpaper settings: the iOS 27 set, the built-in wallpapers, the user's own
 * photo, and matching the Samsung lock screen.
 */
@Composable
private fun WallpaperPage(vm: LauncherViewModel) {
    val state = vm.state.collectAsStateLifecycle()
    val ctx = LocalContext.current
    // The last wallpaper action's outcome, shown above the groups.
    val status = remember { mutableStateOf<String?>(null) }
    // Id of the wallpaper being loaded, or null when idle. Both the iOS 27 and built-in groups
    // share it, so a load in one blocks picks in the other.
    val loading = remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        // A cancelled pick (null uri) leaves the status untouched.
        uri?.let { vm.importWallpaper(it) { ok -> status.value = if (ok) "Wallpaper updated" else "Couldn't read that image" } }
    }
    status.value?.let { Text(it, Modifier.padding(horizontal = 20.dp, vertical = 8.dp).testTag("wallpaper-status"), color = LocalIFoldColors.current.labelSecondary, fontSize = 14.sp) }

    Group(
        "iOS 27",
        "Adaptive follows Light and Dark mode, with matching landscape artwork. Included offline. Other colors download once. Apple artwork via 9to5Mac.",
    ) {
        IosWallpapers(vm, ctx, state, loading, status)
    }
    Group("Built in") {
        BuiltInWallpapers(vm, state, loading, status)
    }
    Group("Your photos") {
        PhotoWallpaper(picker, vm, state)
    }
    Group(
        "Samsung lock screen",
        "Sets the same wallpaper on One UI's lock screen so the two match. iFold never replaces the lock screen itself.",
    ) {
        LockScreenWallpaper(vm, status)
    }
}

// Ignores the pick while another wallpaper is still loading.
private fun selectWallpaper(
    vm: LauncherViewModel,
    loading: MutableState<String?>,
    status: MutableState<String?>,
    id: String,
    title: String,
) {
    // A second pick while one is in flight is dropped, not queued.
    if (loading.value != null) return
    // Set before the call starts so a quick second tap is already rejected.
    loading.value = id
    status.value = "Loading $title…"
    vm.setWallpaper(id) { ok ->
        loading.value = null
        status.value = if (ok) "Wallpaper updated" else "Couldn't download. Your wallpaper is unchanged. Try again when online."
    }
}
