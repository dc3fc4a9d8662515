/*
 * Test helpers shared by the launcher tests. installApp registers a fake app in both places a
 * launcher reads from: Robolectric's package manager and the LauncherApps shadow. screenTexts
 * collects every text node of a compose rule, which the tests use both for waiting and for
 * printing.
 */
package com.talritix.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.os.Process
import android.os.UserHandle
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/** Test support: apps installed the way a device lists them, and the text a screen shows. */
val appContext: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Installs an app with one launcher activity `<pkg>.Main` in Robolectric's package manager (unless
 * [inPackageManager] is false) and in LauncherApps for [user], the current profile unless given.
 */
fun installApp(
    pkg: String, label: String, category: Int = ApplicationInfo.CATEGORY_UNDEFINED,
    system: Boolean = false, inPackageManager: Boolean = true, installTime: Long = 0L,
    user: UserHandle = Process.myUserHandle(),
) {
    // The label goes into nonLocalizedLabel on both the application and the activity, so it is
    // returned as-is without a resource lookup.
    val app = ApplicationInfo().apply {
        packageName = pkg; nonLocalizedLabel = label; this.category = category
        // System apps get FLAG_SYSTEM in place of any other flags; other apps keep the default
        // flags.
        if (system) flags = ApplicationInfo.FLAG_SYSTEM
    }
    val activity = ActivityInfo().apply {
        packageName = pkg; name = "$pkg.Main"; applicationInfo = app; nonLocalizedLabel = label; exported = true
    }
    // When false, the app exists only in LauncherApps, as the tests do for the launcher's own
    // package. installTime is then not used.
    if (inPackageManager) {
        val pm = shadowOf(appContext.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg; applicationInfo = app; firstInstallTime = installTime
        })
        pm.addOrUpdateActivity(activity) // adds it to the package and gives it a filter list
        // MAIN with the LAUNCHER and DEFAULT categories makes the activity match launcher-activity
        // queries against the package manager.
        pm.addIntentFilterForActivity(ComponentName(pkg, activity.name),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER); addCategory(Intent.CATEGORY_DEFAULT) })
    }
    // LauncherActivityInfo has no public constructor, so reflection builds it from an internal
    // info object carrying the activity and the user.
    val info = LauncherActivityInfo::class.java
        .getDeclaredConstructor(Context::class.java, LauncherActivityInfoInternal::class.java)
        .apply { isAccessible = true }
        .newInstance(appContext, LauncherActivityInfoInternal(activity, IncrementalStatesInfo(false, 1f, 0), user))
    // Lists the activity under user in the LauncherApps shadow, so each profile's list holds only
    // what was installed for it.
    shadowOf(appContext.getSystemService(LauncherApps::class.java)).addActivity(user, info)
}

/** Every text the screen shows now, in drawing order. */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher("has text") { SemanticsProperties.Text in it.config }, useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

