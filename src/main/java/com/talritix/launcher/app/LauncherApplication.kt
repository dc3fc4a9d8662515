/*
 * Marks the application class as the root of Hilt's dependency graph.
 */
package com.talritix.launcher.app

import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class LauncherApplication : Hilt_LauncherApplication()
