/*
 * Checks whether this app is the current home screen and offers two ways to become it: a
 * role-request intent for the caller to launch, or a jump into system settings.
 */
package com.talritix.launcher.core.platform

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DefaultHomeManager @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val roleManager = context.getSystemService(RoleManager::class.java)

    fun isDefaultHome(): Boolean {
        val resolved = context.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY,
        )
        // Gives false when nothing resolves or when another package resolves, such as a chooser.
        return resolved?.activityInfo?.packageName == context.packageName
    }

    /**
     * Returns null when the home role is unavailable or already held, so an intent comes back only
     * when asking could change the result.
     */
    fun requestIntent(): Intent? = if (
        roleManager.isRoleAvailable(RoleManager.ROLE_HOME) &&
        !roleManager.isRoleHeld(RoleManager.ROLE_HOME)
    ) {
        roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME)
    } else {
        null
    }

    fun openHomeSettings() {
        // NEW_TASK is required because the context here is the application context, not an
        // activity.
        val intent = Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Resolving first avoids an ActivityNotFoundException on devices without a home-settings
        // screen; they get the default-apps screen instead.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        } else {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
