package com.talritix.launcher.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talritix.launcher.BuildConfig
import com.talritix.launcher.design.theme.IosColors
import com.talritix.launcher.design.theme.IosSymbols
import com.talritix.launcher.design.theme.LocalIFoldColors
import com.talritix.launcher.home.LauncherViewModel

@Composable
private fun DefaultHomeDisplayRow(vm: LauncherViewModel) {
    Row(
        "Open Android display settings",
        IosSymbols.gridView,
        IosColors.blue,
        onClick = vm.controls::openDisplaySettings
    )
}

@Composable
private fun RevertPage(vm: LauncherViewModel) {
    val c = LocalIFoldColors.current
    Column(Modifier.padding(horizontal = 32.dp)) {
        Text(
            "Nothing on this phone was modified. Going back is a settings change, not a reset.",
            color = c.label,
            fontSize = 17.sp,
            lineHeight = 23.sp
        )
        Spacer(Modifier.height(16.dp))
        // The step numbers are part of each string, so reordering or inserting a step means
        // renumbering the text by hand.
        listOf(
            "1. Open Settings, then Apps.",
            "2. Tap Choose default apps, then Home app.",
            "3. Pick One UI Home. Samsung's launcher is back immediately.",
            "4. Optional: uninstall iFold like any other app.",
        ).forEach { s ->
            Text(s, color = c.label, fontSize = 16.sp, lineHeight = 24.sp)
        }
    }
    // This spacer and the group below sit outside the padded Column, so they lay out in the
    // caller's container without the 32dp horizontal inset.
    Spacer(Modifier.height(20.dp))
    Group {
        Row("Open Default apps settings", onClick = vm::openHomeSettings)
    }
}

@Composable
private fun AboutPage() {
    val c = LocalIFoldColors.current
    Group {
        // VERSION_NAME is fixed at build time, and this row has no click handler.
        Row("Version ${BuildConfig.VERSION_NAME}")
    }
    Text(
        "Your apps remain Android apps. Layout and launcher search stay on your device. Optional icon and wallpaper requests go to their artwork providers; no analytics or advertising SDK is included.",
        modifier = Modifier.padding(horizontal = 32.dp),
        color = c.labelSecondary,
        fontSize = 14.sp,
        lineHeight = 19.sp
    )
}
