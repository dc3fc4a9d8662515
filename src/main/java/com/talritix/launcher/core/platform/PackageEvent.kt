/*
 * Package install, removal and change events, sealed so a `when` over them can be exhaustive.
 */
package com.talritix.launcher.core.platform

import com.talritix.launcher.core.model.AppInfo

sealed interface PackageEvent {
    /**
     * Only additions carry app details; other events hold just the package name.
     */
    data class Added(val packageName: String, val apps: List<AppInfo>) : PackageEvent
    data class Removed(val packageName: String) : PackageEvent
    data class Changed(val packageName: String) : PackageEvent
}
