/*
 * Shared helpers for the platform tests. One builds MainActivity up to create only and takes the
 * LauncherViewModel from its ViewModelProvider. The other polls a condition while draining the
 * main looper.
 */
package com.talritix.launcher.core.platform

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.talritix.launcher.app.MainActivity
import com.talritix.launcher.home.LauncherViewModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The view model as MainActivity gets it (created, not shown). */
internal fun launcherViewModel(): LauncherViewModel =
    ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java).create().get())[LauncherViewModel::class.java]

/** Runs the main looper until [done] holds; fails after [timeoutMs]. */
internal fun waitFor(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Idling runs the work posted to the main thread, so results delivered there can land; the
        // short sleep gives background threads time between polls.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
