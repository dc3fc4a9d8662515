package com.talritix.launcher.overlays.liveactivities

import android.app.Notification
import android.service.notification.StatusBarNotification
import com.talritix.launcher.core.preferences.UserPreferences
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Notification listener that starts and stops the [MediaHub] and posts
 * plain notifications to it as Dynamic Island notices.
 */
@AndroidEntryPoint
class IFoldNotificationListener : Hilt_IFoldNotificationListener() {

    @Inject lateinit var hub: MediaHub
    @Inject lateinit var prefs: UserPreferences

    /**
     * With a SupervisorJob, one failing notice coroutine doesn't cancel the others. All the work
     * runs on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onListenerConnected() {
        // The hub runs only while the system keeps this listener bound.
        hub.start()
    }

    override fun onListenerDisconnected() {
        hub.stop()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Notice-only ingest for the Dynamic Island. Ongoing, transport,
        // service and progress notifications are skipped, and our own
        // notifications never echo.
        if (sbn.isOngoing) return
        if (sbn.packageName == packageName) return
        val n = sbn.notification
        // Group summaries aggregate their children.
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return
        val media = n.category == Notification.CATEGORY_TRANSPORT ||
            n.category == Notification.CATEGORY_SERVICE ||
            n.category == Notification.CATEGORY_PROGRESS
        if (media) return
        scope.launch {
            // Preferences are read once per notification, so toggling the island affects only
            // later notices.
            val p = prefs.prefs.first()
            if (!p.islandEnabled || !p.islandShowNotifications) return@launch
            // Notifications without a title are dropped, and titles are cut to 60 characters.
            val title = n.extras?.getCharSequence(Notification.EXTRA_TITLE)
                ?.toString()?.take(60) ?: return@launch
            // If the package can't be resolved, the package name is used as the label.
            val app = runCatching {
                packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(sbn.packageName, 0)
                ).toString()
            }.getOrDefault(sbn.packageName)
            // postedAt is when the notice is built, not the notification's own post time.
            hub.postNotice(IslandNotice(sbn.packageName, app, title, System.currentTimeMillis()))
        }
    }
}
