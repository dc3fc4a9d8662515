/*
 * Checks DefaultHomeManager's three platform hooks under Robolectric: whether this app resolves as
 * the HOME handler, the RoleManager request intent, and which settings screen openHomeSettings
 * launches. Each step changes the shadow package manager or role manager and then observes the
 * effect, so the steps depend on their order.
 */
package com.talritix.launcher.core

import android.app.Application
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import com.talritix.launcher.appContext
import com.talritix.launcher.core.platform.DefaultHomeManager
import com.talritix.launcher.installApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DefaultHomeManagerTest {
    @Test
    fun checksAndRequestsTheHomeRole() {
        val home = DefaultHomeManager(appContext)
        // With no other HOME handler registered, the check passes.
        assertTrue(home.isDefaultHome())
        // Another home app and no default chosen: the system resolves HOME to its chooser.
        shadowOf(appContext.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "com.android.internal.app.ResolverActivity" } })
        assertFalse(home.isDefaultHome())

        val roles = shadowOf(appContext.getSystemService(RoleManager::class.java))
        // There is no intent while the home role is not available on the device.
        assertNull(home.requestIntent())
        roles.addAvailableRole(RoleManager.ROLE_HOME)
        // The role is available but not held, so the intent asks for the home role by name.
        assertEquals(RoleManager.ROLE_HOME, home.requestIntent()?.getStringExtra(Intent.EXTRA_ROLE_NAME))
        roles.addHeldRole(RoleManager.ROLE_HOME)
        // Once the role is held there is nothing left to request.
        assertNull(home.requestIntent())

        val started = shadowOf(appContext as Application)
        home.openHomeSettings()
        // No activity handles ACTION_HOME_SETTINGS yet, so the default-apps screen is opened
        // instead.
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, started.nextStartedActivity.action)
        installApp("com.android.settings", "Settings")
        shadowOf(appContext.packageManager).addIntentFilterForActivity(ComponentName("com.android.settings", "com.android.settings.Main"),
            IntentFilter(Settings.ACTION_HOME_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        // Now a Settings activity filters ACTION_HOME_SETTINGS in the default category, so that
        // screen is chosen.
        home.openHomeSettings()
        assertEquals(Settings.ACTION_HOME_SETTINGS, started.nextStartedActivity.action)
    }
}
