package com.talritix.launcher.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.talritix.launcher.home.LauncherViewModel
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class MainActivity : ComponentActivity() {
    /**
     * Scoped to this activity, so the same instance survives configuration changes such as folding
     * or unfolding.
     */
    private val vm: LauncherViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw the content behind the system bars.
        enableEdgeToEdge()
        setContent {
            LauncherRoot(vm)
        }
    }

    // Widget updates are listened for only while the activity is started.
    override fun onStart() {
        super.onStart()
        vm.widgets.startListening()
        vm.media.start()
    }

    override fun onStop() {
        super.onStop()
        vm.widgets.stopListening()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the default-home state reflects any change made while the
        // activity was in the background.
        vm.refreshDefaultHome()
    }

    // A HOME intent delivered to the running activity returns to the home screen.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Other intents reaching a running instance leave the current screen unchanged.
        if (intent.hasCategory(Intent.CATEGORY_HOME)) vm.returnHome()
    }
}
