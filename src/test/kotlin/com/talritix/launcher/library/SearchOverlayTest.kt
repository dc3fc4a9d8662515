package com.talritix.launcher.library

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.talritix.launcher.home.Overlay
import com.talritix.launcher.overlays.ctx
import com.talritix.launcher.overlays.await
import com.talritix.launcher.overlays.installApp
import com.talritix.launcher.overlays.launchHome
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SearchOverlayTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun typingRanksAppsAndGoOpensTopHit() {
        installApp("com.example.calendar", "Calendar")
        installApp("com.example.calc", "Calculator")
        installApp("com.example.camera", "Camera")
        val vm = compose.launchHome()
        compose.runOnUiThread { vm.openSearch() }
        compose.onNodeWithTag("spotlight-input").performTextInput("calc")
        compose.onNodeWithText("Top Hit").assertExists()
        compose.onNodeWithTag("spotlight-input").performImeAction()
        compose.await { vm.state.value.recent.firstOrNull()?.label == "Calculator" }
        assertEquals(Overlay.None, vm.overlay)
    }
}
