/*
 * Feeds package events through Robolectric's LauncherApps shadow and waits for the layout to
 * follow. takeOff first drops a package's activities from the shadow's shared static list, so a
 * re-query no longer finds the app. It then reports the event, either through the removal notifier
 * or straight to every registered callback.
 */
package com.talritix.launcher.state

import com.talritix.launcher.GlyphPaint
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.os.Handler
import android.os.Process
import android.util.Pair
import com.google.common.collect.Multimap
import com.talritix.launcher.appContext
import com.talritix.launcher.installApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.util.ReflectionHelpers

/** Job 5: the layout follows apps installed, changed and removed on the device. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlyphPaint::class])
class PackageEventsTest {
    private val launcherApps get() = appContext.getSystemService(LauncherApps::class.java)

    /** Takes [pkg]'s launcher activities off the device, then reports it removed, or else changed. */
    private fun takeOff(pkg: String, changed: Boolean = false) {
        // Removing through the multimap's values view deletes the entries from the shadow's shared
        // activity list itself.
        ReflectionHelpers.getStaticField<Multimap<*, LauncherActivityInfo>>(ShadowLauncherApps::class.java, "activityList")
            .values().removeIf { it.componentName.packageName == pkg }
        // Removal goes through the shadow's notifier; a change calls each registered callback's
        // onPackageChanged directly on the test thread for the current user, leaving its Handler
        // unused.
        if (!changed) shadowOf(launcherApps).notifyPackageRemoved(pkg)
        else ReflectionHelpers.getStaticField<List<Pair<LauncherApps.Callback, Handler>>>(ShadowLauncherApps::class.java, "callbacks")
            .forEach { it.first.onPackageChanged(pkg, Process.myUserHandle()) }
    }

    @Test
    fun removedAndChangedAppsLeaveTheLayout() {
        val vm = startLauncher()
        vm.addToHome(vm.app(vm.item("Chrome").appKey)!!)
        await { "Chrome" in vm.page(0) }
        vm.makeFolder("Chrome", "Beta")
        // Dragging Chrome onto Beta puts the folder in Beta's slot, with the target listed first,
        // then the dropped app.
        await { vm.page(0) == listOf("Alpha", "Folder[Beta, Chrome]", "Delta", "Epsilon", "Gamma") }
        // Chrome leaves the dock and the folder; the folder, down to Beta, collapses into it.
        takeOff("com.android.chrome")
        await { vm.page(0) == listOf("Alpha", "Beta", "Delta", "Epsilon", "Gamma") && vm.dock() == listOf("Phone", "Messages", "Camera") }
        // Delta is reported changed, not removed, yet with no launcher activities left it still
        // leaves the page.
        takeOff("com.example.delta", changed = true)
        await { vm.page(0) == listOf("Alpha", "Beta", "Epsilon", "Gamma") }
    }

    @Test
    fun installedAppsGoAfterTheLastItemWhenAsked() {
        // With 25 apps, page 0 holds App01 to App24 and page 1 holds App25.
        val vm = startLauncher(*(1..25).map { "App%02d".format(it) }.toTypedArray())
        vm.updatePrefs { it.copy(newAppsToHome = false) }
        await { !vm.state.value.prefs.newAppsToHome }
        installApp("com.example.yankee", "Yankee")
        shadowOf(launcherApps).notifyPackageAdded("com.example.yankee")
        await { vm.state.value.apps.any { it.label == "Yankee" } }
        // Events are handled in turn: once App01 has left, Yankee's install was handled, unplaced.
        takeOff("com.example.app01")
        await { "App01" !in vm.page(0) }
        // App01's slot stays empty rather than pulling App25 forward, and Yankee was placed
        // nowhere.
        assertEquals(listOf("App25"), vm.page(1))
        vm.updatePrefs { it.copy(newAppsToHome = true) }
        await { vm.state.value.prefs.newAppsToHome }
        installApp("com.example.zulu", "Zulu")
        shadowOf(launcherApps).notifyPackageAdded("com.example.zulu")
        await { vm.page(1).size == 2 }
        // With the preference on, Zulu goes after the last item on page 1, not into App01's empty
        // slot on page 0.
        assertEquals(listOf("App25", "Zulu"), vm.page(1))
    }
}
