/*
 * Renders a GlassTextButton inside a GlassSurface under IFoldTheme, with a haze state supplied
 * through LocalGlassSource. The test finds the button by its text, clicks it and counts the
 * clicks. The rules are ordered so the host activity is registered before the compose rule needs
 * it.
 */
package com.talritix.launcher.design

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.talritix.launcher.design.components.GlassSurface
import com.talritix.launcher.design.components.GlassTextButton
import com.talritix.launcher.design.components.LocalGlassSource
import com.talritix.launcher.design.theme.IFoldTheme
import dev.chrisbanes.haze.rememberHazeState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GlassSurfaceTest {
    /** createComposeRule hosts its content in a ComponentActivity, which the app's manifest doesn't declare. */
    @get:Rule(order = 0)
    val hostActivity = object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /** A glass button on a glass panel (the haze path the screens take) shows its label and runs its action. */
    @Test
    fun glassTextButtonRunsItsAction() {
        var clicks = 0
        compose.setContent {
            IFoldTheme {
                // The glass components read their haze source from this local; a remembered
                // HazeState supplies it.
                CompositionLocalProvider(LocalGlassSource provides rememberHazeState()) {
                    GlassSurface { GlassTextButton("Done", onClick = { clicks++ }) }
                }
            }
        }
        compose.onNodeWithText("Done").performClick()
        // One click must run the action exactly once.
        assertEquals(1, clicks)
    }
}
