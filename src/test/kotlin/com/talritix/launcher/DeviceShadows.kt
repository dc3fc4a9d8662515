/*
 * Robolectric shadows that give tests device behaviour: glyph checks that pass, app starts through
 * LauncherApps, and wallpaper bitmaps kept per screen.
 */
package com.talritix.launcher

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherApps
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.shadows.ShadowPaint

/*
 * Device behaviour Robolectric's legacy shadows lack on SDK 35, for @Config(shadows = [...]).
 */

/**
 * Fonts draw letters: LauncherActivityInfo.getLabel trims characters Paint has no glyph for, and
 * the legacy Paint has none, which turns every app label into its package name.
 */
@Implements(Paint::class)
class GlyphPaint : ShadowPaint() {
    /**
     * Any non-empty string counts as drawable, and an empty string doesn't.
     */
    @Implementation
    fun hasGlyph(string: String) = string.isNotEmpty()
}

/** Starting an app's main activity through LauncherApps starts that activity. */
@Implements(LauncherApps::class)
class StartingLauncherApps : ShadowLauncherApps() {
    /**
     * The user, bounds and options are ignored. NEW_TASK is needed because the start goes through
     * the application context, not an activity.
     */
    @Implementation
    fun startMainActivity(component: ComponentName, user: UserHandle, sourceBounds: Rect?, opts: Bundle?) =
        appContext.startActivity(Intent(Intent.ACTION_MAIN).setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Stands in for Robolectric's ShadowWallpaperManager, which can't load on SDK 35 (its methods name
 * SDK 36's WallpaperDescription): keeps the bitmap set for each screen.
 */
@Implements(WallpaperManager::class)
class SystemWallpapers {
    @Implementation
    fun setBitmap(bitmap: Bitmap, crop: Rect?, allowBackup: Boolean, which: Int): Int {
        // which is a bit mask, and the bitmap is stored under every flag bit it contains.
        // FLAG_SYSTEM or FLAG_LOCK alone stores one entry, both together store two, and neither
        // stores nothing.
        listOf(WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK).filter { which and it != 0 }.forEach { set[it] = bitmap }
        // Returns the same non-zero value whatever was set.
        return 1
    }

    /**
     * The map lives in the companion, so it holds whatever any instance stored until a test clears
     * it.
     */
    companion object { val set = mutableMapOf<Int, Bitmap>() }
}
