/*
 * Tests SystemControls, which reads and changes device toggles and opens system screens. The first
 * test seeds Robolectric shadows before it builds SystemControls: a back camera with flash, Wi-Fi
 * and Bluetooth on, airplane mode on, mobile data off and a sticky battery broadcast. It then
 * checks the values read and each setter against the shadow state. The second test registers
 * handlers for a few intents and checks which intent each open call starts, including the fallback
 * when no handler matches.
 */
package com.talritix.launcher.core

import android.app.AppOpsManager
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Process
import android.provider.AlarmClock
import android.provider.MediaStore
import android.provider.Settings
import com.talritix.launcher.appContext
import com.talritix.launcher.core.platform.BatteryState
import com.talritix.launcher.core.platform.SystemControls
import com.talritix.launcher.installApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class SystemControlsTest {
    private val app = appContext as Application
    private val resolver = appContext.contentResolver

    @Test
    @Suppress("DEPRECATION")
    fun readsAndSetsTheSystemControls() = runBlocking {
        // A flash on a back-facing lens is what lets the camera serve as a torch.
        val flash = ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        }
        val camera = appContext.getSystemService(CameraManager::class.java)
        shadowOf(camera).addCamera("0", flash)
        appContext.getSystemService(WifiManager::class.java).isWifiEnabled = true
        shadowOf(appContext.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 1)
        // mobile_data is a raw Global key, and 0 reads as disabled.
        Settings.Global.putInt(resolver, "mobile_data", 0)
        // Level 45 on a scale of 50 is expected to read as 90 percent.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
            .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        val controls = SystemControls(appContext)

        assertEquals(listOf(true, true, true, false), with(controls) { listOf(wifiEnabled, bluetoothEnabled, airplaneMode, mobileDataEnabled) })
        assertEquals(BatteryState(90, charging = true, full = false), controls.battery().first())

        val ops = shadowOf(appContext.getSystemService(AppOpsManager::class.java))
        // With the write-settings app op errored, setBrightness reports failure instead of
        // writing.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), appContext.packageName, AppOpsManager.MODE_ERRORED)
        assertFalse(controls.setBrightness(0.5f))
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), appContext.packageName, AppOpsManager.MODE_ALLOWED)
        assertTrue(controls.setBrightness(0.5f))
        // 0.5 comes back as 127/255, so the level passes through a 0–255 integer where 127.5
        // becomes 127.
        assertEquals(127 / 255f, controls.brightness)
        // Setting the brightness leaves automatic brightness off.
        assertFalse(controls.autoBrightness)
        assertTrue(controls.setRotationLocked(true))
        assertTrue(controls.rotationLocked)
        val audio = appContext.getSystemService(AudioManager::class.java)
        controls.setMediaVolume(0.5f)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Volume is set in whole stream steps: 0.5 becomes max / 2, which reads back as that
        // fraction of max.
        assertEquals((max / 2).toFloat() / max, controls.mediaVolume)
        assertFalse(controls.ringerSilent)
        // From normal ringing, toggleSilent switches to vibrate, and vibrate counts as silent.
        assertTrue(controls.toggleSilent())
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        assertTrue(controls.ringerSilent)

        assertTrue(controls.hasTorch)
        // toggleTorch returns the new torch state, first on and then off, and the camera shadow
        // matches it.
        assertTrue(controls.toggleTorch())
        assertTrue(shadowOf(camera).getTorchMode("0"))
        assertFalse(controls.toggleTorch())
        assertFalse(controls.isTorchOn)
    }

    @Test
    fun opensPanelsAndAppsWithTheirFallbacks() {
        val controls = SystemControls(appContext)
        val shadowApp = shadowOf(app)
        // startActivity now throws when nothing resolves, so each open call below that succeeds
        // reached a registered handler.
        shadowApp.checkActivities(true)
        installApp("org.handler", "Handler")
        fun handle(filter: IntentFilter) = shadowOf(appContext.packageManager).run {
            // Each action gets its own activity class, named from the action's hash so that the
            // names don't collide.
            val component = ComponentName("org.handler", "org.handler.A${filter.getAction(0).hashCode()}")
            addOrUpdateActivity(ActivityInfo().apply { packageName = component.packageName; name = component.className })
            // Implicit intents only resolve to filters in the default category.
            addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        handle(IntentFilter(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA))
        handle(IntentFilter(AlarmClock.ACTION_SHOW_ALARMS))
        handle(IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        handle(IntentFilter(Settings.ACTION_SETTINGS))

        controls.openCamera()
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowApp.nextStartedActivity.action)
        controls.openClock()
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowApp.nextStartedActivity.action)
        controls.openWebSearch("fold phones")
        // The query is percent-encoded into a Google search URL, so the space becomes %20.
        assertEquals("https://www.google.com/search?q=fold%20phones", shadowApp.nextStartedActivity.dataString)
        controls.openWifiPanel()
        // No Wi-Fi panel handler is registered, so the call falls back to the general settings
        // screen.
        assertEquals(Settings.ACTION_SETTINGS, shadowApp.nextStartedActivity.action)
    }
}
