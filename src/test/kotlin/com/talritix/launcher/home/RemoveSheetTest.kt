/*
 * Robolectric UI test of the remove sheet, opened directly with vm.askRemove. For the system app
 * Zeta there is no Delete row. For Alpha, Delete App starts an ACTION_DELETE intent and Remove
 * from Home Screen drops it from page 0. A custom widget shows Remove Widget instead. Every row
 * also closes the sheet, which the test checks through removeDialog.
 */
package com.talritix.launcher.home

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.talritix.launcher.core.model.CustomWidgetKind
import com.talritix.launcher.core.model.ItemType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoveSheetTest {
    private val rules = homeRule()
    private val compose = rules.first
    @get:Rule val chain = rules.second

    /** Job 6: the sheet's rows: remove from home, delete (non-system apps only), remove widget, cancel. */
    @Test
    fun removeDeleteRemoveWidgetAndCancelRows(): Unit = with(compose) {
        showHome()
        // A system app: no "Delete App".
        runOnIdle { vm.askRemove(item("Zeta")) }
        onNodeWithText("Remove \"Zeta\"?").assertExists()
        onNodeWithText("Delete App").assertDoesNotExist()
        onNodeWithText("Cancel").performClick()
        runOnIdle { assertNull(vm.removeDialog) }

        runOnIdle { vm.askRemove(item("Alpha")) }
        onNodeWithText("Delete App").performClick()
        runOnIdle {
            assertNull(vm.removeDialog)
            // The delete intent is read from the application shadow, and the package name is
            // carried in its data URI.
            val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
            assertEquals(Intent.ACTION_DELETE, started.action)
            assertEquals("package:com.example.alpha", started.dataString)
        }

        runOnIdle { vm.askRemove(item("Alpha")) }
        onNodeWithText("Remove from Home Screen").performClick()
        // The removal lands asynchronously, so the test polls for both Alpha's absence and the
        // closed sheet.
        waitFor { "Alpha" !in page0() && vm.removeDialog == null }

        // A BatterySmall custom widget is added to page 0 so there is a widget to remove.
        runOnIdle { vm.addCustomWidget(CustomWidgetKind.BatterySmall) }
        waitFor { vm.state.value.homePages[0].orEmpty().any { it.type == ItemType.CustomWidget } }
        runOnIdle { vm.askRemove(firstOf(ItemType.CustomWidget)) }
        onNodeWithText("Remove Widget").performClick()
        waitFor { vm.state.value.homePages[0].orEmpty().none { it.type == ItemType.CustomWidget } }
        runOnIdle { assertNull(vm.removeDialog) }
    }
}
