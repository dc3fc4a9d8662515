/*
 * Removes a folder, renames it and removes widgets through the view model. Results are checked on
 * the shown page, in the stored layout read back from an exported backup, and in the widget-id
 * deletions seen by a recording widget service.
 */
package com.talritix.launcher.state

import com.talritix.launcher.GlyphPaint
import android.appwidget.AppWidgetHost
import com.android.internal.appwidget.IAppWidgetService
import com.talritix.launcher.core.backup.BackupCodec
import com.talritix.launcher.core.model.CustomWidgetKind
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** Job 4: removing items (a folder with its apps, widgets with their host ids) and renaming folders. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlyphPaint::class])
class RemoveRenameTest {
    @Test
    fun removesAndRenames() {
        val vm = startLauncher()
        val folder = vm.makeFolder("Alpha", "Beta")
        vm.renameFolder(folder.id, "Work")
        await { vm.page(0)[0] == "Work[Beta, Alpha]" }
        // A blank name falls back to the default title Folder.
        vm.renameFolder(folder.id, "  ")
        await { vm.page(0)[0] == "Folder[Beta, Alpha]" }

        vm.askRemove(folder)
        assertEquals(folder.id, vm.removeDialog?.id)
        vm.removeFromHome(folder)
        await { vm.page(0) == listOf("Delta", "Epsilon", "Gamma") && vm.removeDialog == null }
        // The folder's apps left the stored layout too.
        val rows = BackupCodec.decode(runBlocking { vm.exportBackup() }).items
        // 4 dock apps plus Delta, Epsilon and Gamma make 7 rows; Alpha and Beta are gone, not
        // moved.
        assertEquals(7, rows.size)

        // The widget host is asked to delete a bound widget's id; a custom widget has none.
        val deleted = mutableListOf<Any>()
        // Swaps AppWidgetHost's static service for a proxy that records the id argument of
        // deleteAppWidgetId and returns null for every call.
        ReflectionHelpers.setStaticField(AppWidgetHost::class.java, "sService",
            Proxy.newProxyInstance(IAppWidgetService::class.java.classLoader, arrayOf(IAppWidgetService::class.java)) { _, m, args ->
                if (m.name == "deleteAppWidgetId") deleted += args[1]
                null
            })
        vm.addBoundWidget(42, "com.example.w/.Clock", 2, 2)
        vm.addCustomWidget(CustomWidgetKind.entries.first())
        await { vm.state.value.homePages.getValue(0).size == 5 }
        // The two widgets follow the three apps, so drop(3) selects just them.
        vm.state.value.homePages.getValue(0).drop(3).forEach { vm.removeWidget(it) }
        await { vm.page(0) == listOf("Delta", "Epsilon", "Gamma") }
        assertEquals(listOf<Any>(42), deleted)
    }
}
