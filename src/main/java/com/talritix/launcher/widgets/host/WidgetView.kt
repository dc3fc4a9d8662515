/*
 * Shows one placed widget in Compose by embedding the AppWidgetHostView created through
 * WidgetHost. When the id has no provider info, it shows an empty glass tile instead. The view is
 * built once in the factory, where it gets its layout params, long-press listener and first size.
 * Each update pass pushes the current dp size to it again.
 */
package com.talritix.launcher.widgets.host

import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.viewinterop.AndroidView
import com.talritix.launcher.design.components.GlassSurface
import com.talritix.launcher.design.components.GlassTone
import com.talritix.launcher.design.theme.Radii
import com.talritix.launcher.design.theme.SquircleShape

/**
 * Renders a placed widget's AppWidgetHostView inside Compose. A long-press on the widget is
 * forwarded to [onLongPress]. The provider info is looked up once per [appWidgetId].
 */
@Composable
fun AndroidWidget(
    host: WidgetHost,
    appWidgetId: Int,
    widthDp: Dp,
    heightDp: Dp,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on appWidgetId, so a new id triggers a fresh lookup while size or callback changes do
    // not.
    val info = remember(appWidgetId) { host.info(appWidgetId) }
    if (info == null) {
        // No provider info for this id — show a placeholder tile.
        GlassSurface(
            modifier,
            SquircleShape(Radii.controlTile),
            Radii.controlTile,
            GlassTone.Regular,
        ) {}
        return
    }
    val density = context.resources.displayMetrics.density
    // The listener set once in the factory calls the latest callback.
    val currentOnLongPress by rememberUpdatedState(onLongPress)
    // The factory captures info and appWidgetId from its first run, and AndroidView does not run
    // it again when they change.
    AndroidView(
        modifier = modifier
            .clip(SquircleShape(Radii.controlTile)),
        factory = { c ->
            host.createView(appWidgetId, info).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                setOnLongClickListener {
                    currentOnLongPress()
                    // Returning true consumes the long press so it is not handled further.
                    true
                }
                // Dp values are truncated to whole dp, so 150.7.dp becomes 150. The same width and
                // height serve as both min and max.
                updateAppWidgetSize(
                    null,
                    widthDp.value.toInt(), heightDp.value.toInt(),
                    widthDp.value.toInt(), heightDp.value.toInt(),
                )
            }
        },
        update = { view ->
            view.updateAppWidgetSize(
                null,
                widthDp.value.toInt(), heightDp.value.toInt(),
                widthDp.value.toInt(), heightDp.value.toInt(),
            )
        },
    )
}
