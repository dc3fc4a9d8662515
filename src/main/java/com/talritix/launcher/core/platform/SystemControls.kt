/*
 * Reads connectivity, Bluetooth, airplane and mobile-data state on demand through property
 * getters, and changes brightness, rotation lock, media volume, ringer mode and the camera torch
 * directly. Controls it cannot change open a Settings screen or panel through NEW_TASK intents; a
 * failed panel falls back to the main Settings screen. Torch and battery state are also exposed as
 * cold flows that register a system callback or receiver when collected and unregister it when
 * collection ends. The torch flag is shared by toggleTorch and the torch callback, so either one
 * can update it. Most platform calls are wrapped in runCatching and yield a default value instead
 * of throwing.
 */
package com.talritix.launcher.core.platform

import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.provider.AlarmClock
import android.provider.MediaStore
import android.provider.Settings

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Android control of the system toggles behind the launcher's control tiles. Controls that
 * can't be changed directly deep-link to their Android Settings panel instead.
 */
@Singleton
class SystemControls @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * System services are fetched once at construction and reused by every getter and setter
     * below.
     */
    private val audio = context.getSystemService(AudioManager::class.java)
    private val camera = context.getSystemService(CameraManager::class.java)

    // ---------- readiness ----------

    val wifiEnabled: Boolean get() = runCatching { wifi?.isWifiEnabled == true }.getOrDefault(false)
    /**
     * Only the active default network is checked, so a device on Wi-Fi whose default route is
     * cellular reports false; null capabilities also give false.
     */
    val wifiConnected: Boolean get() = runCatching {
        val c = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        c?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }.getOrDefault(false)
    val cellularConnected: Boolean get() = runCatching {
        val c = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        c?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
    }.getOrDefault(false)
    /**
     * A null manager or adapter reads as disabled.
     */
    val bluetoothEnabled: Boolean get() = runCatching { bluetooth?.adapter?.isEnabled == true }.getOrDefault(false)
    /**
     * Unlike its neighbours this read is not wrapped; an absent setting uses the default 0 and
     * reads as off.
     */
    val airplaneMode: Boolean get() = Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
    val mobileDataEnabled: Boolean get() = runCatching {
        // An absent setting defaults to 1, and a failed read also yields true, so unknown state is
        // reported as enabled.
        Settings.Global.getInt(context.contentResolver, "mobile_data", 1) != 0
    }.getOrDefault(true)

    // ---------- readiness-unknown controls → Settings panel deep-link ----------

    fun openWifiPanel() = panel("android.settings.panel.action.WIFI")
    fun openInternetPanel() = panel("android.settings.panel.action.INTERNET_CONNECTIVITY")
    fun openBluetoothSettings() = settings("android.settings.BLUETOOTH_SETTINGS")
    fun openAirplaneSettings() = settings("android.settings.AIRPLANE_MODE_SETTINGS")
    fun openDndSettings() = settings("android.settings.ZEN_MODE_PRIORITY_SETTINGS")
    fun openDisplaySettings() = settings("android.settings.DISPLAY_SETTINGS")
    fun openSoundSettings() = settings("android.settings.SOUND_SETTINGS")
    fun openSettings() = settings(Settings.ACTION_SETTINGS)
    fun openBatterySettings() = settings("android.intent.action.POWER_USAGE_SUMMARY")
    fun openNfcPanel() = panel("android.settings.panel.action.NFC")
    fun openVolumePanel() = panel("android.settings.panel.action.VOLUME")

    /**
     * If no activity handles the panel action, the main Settings screen is opened instead.
     */
    private fun panel(action: String) {
        runCatching {
            context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { openSettings() }
    }

    /**
     * Failures are swallowed here, so when openSettings itself fails nothing is opened and nothing
     * is reported.
     */
    private fun settings(action: String) {
        runCatching { context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    // ---------- direct controls ----------

    val canWriteSettings: Boolean get() = Settings.System.canWrite(context)
    fun requestWriteSettings() = context.startActivity(
        Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )

    /** Screen brightness, 0f..1f. */
    val brightness: Float get() = runCatching {
        // The stored value is read on a 0..255 scale: the default 128 gives about 0.502, and a
        // thrown exception gives 0.5.
        Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f
    }.getOrDefault(0.5f)

    val autoBrightness: Boolean get() = runCatching {
        // No default is passed, so a missing setting throws and the getOrDefault turns that into
        // false.
        Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE) ==
            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
    }.getOrDefault(false)

    /** Switches to manual mode and writes brightness. Requires WRITE_SETTINGS special access. */
    fun setBrightness(value: Float): Boolean {
        // Without WRITE_SETTINGS access nothing is written and false is returned.
        if (!canWriteSettings) return false
        return runCatching {
            // Manual mode is set first so automatic brightness does not replace the written level;
            // this putInt's result is not checked, and only the second one is returned.
            Settings.System.putInt(
                context.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
            )
            // The scaled value is truncated: 0.5 becomes 127.5 and then 127, and out-of-range
            // input is clamped first.
            val raw = (value.coerceIn(0f, 1f) * 255).toInt()
            Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, raw)
        }.getOrElse { false }
    }

    val rotationLocked: Boolean get() = runCatching {
        // A value of 0 disables auto-rotate, which is treated as locked; an absent setting
        // defaults to 1 and so reads as unlocked.
        Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1) == 0
    }.getOrDefault(false)

    fun setRotationLocked(locked: Boolean): Boolean {
        if (!canWriteSettings) return false
        return runCatching {
            Settings.System.putInt(
                context.contentResolver,
                Settings.System.ACCELEROMETER_ROTATION,
                if (locked) 0 else 1,
            )
        }.getOrElse { false }
    }

    /** Media (music) volume, 0f..1f. */
    val mediaVolume: Float get() {
        // The maximum is raised to at least 1 to avoid dividing by zero; for example, volume 7 of
        // a maximum of 15 gives about 0.467.
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max
    }

    fun setMediaVolume(value: Float) {
        // The maximum is used as is here; for example, 0.5 of 15 gives 7.5, which truncates to 7.
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        runCatching {
            // A flags value of 0 sets the volume without showing the system volume UI.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, (value.coerceIn(0f, 1f) * max).toInt(), 0)
        }
    }

    /** true = ringer not in normal mode (silent or vibrate). */
    val ringerSilent: Boolean get() = audio.ringerMode != AudioManager.RINGER_MODE_NORMAL

    /** Toggles between normal and vibrate; returns whether the ringer mode could be set. */
    fun toggleSilent(): Boolean = runCatching {
        // Both silent and vibrate count as silent and switch back to normal; normal always
        // switches to vibrate and never to silent.
        val wasSilent = ringerSilent
        audio.ringerMode = if (wasSilent) AudioManager.RINGER_MODE_NORMAL else AudioManager.RINGER_MODE_VIBRATE
        true
    }.getOrElse { openSoundSettings(); false }

    // ---------- torch ----------

    private var torchOn = false

    /**
     * Any exception while querying cameras resolves to null, which leaves the torch unavailable.
     */
    private fun resolveTorchId(): String? = try {
        val ids = camera.cameraIdList
        // First back camera that has a flash unit.
        ids.firstOrNull { id ->
            val c = camera.getCameraCharacteristics(id)
            // Only a back-facing camera qualifies, so a flash that exists only on a front camera
            // gives null.
            c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true &&
                c.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        }
    } catch (t: Throwable) { null }

    /**
     * Resolved at most once per instance, so a failed lookup stays null for the life of the
     * singleton.
     */
    private val torchId: String? by lazy { resolveTorchId() }

    /** True once a flash-capable back camera id resolved. */
    val hasTorch: Boolean get() = torchId != null

    /** Last known flash state, from toggles and the torch callback. */
    val isTorchOn: Boolean get() = torchOn

    /**
     * Returns false at once when no torch id exists.
     */
    fun toggleTorch(): Boolean {
        val id = torchId ?: return false
        return runCatching {
            // The cached flag is flipped before the call; if setTorchMode throws, the flag is
            // reset to false instead of restored to its earlier value.
            torchOn = !torchOn
            camera.setTorchMode(id, torchOn)
            torchOn
        }.getOrElse { torchOn = false; false }
    }

    /** Observe torch state so the tile reflects reality. */
    fun torchState(): Flow<Boolean> = callbackFlow {
        val cb = object : CameraManager.TorchCallback() {
            override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                // Events from other cameras are ignored; matching events update the shared flag,
                // so the next toggle starts from the real torch state.
                if (cameraId == torchId) { torchOn = enabled; trySend(enabled) }
            }
        }
        // If registration fails, the flow stays open without emitting anything until it is
        // cancelled.
        runCatching { camera.registerTorchCallback(cb, null) }
        awaitClose { runCatching { camera.unregisterTorchCallback(cb) } }
    }

    // ---------- battery ----------

    private fun readBattery(intent: Intent?): BatteryState {
        // Missing extras, or a null intent, fall back to -1 for level and status and to 100 for
        // scale.
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // For example, level 45 on scale 50 gives 90; a missing level or a non-positive scale
        // falls back to the BatteryManager capacity property.
        val pct = if (level >= 0 && scale > 0) (level * 100 / scale)
        else context.getSystemService(BatteryManager::class.java)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // A full battery also counts as charging.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        return BatteryState(pct, charging, status == BatteryManager.BATTERY_STATUS_FULL)
    }

    fun battery(): Flow<BatteryState> = callbackFlow {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) { trySend(readBattery(intent)) }
        }
        // ACTION_BATTERY_CHANGED is sticky, so registration returns the last broadcast, which is
        // emitted at once before any new one arrives.
        val sticky = context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        trySend(readBattery(sticky))
        awaitClose { runCatching { context.unregisterReceiver(receiver) } }
    }

    // ---------- built-in app launches (best-effort) ----------

    fun openCamera() = launchFirst(
        Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA),
    )

    /**
     * Timers are tried first, then alarms.
     */
    fun openClock() = launchFirst(
        Intent(AlarmClock.ACTION_SHOW_TIMERS),
        Intent(AlarmClock.ACTION_SHOW_ALARMS),
    )

    fun openCalculator() = launchFirst(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CALCULATOR),
    )

    /**
     * A web search intent is tried first; if no app handles it, a browser URL with the encoded
     * query is opened, and a second failure is ignored.
     */
    fun openWebSearch(query: String) {
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_WEB_SEARCH)
                    .putExtra("query", query)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.onFailure {
            runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=${Uri.encode(query)}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }
    }

    /**
     * These are initialized after the other fields, but they are only read inside getters and
     * functions that run after construction.
     */
    private val wifi = context.getSystemService(WifiManager::class.java)
    private val bluetooth = context.getSystemService(BluetoothManager::class.java)
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    /**
     * Intents are tried in order; the return inside the inline runCatching leaves launchFirst
     * after the first successful start. If every start fails, nothing happens. addFlags changes
     * the caller's Intent object itself.
     */
    private fun launchFirst(vararg intents: Intent) {
        for (i in intents) {
            runCatching { context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return }
        }
    }
}
