/*
 * Drives the control center overlay end to end against Robolectric shadows. Setup reports the
 * battery at 57% and unplugged, and registers a back camera with flash so the flashlight tile can
 * turn the torch on. It then launches home with the control center disabled, to check that opening
 * is refused, before enabling it. The local helper open() opens the overlay and waits for idle.
 * started() turns the next started intent into one string, so each step checks the action and any
 * categories at once. The tiles that launch apps close the overlay, so open() comes before each
 * one.
 */
package com.talritix.launcher.overlays

import android.app.AppOpsManager
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Process
import android.provider.AlarmClock
import android.provider.MediaStore
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.talritix.launcher.installApp
import com.talritix.launcher.home.Overlay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ControlCenterTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = resetPrefs()

    @Test
    fun controlCenterShowsAndDrivesTheSystemControls() {
        installApp("com.example.notes", "Notes")
        sendBattery(57, charging = false)
        // The characteristics report a flash unit on a back-facing lens; the camera is registered
        // under id "0".
        val flash = ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        }
        val camera = ctx.getSystemService(CameraManager::class.java)
        shadowOf(camera).addCamera("0", flash)
        val (vm) = compose.launchHome { it.copy(controlCenterEnabled = false) }
        compose.runOnUiThread { vm.openControlCenter() }
        // With the preference off, openControlCenter leaves the overlay at None.
        assertEquals(Overlay.None, vm.overlay)
        compose.runOnUiThread { vm.updatePrefs { it.copy(controlCenterEnabled = true) } }
        compose.await { vm.state.value.prefs.controlCenterEnabled }
        fun open() = compose.runOnUiThread { vm.openControlCenter() }.also { compose.waitForIdle() }
        // An intent with no categories gives just its action. ACTION_MAIN with
        // CATEGORY_APP_CALCULATOR gives
        // "android.intent.action.MAIN+android.intent.category.APP_CALCULATOR".
        fun started() = nextStarted()!!.let { it.action + (it.categories?.joinToString(prefix = "+").orEmpty()) }
        open()

        // Airplane, cellular, Wi-Fi and Bluetooth open their panels.
        val round = SemanticsMatcher("52dp toggle") { SemanticsActions.OnClick in it.config && it.size.width == it.size.height && it.size.width == it.layoutInfo.density.run { 52.dp.roundToPx() } }
        // takeLast(4) assumes the four connectivity toggles are the last such nodes, in airplane,
        // cellular, Wi-Fi, Bluetooth order.
        val toggles = compose.onAllNodes(round).fetchSemanticsNodes().takeLast(4)
        assertEquals(
            listOf("android.settings.AIRPLANE_MODE_SETTINGS", "android.settings.panel.action.INTERNET_CONNECTIVITY",
                "android.settings.panel.action.WIFI", "android.settings.BLUETOOTH_SETTINGS"),
            toggles.map { node -> compose.onRoot().performTouchInput { click(node.boundsInRoot.center) }; started() },
        )
        compose.onNodeWithText("Not Playing").assertExists()
        compose.onNodeWithText("Allow notification access").performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started())

        // Tiles that open a settings page, and rotation lock asking for WRITE_SETTINGS when refused.
        val ops = shadowOf(ctx.getSystemService(AppOpsManager::class.java))
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), ctx.packageName, AppOpsManager.MODE_ERRORED)
        assertEquals(
            listOf("android.settings.panel.action.NFC", "android.settings.ZEN_MODE_PRIORITY_SETTINGS",
                "android.intent.action.POWER_USAGE_SUMMARY", Settings.ACTION_MANAGE_WRITE_SETTINGS),
            listOf("NFC", "Focus", "57%", "Rotation").map { compose.onNodeWithText(it).performClick(); started() },
        )
        val audio = ctx.getSystemService(AudioManager::class.java)
        compose.onNodeWithText("Silent").performClick()
        // Tapping Silent puts the ringer into vibrate mode.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        compose.onNodeWithText("Flashlight").performClick()
        // The torch state is awaited in the view model before the camera shadow's torch mode is
        // checked.
        compose.await { vm.torchOn.value }
        assertTrue(shadowOf(camera).getTorchMode("0"))

        // The sliders (beside the 2×2 tiles, 72dp apart) set brightness and media volume.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), ctx.packageName, AppOpsManager.MODE_ALLOWED)
        val rotation = compose.onNodeWithText("Rotation").fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput {
            // tileLeft is the Rotation label's centre minus 36dp. The two taps land 204dp and
            // 288dp to its right, 8dp below the label's top.
            val tileLeft = rotation.center.x - 36.dp.toPx()
            val top = rotation.top + 8.dp.toPx()
            click(Offset(tileLeft + 204.dp.toPx(), top))
            click(Offset(tileLeft + 288.dp.toPx(), top))
        }
        // Brightness is on the platform's 0–255 scale, so the tap must have set it above 230.
        // Volume must be within 2 of its maximum.
        assertTrue(Settings.System.getInt(ctx.contentResolver, Settings.System.SCREEN_BRIGHTNESS) > 230)
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) >= audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 2)

        // Timer, calculator and camera open their apps and close the overlay.
        assertEquals(
            listOf(AlarmClock.ACTION_SHOW_TIMERS, Intent.ACTION_MAIN + "+" + Intent.CATEGORY_APP_CALCULATOR, MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA),
            listOf("Timer", "Calculator", "Camera").map {
                open()
                compose.onNodeWithText(it).performClick()
                // Each launch tile must close the overlay before its intent is read.
                assertEquals(Overlay.None, vm.overlay)
                started()
            },
        )
        // Settings opens the launcher's own settings; a tap outside closes.
        open()
        // A tap 5 px above the screen's bottom edge lands outside the panel and closes it.
        compose.onRoot().performTouchInput { click(Offset(centerX, bottom - 5f)) }
        assertEquals(Overlay.None, vm.overlay)
        open()
        compose.onNodeWithText("Settings").performClick()
        // The Settings tile opens the launcher's own settings screen rather than starting a system
        // intent.
        assertTrue(vm.settingsOpen)
    }
}
