/*
 * Round-trips UserPrefs through UserPreferences, a DataStore-backed store whose prefs flow gives
 * the current value and whose update applies a transform to it. One test writes a full set of
 * prefs and reads it back from the same instance and from a fresh one. The other writes unknown
 * enum names straight into the underlying DataStore to check that reading falls back to defaults.
 */
package com.talritix.launcher.core

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.talritix.launcher.appContext
import com.talritix.launcher.core.model.IconStyle
import com.talritix.launcher.core.model.LayoutMode
import com.talritix.launcher.core.preferences.UserPreferences
import com.talritix.launcher.core.preferences.UserPrefs
import com.talritix.launcher.design.theme.AppearanceMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private val store = UserPreferences(appContext)

    /** The DataStore lives on for the whole test JVM: leave it as a first run finds it. */
    @After
    fun reset() = runBlocking { store.update { UserPrefs() } }

    @Test
    fun preferencesAreStoredAndReadBack() = runBlocking {
        val wanted = UserPrefs(
            onboardingDone = true, appearance = AppearanceMode.Dark, tintArgb = 0xFFFF375FL,
            iconStyle = IconStyle.Tinted, iconScale = 1.2f, gridDensity = 2, layoutMode = LayoutMode.Unified,
            wallpaperId = "mesh_dusk", islandEnabled = true, lastSeenVersion = 3,
        )
        // update replaces the whole value with wanted and ignores the current one.
        store.update { wanted }
        assertEquals(wanted, store.prefs.first())
        store.update { it.copy(showLabels = false) }
        // A new UserPreferences instance sees the change, so the values live in the shared store
        // and not in the object.
        assertEquals(wanted.copy(showLabels = false), UserPreferences(appContext).prefs.first())
    }

    @Test
    fun unknownEnumNamesFallBack() = runBlocking {
        store.update { it.copy(appearance = AppearanceMode.Dark, iconStyle = IconStyle.Clear, layoutMode = LayoutMode.Unified) }
        // The DataStore is a top-level Context extension in UserPreferencesKt that cannot be
        // reached directly, so reflection with isAccessible gets it, which skips the typed
        // mapping.
        @Suppress("UNCHECKED_CAST")
        val raw = Class.forName("com.talritix.launcher.core.preferences.UserPreferencesKt")
            .getDeclaredMethod("getDataStore", Context::class.java).apply { isAccessible = true }
            .invoke(null, appContext) as DataStore<Preferences>
        raw.edit {
            // These are names that no enum has, written under the keys the store uses for these
            // three fields.
            it[stringPreferencesKey("appearance")] = "Sepia"
            it[stringPreferencesKey("icon_style")] = "Glossy"
            it[stringPreferencesKey("layout_mode")] = "Spread"
        }
        val read = store.prefs.first()
        // Each unknown name reads as its enum's fallback: System, Default and Adaptive.
        assertEquals(listOf(AppearanceMode.System, IconStyle.Default, LayoutMode.Adaptive), listOf(read.appearance, read.iconStyle, read.layoutMode))
        store.update { it.copy(gridDensity = 1) }
        // The read-modify-write kept the fallbacks, so the stored state equals the defaults except
        // for gridDensity.
        assertEquals(UserPrefs(gridDensity = 1), store.prefs.first())
    }
}
