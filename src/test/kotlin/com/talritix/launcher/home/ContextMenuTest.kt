/*
 * Drives the long-press context menu on the home screen. For an app it checks the shortcut row,
 * App Info, Remove App and Edit Home Screen. It also checks a folder's Rename and a custom
 * widget's Edit Size. Outcomes are read from vm and from the activities the shadowed application
 * records as started. The rule's setup block publishes a dynamic shortcut for Alpha through the
 * LauncherApps shadow.
 */
package com.talritix.launcher.home

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.talritix.launcher.core.model.CustomWidgetKind
import com.talritix.launcher.core.model.ItemType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContextMenuTest {
    private val rules = homeRule {
        // Alpha publishes one dynamic shortcut; the launcher may read shortcuts.
        val context = ApplicationProvider.getApplicationContext<Context>()
        val launcherApps = shadowOf(context.getSystemService(LauncherApps::class.java))
        launcherApps.setHasShortcutHostPermission(true)
        launcherApps.addDynamicShortcut(
            ShortcutInfo.Builder(context.createPackageContext("com.example.alpha", 0), "compose")
                .setShortLabel("New Message")
                .setActivity(ComponentName("com.example.alpha", "com.example.alpha.Main"))
                .setIntent(Intent(Intent.ACTION_VIEW))
                .build(),
        )
    }
    private val compose = rules.first
    @get:Rule val chain = rules.second

    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** Job 3: a long-press opens the menu at the icon; the app rows work. */
    @Test
    fun longPressOpensTheMenuAtTheIconAndAppRowsWork(): Unit = with(compose) {
        showHome()
        // iconBounds gives root coordinates; the anchor check converts them with rootToWindow
        // because the menu anchor is held in window coordinates.
        val icon = iconBounds("Alpha")
        longPress(icon.center)
        onNodeWithTag("context-menu", useUnmergedTree = true).assertExists()
        runOnIdle {
            assertEquals(item("Alpha"), vm.contextMenu!!.item)
            // Anchored at the pressed icon.
            assertTrue(vm.contextMenu!!.anchor.contains(rootToWindow(icon.center)))
        }
        // Tapping the shortcut row also closes the menu.
        onNodeWithText("New Message").performClick()
        runOnIdle { assertNull(vm.contextMenu) }

        longPress(icon.center)
        onNodeWithText("App Info").performClick()
        runOnIdle {
            assertNull(vm.contextMenu)
            // App Info starts the application-details settings screen with a package: URI for
            // Alpha.
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
            assertEquals("package:com.example.alpha", started.dataString)
        }
        longPress(icon.center)
        onNodeWithText("Remove App").performClick()
        // Remove App only opens the removal dialog for the item; dismissRemove clears it before
        // the next long-press.
        runOnIdle { assertEquals(item("Alpha"), vm.removeDialog); vm.dismissRemove() }
        longPress(icon.center)
        onNodeWithText("Edit Home Screen").performClick()
        runOnIdle { assertTrue(vm.editMode); assertNull(vm.contextMenu) }
    }

    /** Job 3: folder "Rename" opens the folder with its title editable; widget "Edit Size" lists the sizes. */
    @Test
    fun folderRenameAndWidgetEditSizeRows(): Unit = with(compose) {
        showHome()
        val folder = makeFolder(item("Beta"), item("Gamma"))
        longPress(iconBounds("Folder").center)
        onNodeWithText("Rename").performClick()
        // Rename opens the folder overlay in edit mode, and a node with a set-text action stands
        // for the editable title.
        runOnIdle { assertEquals(Overlay.Folder(folder.id), vm.overlay); assertTrue(vm.editMode) }
        onNode(hasSetTextAction()).assertExists()
        // The overlay and edit mode are cleared before a small clock widget is added to the home
        // screen.
        runOnIdle { vm.closeOverlays(); vm.exitEditMode(); vm.addCustomWidget(CustomWidgetKind.ClockSmall) }
        // The widget reaches state asynchronously, so the test polls for it before pressing its
        // cell.
        waitFor { vm.state.value.homePages[0].orEmpty().any { it.type == ItemType.CustomWidget } }
        waitForIdle()
        longPress(cellCenter(firstOf(ItemType.CustomWidget)))
        onNodeWithText("Edit Size").performClick()
        onNodeWithText("Clock 4×2").performClick()
        // Picking "Clock 4×2" turns the widget's kind from ClockSmall into ClockWide.
        waitFor { firstOf(ItemType.CustomWidget).customWidget == CustomWidgetKind.ClockWide }
        runOnIdle { assertNull(vm.contextMenu) }
    }
}
