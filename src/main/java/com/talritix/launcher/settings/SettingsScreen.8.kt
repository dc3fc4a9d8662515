package com.talritix.launcher.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talritix.launcher.R
import com.talritix.launcher.design.theme.LocalIFoldColors
import com.talritix.launcher.home.LauncherViewModel
import kotlinx.coroutines.launch

@Composable
private fun BackupPage(vm: LauncherViewModel) {
    val context = LocalContext.current
    // Backup and restore coroutines are cancelled if this page leaves composition.
    val scope = rememberCoroutineScope()
    // Null hides the status line until a backup or restore reports.
    val status = remember { mutableStateOf<String?>(null) }
    // A null uri means the picker was cancelled, so nothing runs.
    val createLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri: Uri? ->
        if (uri != null) {
            scope.launch { createBackup(vm, context, uri, status) }
        }
    }
    val openLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            scope.launch { restoreBackup(vm, context, uri, status) }
        }
    }
    Group(
        footer = "A JSON file with your pages, dock, folders, categories and settings. Android widgets aren't portable between installs and are left out.",
    ) {
        Row("Save backup file", onClick = { createLauncher.launch("ifold-backup.json") })
        Row(
            "Restore from file",
            onClick = { openLauncher.launch(arrayOf("application/json", "text/plain", "*/*")) },
        )
    }
    status.value?.let {
        Text(
            text = it,
            modifier = Modifier.padding(horizontal = 32.dp),
            color = LocalIFoldColors.current.labelSecondary,
            fontSize = 14.sp,
        )
    }
}

@Composable
private fun DefaultHomePage(vm: LauncherViewModel) {
    val appName = stringResource(R.string.app_name)
    // The result is ignored and the Home state is re-read, since the user may or may not have
    // switched Home in the picker.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        vm.refreshDefaultHome()
    }
    // Reads the Home state on first composition so the labels and footer match it.
    LaunchedEffect(Unit) { vm.refreshDefaultHome() }
    Group(
        footer = if (vm.isDefaultHome()) {
            "$appName is your Home app. Phone, Camera and other apps open normally; press Home to return here."
        } else {
            "You're previewing $appName as an app. Choose it in Android's Home picker so the Home gesture returns here."
        },
    ) {
        // The row is disabled once this app is Home. If no default-home request intent is
        // available, the tap opens Android's Home settings instead.
        Row(
            if (vm.isDefaultHome()) "$appName is the default Home app" else "Choose $appName as Home app",
            enabled = !vm.isDefaultHome(),
            onClick = {
                if (!vm.isDefaultHome()) vm.requestDefaultHomeIntent()?.let { launcher.launch(it) }
                    ?: vm.openHomeSettings()
            },
        )
        Row("Open Android's Default apps settings", onClick = vm::openHomeSettings)
    }
    Group(
        header = "Closing your Galaxy Fold",
        footer = "In Samsung Display settings, open Continue apps on cover screen and enable $appName. Samsung controls whether the cover screen stays on when you fold shut.",
    ) {
        Row("Display settings", onClick = vm::openDisplaySettings)
    }
}
