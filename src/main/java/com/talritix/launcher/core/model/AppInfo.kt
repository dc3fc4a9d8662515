package com.talritix.launcher.core.model

/** A launchable app activity. */
data class AppInfo(
    /** Identity: "packageName/className", with "#userSerial" after it for another profile's copy. */
    val key: String,
    val packageName: String,
    val className: String,
    val label: String,
    /** Serial number of the owning user profile. */
    val userSerial: Long,
    val category: AppCategory,
    /** Package install time. */
    val installTime: Long,
    /** Whether the app is preinstalled. */
    val isSystem: Boolean,
) {
    companion object {
        /**
         * For example, key("a.b", "a.b.Main") gives "a.b/a.b.Main".
         */
        fun key(packageName: String, className: String) = "$packageName/$className"
    }
}
