package com.talritix.launcher.core.platform

/**
 * Android packages that are reused as their native iOS counterpart instead of being
 * converted, keyed by Android package name and mapped to the iOS bundle id.
 *
 * Package identity is case-sensitive, so exact strings are required.
 */
val reusedIosPackages: Map<String, String> = mapOf(
    // --- Clock & Timer ---
    "com.huawei.deskclock" to "com.apple.mobiletimer",
    "com.miui.clock" to "com.apple.mobiletimer",
    "com.oneplus.clock" to "com.apple.mobiletimer",
    "com.sec.android.app.clock" to "com.apple.mobiletimer",
    "com.samsung.android.app.clockpack" to "com.apple.mobiletimer",
    "com.samsung.android.alarmclocknew" to "com.apple.mobiletimer",
    "com.asus.deskclock" to "com.apple.mobiletimer",

    // --- Calculator ---
    "com.huawei.calculator" to "com.apple.calculator",
    "com.miui.calculator" to "com.apple.calculator",
    "com.oneplus.calculator" to "com.apple.calculator",
    "com.samsung.android.calculator" to "com.apple.calculator",

    // --- Phone ---
    "com.miui.phone" to "com.apple.mobilephone",
    "com.motorola.phone" to "com.apple.mobilephone",
    "com.oneplus.dialer" to "com.apple.mobilephone",
    "com.samsung.android.incallui" to "com.apple.mobilephone",
    "com.sec.android.app.dialertab" to "com.apple.mobilephone",

    // --- Camera ---
    "com.huawei.camera" to "com.apple.camera",
    "com.miui.camera" to "com.apple.camera",
    "com.motorola.camera2" to "com.apple.camera",
    "com.oneplus.camera" to "com.apple.camera",
    "com.sonyericsson.android.camera" to "com.apple.camera",
    "com.samsung.android.camera" to "com.apple.camera",

    // --- Calendar ---
    "com.huawei.calendar" to "com.apple.mobilecal",
    "com.miui.calendar" to "com.apple.mobilecal",
    "com.oneplus.calendar" to "com.apple.mobilecal",
    "com.sec.android.calendar" to "com.apple.mobilecal",

    // --- Weather ---
    "com.huawei.android.totemweather" to "com.apple.weather",
    "com.miui.weather2" to "com.apple.weather",
    "com.samsung.android.app.weather" to "com.apple.weather",
    "com.samsung.android.weather" to "com.apple.weather",

    // --- Notes ---
    "com.huawei.notepad" to "com.apple.mobilenotes",
    "com.miui.notes" to "com.apple.mobilenotes",

    // --- Files ---
    "com.huawei.hidisk" to "com.apple.DocumentsApp",
    "com.android.providers.downloads.ui" to "com.apple.DocumentsApp",
    "com.samsung.android.app.myfiles" to "com.apple.DocumentsApp",
    "com.samsung.android.myfiles" to "com.apple.DocumentsApp",

    // --- Gallery / Photos ---
    "com.huawei.photos" to "com.apple.mobileslideshow",
    "com.miui.gallery" to "com.apple.mobileslideshow",
    "com.oneplus.gallery" to "com.apple.mobileslideshow",
    "com.samsung.android.gallery" to "com.apple.mobileslideshow",
    "com.samsung.android.app.smartcapture" to "com.apple.mobileslideshow",

    // --- Health ---
    "com.samsung.android.shealth" to "com.apple.Health",

    // --- Music ---
    "com.samsung.android.app.music" to "com.apple.Music",

    // --- Browser ---
    "com.samsung.android.app.sbrowser" to "com.apple.mobilesafari",

    // --- Messages ---
    "com.huawei.message" to "com.apple.MobileSMS"
)
