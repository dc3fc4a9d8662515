/*
 * Drives the settings screen end to end under Robolectric. Each test opens Settings through the
 * rig, taps rows by their visible text, then checks the view model's prefs, the intent that was
 * started or the confirmation text shown. System pickers and permission prompts are faked by
 * answer(), which replies to the last started-for-result intent. The rule chain installs three
 * apps and resets prefs around each test, so tests share no state through the DataStore.
 */
package com.talritix.launcher.settings

import android.app.Activity
import android.app.AppOpsManager
import android.app.WallpaperManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import com.talritix.launcher.BuildConfig
import com.talritix.launcher.SystemWallpapers
import com.talritix.launcher.appContext
import com.talritix.launcher.core.backup.BackupCodec
import com.talritix.launcher.core.model.AppCategory
import com.talritix.launcher.core.model.IconStyle
import com.talritix.launcher.core.model.LayoutMode
import com.talritix.launcher.core.platform.WallpaperRepository
import com.talritix.launcher.design.theme.AppearanceMode
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The SystemWallpapers shadow stands in for the platform wallpaper service; the lock-screen checks
 * read which flags were written through its set map.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemWallpapers::class])
class SettingsScreenTest {
    /**
     * JUnit creates a new instance per test, so each test gets its own compose rule and chain.
     */
    private val rules = launcherRule()
    private val compose = rules.first
    /**
     * compose is reached through the chain and is not registered on its own.
     */
    @get:Rule val chain = rules.second

    private val prefs get() = compose.prefs

    /**
     * Counts matches instead of asserting, so it returns false rather than throwing when nothing
     * matches.
     */
    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /**
     * Back goes through the dispatcher on the UI thread, as the system key would; waitForIdle lets
     * the pop or close recompose before the next assertion.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }.also { compose.waitForIdle() }

    /** Answers the activity-result request the last tap started with [data]. */
    private fun answer(data: Intent?) {
        // Fails the test if the last tap launched nothing for a result; the request is consumed,
        // so each answer needs its own request.
        val request = checkNotNull(shadowOf(compose.activity).nextStartedActivityForResult)
        // Always replies RESULT_OK; null data models a request that returns with nothing to read.
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        compose.waitForIdle()
    }

    /** Goes back to the root list and opens the page of its row [row]. */
    private fun goTo(row: String) { compose.tap("Settings"); compose.tap(row) }

    /** J47/J69: the search pill's long-press opens the root list, every row reaches its page, Back pops then closes. */
    @Test
    fun settingsOpensNavigatesAndCloses() {
        // The long-press exists only on the home screen, so onboarding must finish and the
        // home-screen tag must be drawn first.
        compose.finishOnboarding()
        compose.waitUntil(10_000) { exists(hasTestTag("home-screen")) }
        // Finds the node by the label of its long-click action, not by any shown text.
        compose.onNode(SemanticsMatcher("opens settings") {
            it.config.getOrNull(SemanticsActions.OnLongClick)?.label == "Open iFold Settings"
        }).performSemanticsAction(SemanticsActions.OnLongClick)
        compose.waitForIdle()
        assertEquals("Settings", compose.title())
        // Pairs each root row's label with the title its page must show; several differ in case or
        // wording from their row.
        val pages = listOf(
            "Default Home app" to "Default Home App", "Appearance" to "Appearance", "Wallpaper" to "Wallpaper",
            "Home Screen & Dock" to "Home Screen & Dock", "App organization" to "App organization", "Search" to "Search",
            "Control Center" to "Control Center", "Dynamic Island" to "Dynamic Island", "Permissions" to "Permissions",
            "Backup & Restore" to "Backup & Restore", "Go back to One UI" to "Go Back to One UI", "About iFold" to "About",
        )
        for ((row, title) in pages) {
            // After each page the header's Settings button returns to the root, so every row is
            // tapped from the same list.
            compose.tap(row)
            assertEquals(title, compose.title())
            compose.tap("Settings")
            assertEquals("Settings", compose.title())
        }
        compose.tap("Android Settings")
        // tap drains earlier starts before clicking, so this is the intent from the Android
        // Settings row alone.
        assertEquals(Settings.ACTION_SETTINGS, compose.started()?.action)
        compose.tap("Wallpaper")
        // Back from a page pops to the root list; the second Back below closes settings entirely.
        back()
        assertEquals("Settings", compose.title())
        back()
        assertFalse(compose.vm.settingsOpen)
        // Opened at a page (a search hit): the first Back shows the root list, the second closes.
        compose.runOnIdle { compose.vm.openSettings("about") }
        assertEquals("About", compose.title())
        back()
        assertEquals("Settings", compose.title())
        // On the root list the header button reads Home and closes settings rather than popping.
        compose.tap("Home")
        assertFalse(compose.vm.settingsOpen)
        compose.waitUntil(10_000) { exists(hasTestTag("home-screen")) }
    }

    /** The header's back button, in Dark appearance: drawn in the accent colour, named for where it returns. */
    @Test
    fun headerBackButtonUsesTheAccentAndPopsOrCloses() {
        // The accent is stored as an ARGB long; the assertion below expects the same value as a
        // Compose Color.
        compose.openSettings { it.copy(appearance = AppearanceMode.Dark, tintArgb = 0xFFFF9F0AL) }
        val layouts = mutableListOf<TextLayoutResult>()
        // Searches the unmerged tree so the Text node itself is found; GetTextLayoutResult fills
        // layouts with the style it was drawn in.
        compose.onNode(hasText("Home"), useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        // single() also checks that the Home label produced exactly one layout.
        assertEquals(Color(0xFFFF9F0A), layouts.single().layoutInput.style.color)
        compose.tap("Appearance")
        compose.tap("Settings")
        assertEquals("Settings", compose.title())
        compose.tap("Home")
        assertFalse(compose.vm.settingsOpen)
    }

    /** J48–J54: each Appearance row writes its preference; "Match website preview" resets the look. */
    @Test
    fun appearanceRowsWriteTheirPreferences() {
        // Labels off and density 1 are set first so Match website preview has something to reset:
        // it must turn labels back on and density back to 0.
        compose.openSettings("appearance") { it.copy(showLabels = false, gridDensity = 1) }
        val alpha = compose.vm.state.value.apps.first { it.label == "Alpha" }
        // Loads Alpha's icon once so the cache holds an entry that choosing Tinted must drop.
        assertNotNull(runBlocking { compose.vm.icon(alpha) })
        compose.tap("Dark", 0)
        compose.await { prefs.appearance == AppearanceMode.Dark }
        compose.tap("Tinted")
        compose.await { prefs.iconStyle == IconStyle.Tinted }
        // The icon cache was emptied, so the Default-style icon is rendered again.
        compose.await { compose.vm.icons.cached(alpha.key, IconStyle.Default, 0xFF5E5CE6.toInt(), true) == null }
        // Swatches: the icon tint picker (shown for Tinted), then the accent picker; 7 is green, 5 orange.
        val swatches = compose.onAllNodes(SemanticsMatcher("swatch") {
            // A swatch is clickable but has neither a role nor text, which sets it apart from
            // toggles, segments and rows; the query runs when indexed, so it sees the tint picker
            // that Tinted revealed.
            SemanticsActions.OnClick in it.config && SemanticsProperties.Role !in it.config && SemanticsProperties.Text !in it.config
        })
        // Indices run across both pickers in drawing order; adding or removing a tint swatch
        // shifts what index 15 hits.
        compose.tap(swatches[7])
        compose.await { prefs.iconTintArgb == 0xFF30D158L }
        compose.tap(swatches[15])
        compose.await { prefs.tintArgb == 0xFFFF9F0AL }

        compose.tap("Use App Store icons")
        compose.await { !prefs.iosIcons }
        // Switching the icons off shows Off on the row; the next await waits for both the pref and
        // the label's removal, covering the recomposition.
        assertTrue(exists(hasText("Off")))
        compose.tap("Use App Store icons")
        compose.await { prefs.iosIcons && !exists(hasText("Off")) }
        // "Refresh icons" throws away the downloaded artwork and syncs again.
        val stale = File(appContext.filesDir, "ios_icons/stale.png").apply { writeText("x") }
        compose.tap("Refresh icons")
        compose.await { !stale.exists() }

        compose.tap("iOS status bar")
        compose.tap("Reduce motion")
        compose.tap("Haptics")
        // From the reset defaults each tap inverts one field: status bar and haptics go from on to
        // off, reduce motion from off to on.
        compose.await { !prefs.iosStatusBar && prefs.reduceMotion && !prefs.hapticsEnabled }

        compose.tap("Match website preview")
        compose.waitForText("Preview appearance applied")
        with(prefs) {
            // The preview look resets icon style, status bar, labels, density and wallpaper, yet
            // keeps the Dark appearance chosen above.
            assertEquals(listOf(IconStyle.Default, true, true, 0, "ios27_light"), listOf(iconStyle, iosStatusBar, showLabels, gridDensity, wallpaperId))
            assertEquals(AppearanceMode.Dark, appearance)
        }
    }

    /** J55–J58: picking a wallpaper, a failed download, Photos, the lock screen and the source link. */
    @Test
    fun wallpaperPageSelectsImportsAndApplies() {
        // Tiles are tagged wallpaper- plus the wallpaper id, so tests address them independently
        // of their label.
        compose.openSettings("wallpaper")
        compose.tap(compose.onNodeWithTag("wallpaper-mesh_dusk"))
        compose.waitForText("Wallpaper updated")
        assertEquals("mesh_dusk", prefs.wallpaperId)
        compose.onNodeWithTag("wallpaper-mesh_dusk").assertIsSelected()

        // Downloads fail fast: HTTPS goes to a closed local port.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "9")
        try {
            compose.tap(compose.onNodeWithTag("wallpaper-ios27_blue"))
            compose.waitForText("Couldn't download", substring = true)
        } finally {
            // finally clears both properties even if the wait times out, because system properties
            // outlive the test in the same JVM.
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
        // A failed download leaves the previous choice in place.
        assertEquals("mesh_dusk", prefs.wallpaperId)

        val photo = File(appContext.cacheDir, "photo.png")
        // A bundled asset is copied to a plain file so the picker result can be a file Uri the app
        // can open.
        appContext.assets.open("wallpapers/ios27_dark_landscape.png").use { it.copyTo(photo.outputStream()) }
        compose.tap("Choose from Photos")
        answer(Intent().setData(Uri.fromFile(photo)))
        compose.await { prefs.wallpaperId == WallpaperRepository.CUSTOM_ID }
        // The merged row node must hold both its label and On, so the custom-photo toggle reads as
        // on.
        compose.waitUntil(10_000) { exists(hasText("Use my photo") and hasText("On")) }

        // Clears the shadow's record, which is keyed by the wallpaper flag written, so the
        // lock-only apply is checked from empty.
        SystemWallpapers.set.clear()
        compose.tap("Apply to lock screen")
        compose.waitForText("Lock screen wallpaper set")
        assertEquals(setOf(WallpaperManager.FLAG_LOCK), SystemWallpapers.set.keys)
        compose.tap("Apply to lock screen and One UI home")
        compose.waitForText("Wallpapers set")
        // The set is not cleared between the two applies, so FLAG_LOCK would be present either
        // way; FLAG_SYSTEM is what the combined action adds.
        assertEquals(setOf(WallpaperManager.FLAG_LOCK, WallpaperManager.FLAG_SYSTEM), SystemWallpapers.set.keys)

        compose.tap("Wallpaper source")
        // The source row starts an intent whose data is the repository's source address.
        assertEquals(WallpaperRepository.IOS27_SOURCE, compose.started()?.dataString)
    }

    /** J59: layout, grid, labels, icon size, dock, App Library, new apps, and the layout reset. */
    @Test
    fun homeScreenAndDockRowsWriteTheirPreferences() {
        // Opened at the home route; each tap below selects or toggles one control, and a single
        // await checks them all.
        compose.openSettings("home")
        compose.tap("Unified")
        compose.tap("Dense")
        compose.tap("Show app labels")
        compose.tap("Large")
        compose.tap("Recent apps in wide single-page dock")
        compose.tap("Show App Library page")
        compose.tap("Add new apps to Home Screen")
        compose.await {
            with(prefs) {
                // Dense maps to gridDensity 1 and Large to iconScale 1.12; the other three toggles
                // each invert their reset default.
                layoutMode == LayoutMode.Unified && gridDensity == 1 && !showLabels && iconScale == 1.12f &&
                    !dockRecentsOnInner && appLibraryEnabled && !newAppsToHome
            }
        }
        // The first item that has an app key, so its presence can be tracked in keysOnHome.
        val item = compose.vm.state.value.allItems.first { it.appKey != null }
        // Removed through the view model directly, so only the reset row goes through the UI.
        compose.runOnIdle { compose.vm.removeFromHome(item) }
        compose.await { item.appKey !in compose.vm.state.value.keysOnHome }
        compose.tap("Reset Home Screen layout")
        compose.await { item.appKey in compose.vm.state.value.keysOnHome }
    }

    /** J60: filter the apps, move one to another category; the override changes the app's category. */
    @Test
    fun appOrganisationMovesAnAppToAnotherCategory() {
        compose.openSettings("library")
        // The filter is the page's only text field; "alp" keeps Alpha and hides Beta.
        compose.onNode(hasSetTextAction()).performTextInput("alp")
        compose.waitForIdle()
        assertFalse(exists(hasText("Beta")))
        // Captured before the move so the sheet can be checked for the Current marker on that
        // category.
        val before = compose.vm.state.value.apps.first { it.label == "Alpha" }.category
        compose.tap("Alpha")
        assertTrue(exists(hasText(before.title) and hasText("Current")))
        compose.tap(AppCategory.Games.title)
        compose.await { compose.vm.state.value.apps.first { it.label == "Alpha" }.category == AppCategory.Games }
        // Waits for the list row itself to show Alpha under Games, not only the state.
        compose.waitUntil(10_000) { exists(hasText("Alpha") and hasText("Games")) }
    }

    /** J61–J63: the web-search toggle, Control Center on/off and write settings, the island rows. */
    @Test
    fun searchControlCenterAndIslandRows() {
        // The write-settings app op is set to errored so the permission reads as not granted.
        shadowOf(appContext.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), appContext.packageName, AppOpsManager.MODE_ERRORED)
        compose.openSettings("search")
        compose.tap("Show \"Search the web\" shortcut")
        compose.await { !prefs.searchWebEnabled }
        // goTo returns to the root first because tap(row) finds only rows on the page in view.
        goTo("Control Center")
        compose.tap("Control Center")
        compose.await { !prefs.controlCenterEnabled }
        compose.tap("Allow modifying system settings")
        // The grant row opens the system write-settings page scoped to this package.
        compose.started().let { assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS to "package:${appContext.packageName}", it?.action to it?.dataString) }
        goTo("Dynamic Island")
        compose.tap("Dynamic Island")
        compose.tap("Show new notification titles")
        compose.await { prefs.islandEnabled && prefs.islandShowNotifications }
        compose.tap("Allow notification access")
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, compose.started()?.action)
    }

    /** J64, J66–J68: each row opens its system page or the Home role request; About shows the version. */
    @Test
    fun permissionsDefaultHomeRevertAndAbout() {
        // A second Home app, preferred over iFold: iFold is not the default.
        val other = ComponentName("org.other.home", "org.other.home.Main")
        // MAIN with HOME and DEFAULT is the filter a home-screen resolution matches.
        val homeFilter = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) }
        shadowOf(appContext.packageManager).apply { addActivityIfNotPresent(other); addIntentFilterForActivity(other, homeFilter) }
        // Registers the other app as preferred for that filter, so the default-home check must
        // report false.
        appContext.packageManager.addPreferredActivity(homeFilter, IntentFilter.MATCH_CATEGORY_EMPTY, null, other)
        compose.openSettings("permissions")
        // Recomputes the default-home status now that the preferred activity exists.
        compose.runOnIdle { compose.vm.refreshDefaultHome() }
        assertFalse(compose.vm.isDefaultHome)
        val pkg = "package:${appContext.packageName}"
        // Maps each permission row to the action and data its intent must carry; null data means
        // the intent has no Uri.
        mapOf(
            "Default Home app" to (Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS to null),
            "Notification access" to (Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS to null),
            "Modify system settings" to (Settings.ACTION_MANAGE_WRITE_SETTINGS to pkg),
            "Display over other apps" to (Settings.ACTION_MANAGE_OVERLAY_PERMISSION to pkg),
        ).forEach { (row, intent) ->
            compose.tap(row)
            // The row label is the assertion message, so a failure names the row.
            assertEquals(row, intent, compose.started().let { it?.action to it?.dataString })
        }

        goTo("Default Home app")
        compose.tap("Open Android display settings")
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, compose.started()?.action)
        compose.tap("Open Android's Default apps settings")
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, compose.started()?.action)
        // With the Home role available, the row asks for it; once iFold is Home the state shows.
        shadowOf(appContext.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_HOME)
        // With the role available, the tap makes a role request for a result instead of opening a
        // settings page.
        compose.tap("Choose iFold as Home app")
        // peek leaves the request queued so answer() below can consume it.
        assertEquals(RoleManager.ROLE_HOME, shadowOf(compose.activity).peekNextStartedActivityForResult()?.intent?.getStringExtra(Intent.EXTRA_ROLE_NAME))
        // Removing the other app's preference before answering lets the re-check find this
        // launcher as the default.
        appContext.packageManager.clearPackagePreferredActivities(other.packageName)
        answer(null)
        compose.waitForText("iFold is the default Home app")
        compose.waitForText("iFold is your Home app", substring = true)

        goTo("Go back to One UI")
        compose.tap("Open Default apps settings")
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, compose.started()?.action)
        goTo("About iFold")
        // About shows the build's version name.
        compose.waitForText("Version ${BuildConfig.VERSION_NAME}")
    }

    /** J65: the backup file holds exportBackup(); restoring applies it; a malformed file changes nothing. */
    @Test
    fun backupSavesAndRestores() {
        // Dark and density 1 are saved, overwritten below, then expected back from the file.
        compose.openSettings("backup") { it.copy(appearance = AppearanceMode.Dark, gridDensity = 1) }
        val file = File(appContext.cacheDir, "backup.json")
        // Robolectric writes a file: Uri through a stream registered for it.
        val uri = Uri.fromFile(file).also { shadowOf(appContext.contentResolver).registerOutputStreamSupplier(it) { file.outputStream() } }
        compose.tap("Save backup file")
        answer(Intent().setData(uri))
        compose.waitForText("Backup saved")
        val expected = BackupCodec.decode(runBlocking { compose.vm.exportBackup() })
        // createdAt is copied from the fresh export because the two exports happen at different
        // moments; every other field must match.
        assertEquals(expected, BackupCodec.decode(file.readText()).copy(createdAt = expected.createdAt))

        // Prefs are changed directly so the restore has something to undo.
        compose.runOnIdle { compose.vm.updatePrefs { it.copy(appearance = AppearanceMode.Light, gridDensity = 0) } }
        compose.await { prefs.appearance == AppearanceMode.Light }
        compose.tap("Restore from file")
        answer(Intent().setData(Uri.fromFile(file)))
        compose.waitForText("Backup restored")
        compose.await { prefs.appearance == AppearanceMode.Dark && prefs.gridDensity == 1 }

        // Snapshots the items before the bad restore for the equality check below.
        val items = compose.vm.state.value.allItems
        // The JSON breaks off inside the items array, so decoding fails and the restore must leave
        // prefs and items untouched.
        val bad = File(appContext.cacheDir, "bad.json").apply { writeText("{ \"format\": 1, \"items\": [") }
        compose.tap("Restore from file")
        answer(Intent().setData(Uri.fromFile(bad)))
        compose.waitForText("Couldn't restore that file. Nothing was changed.")
        assertEquals(AppearanceMode.Dark to 1, prefs.appearance to prefs.gridDensity)
        assertEquals(items, compose.vm.state.value.allItems)
    }
}
