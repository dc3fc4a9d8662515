package com.talritix.launcher.home

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IconTapTest {
    private val rules = homeRule()
    private val compose = rules.first
    @get:Rule val chain = rules.second

    /** Job 2: a tap on a home or dock icon launches its app, on a folder opens it; not in edit mode. */
    @Test
    fun tapLaunchesOrOpensOnlyOutsideEditMode(): Unit = with(compose) {
        val folder = run { showHome(); makeFolder(item("Beta"), item("Gamma")) }
        println("DBG0 bounds=${iconBounds("Delta")}")
        tap(iconBounds("Delta").center)
        runOnIdle { println("DBG1 overlay=${vm.overlay} edit=${vm.editMode} menu=${vm.contextMenu} pressed=${vm.iconPressed}") }
        Thread.sleep(1500)
        runOnIdle { println("DBG1b recent=${vm.state.value.recent.map { it.label }}") }
        runOnIdle { vm.enterEditMode() }
        tap(iconBounds("Alpha").center)
        runOnIdle { assertFalse(launched("Alpha")); assertEquals(true, vm.editMode) }
        runOnIdle { vm.exitEditMode() }
        println("DBG2 bounds=${iconBounds("Alpha")}")
        tap(iconBounds("Alpha").center)
        runOnIdle { println("DBG3 overlay=${vm.overlay} edit=${vm.editMode} menu=${vm.contextMenu} pressed=${vm.iconPressed}") }
        Thread.sleep(1500)
        runOnIdle { println("DBG3b recent=${vm.state.value.recent.map { it.label }}") }
        waitFor { launched("Alpha") }
        onNode(hasContentDescription("Chrome") and hasAnyAncestor(hasTestTag("bottom-dock"))).performClick()
        waitFor { launched("Chrome") }
        tap(iconBounds("Folder").center)
        runOnIdle { assertEquals(Overlay.Folder(folder.id), vm.overlay) }
    }
}
