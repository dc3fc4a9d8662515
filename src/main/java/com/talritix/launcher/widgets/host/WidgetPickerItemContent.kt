/*
 * Renders one row of a widget picker list: a 44 dp preview or a translucent placeholder, then the
 * widget's label and its span. One instance holds the item list, the widget host, two
 * activity-result launchers, the view model and two mutable states, and Compose calls invoke once
 * per row with an index. Every row passes the same launchers and states to clickAction, so all
 * rows share the pending values. Each row caches its preview bitmap and its click handler across
 * recompositions.
 */
package com.talritix.launcher.widgets.host

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.talritix.launcher.design.theme.SquircleShape
import com.talritix.launcher.home.LauncherViewModel

class WidgetPickerItemContent(
    private val items: List<WidgetProvider>,
    private val host: WidgetHost,
    private val configure: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val vm: LauncherViewModel,
    private val bind: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val pendingId: MutableState<Int>,
    private val pending: MutableState<WidgetProvider?>,
) {
    /**
     * The scope parameter is accepted but not used; index must be within items, or the lookup
     * throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Preview image, falling back to the provider icon; null if neither can be loaded
        val preview = remember(item.info.provider) {
            runCatching {
                (item.info.loadPreviewImage(context, 0) ?: item.info.loadIcon(context, 0))?.toBitmap(96, 96)?.asImageBitmap()
            }.getOrNull()
        }
        // The handler is rebuilt whenever the host, a launcher, the view model or the item
        // changes; pendingId and pending are not keys but are passed on as the same state objects.
        val onClick = remember(host, configure, vm, bind, item) {
            clickAction(item, host, bind, pendingId, pending, configure, vm)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            if (preview != null) {
                Image(
                    bitmap = preview,
                    contentDescription = null,
                    modifier = Modifier
                        .size(44.dp)
                        .clip(SquircleShape(11.dp)),
                )
            } else {
                // The placeholder keeps the same 44 dp squircle slot, so labels stay aligned
                // whether or not a preview loaded.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(SquircleShape(11.dp))
                        .background(Color(0x33FFFFFF)),
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // maxLines = 1 keeps long labels from changing the row height.
                Text(item.label, color = Color.White, fontSize = 16.sp, maxLines = 1)
                // The span is shown as columns × rows, e.g. spanX 2 and spanY 1 give "2 × 1".
                Text(
                    "${item.spanX} × ${item.spanY}",
                    color = Color(0x99FFFFFF),
                    fontSize = 13.sp,
                )
            }
        }
    }
}
