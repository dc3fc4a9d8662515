/*
 * Shows the widget picker overlay and runs the steps that turn a tapped provider into a placed
 * widget. Built-in launcher widgets are added directly. An AppWidget provider first gets an id and
 * a silent bind attempt. If that fails, the system bind activity is launched, and after a
 * successful bind the provider's configure activity runs if it declares one. The two activity
 * launchers and the pendingId/pending state pair are created in the overlay and passed into the
 * helpers, so the request in progress survives the activity round trips until finish either
 * records the placement or frees the id.
 */
package com.talritix.launcher.widgets.host

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talritix.launcher.R
import com.talritix.launcher.core.model.CustomWidgetKind
import com.talritix.launcher.core.model.LayoutSpec
import com.talritix.launcher.design.components.GlassSurface
import com.talritix.launcher.design.components.GlassTextButton
import com.talritix.launcher.design.components.GlassTone
import com.talritix.launcher.design.theme.Radii
import com.talritix.launcher.design.theme.SquircleShape
import com.talritix.launcher.design.theme.topInset
import com.talritix.launcher.home.LauncherViewModel

/**
 * Full category picker for placing a widget on the grid. Lists the launcher's own custom
 * clock/calendar/battery widgets first (no bind needed), then the installed AppWidgets grouped by
 * the app that provides them. Tapping a provider allocates an id, binds (prompting the user if the
 * system requires it), then launches the provider's configure activity when it has one — finishing
 * with a persisted placement. Cancelling the bind or configure step frees the id and adds nothing.
 */
@Composable
fun WidgetPickerOverlay(vm: LauncherViewModel, spec: LayoutSpec) {
  val context = LocalContext.current
  val host = vm.widgets
  // Computed once while the overlay stays composed, with an argument that depends on
  // spec.isExpanded. A later change to spec does not reload the list.
  val providers = remember { host.providers(if (spec.isExpanded) 120 else 90) }
  // groupBy keeps the order in which labels first appear, so sections follow the provider order.
  // Providers whose apps share a label end up in one section.
  val grouped = remember(providers) { providers.groupBy { it.appLabel } }
  // -1 means no request is in progress. finish resets the id to -1 and only acts on ids of 0 or
  // more.
  val pendingId = remember { mutableStateOf(-1) }
  // The provider whose id is being bound or configured. It is read back in the bind callback and
  // in finish after an external activity returns.
  val pending = remember { mutableStateOf<WidgetProvider?>(null) }

  // Any result other than RESULT_OK, including a back press, deletes the allocated id instead of
  // placing the widget.
  val configure =
    rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
      finish(r.resultCode == Activity.RESULT_OK, host, vm, pendingId, pending)
    }

  val bind =
    rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
      val p = pending.value
      // A null provider here means the state was already cleared. It is handled as a cancel, so
      // finish deletes the id only if one is still recorded.
      if (r.resultCode == Activity.RESULT_OK && p != null) {
        // The id is read from state because this callback outlives the click that allocated it.
        configureOrFinish(p, pendingId.value, configure, host, vm, pendingId, pending)
      } else {
        finish(false, host, vm, pendingId, pending)
      }
    }

  // A separate interaction source with a null indication gives the backdrop tap no ripple.
  val scrim = remember { MutableInteractionSource() }
  Box(
    modifier =
      Modifier.fillMaxSize().background(Color(0x33000000)).clickable(scrim, null) {
        vm.closeOverlays()
      },
    contentAlignment = Alignment.TopStart,
  ) {
    // widthIn is applied before fillMaxWidth, so on wide screens the panel stops at 560dp and
    // stays centered by TopCenter.
    Column(
      modifier =
        Modifier.align(Alignment.TopCenter)
          .widthIn(max = 560.dp)
          .fillMaxWidth()
          .navigationBarsPadding()
          .padding(16.dp)
          .padding(top = topInset()),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          text = "Add Widget",
          modifier = Modifier.weight(1f),
          color = Color.White,
          fontSize = 28.sp,
          fontWeight = FontWeight.Bold,
        )
        GlassTextButton(text = "Cancel", onClick = { vm.closeOverlays() })
      }
      GlassSurface(
        modifier = Modifier.fillMaxWidth(),
        shape = SquircleShape(Radii.sheet),
        cornerRadius = Radii.sheet,
        tone = GlassTone.Regular,
        elevation = 14.dp,
      ) {
        LazyColumn(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
          item { Section(stringResource(R.string.app_name)) }
          // Built-in custom widgets need no bind, so they are always offered.
          val builtIn =
            listOf(
              CustomWidgetKind.ClockSmall,
              CustomWidgetKind.ClockWide,
              CustomWidgetKind.CalendarSmall,
              CustomWidgetKind.BatterySmall,
              CustomWidgetKind.BatteryWide,
            )
          // Tapping a built-in widget goes straight to the view model, without an id, a bind or
          // configuration.
          items(builtIn.size) { index ->
            val kind = builtIn[index]
            ListRow(
              title = kind.title,
              subtitle = "${kind.spanX}×${kind.spanY}",
              trailing = null,
              onClick = { vm.addCustomWidget(kind) },
            )
          }
          // Each app contributes one header item followed by one item per provider, all inside the
          // same lazy list.
          grouped.forEach { (app, list) ->
            item { Section(app) }
            // The row content is built once per group and then called with the item scope and the
            // index.
            val row = WidgetPickerItemContent(list, host, configure, vm, bind, context, pendingId, pending)
            items(list.size) { index -> row(this, index) }
          }
        }
      }
    }
  }
}

/** A tappable row with a title over a smaller subtitle, and an optional trailing slot. */
@Composable
private fun ListRow(
  title: String,
  subtitle: String,
  trailing: (@Composable () -> Unit)?,
  onClick: () -> Unit,
) {
  Row(
    modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Text(title, color = Color.White, fontSize = 16.sp, maxLines = 1)
      Text(subtitle, color = Color(0x99FFFFFF), fontSize = 13.sp)
    }
    trailing?.invoke()
  }
}

@Composable
private fun Section(title: String) {
  Text(
    text = title,
    modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
    color = Color(0xB3FFFFFF),
    fontSize = 13.sp,
    fontWeight = FontWeight.SemiBold,
  )
}

/**
 * Clears the shared state before acting, so a later callback finds no request in progress. For
 * example, ok with id 7 places widget 7 with the provider's flattened component and spans. Not ok
 * with id 7 deletes id 7. An id of -1 does nothing.
 */
private fun finish(
  ok: Boolean,
  host: WidgetHost,
  vm: LauncherViewModel,
  pendingId: MutableState<Int>,
  pending: MutableState<WidgetProvider?>,
) {
  val p = pending.value
  val id = pendingId.value
  pending.value = null
  pendingId.value = -1
  // A placement needs success, a recorded provider and a valid id. When the provider is missing
  // but an id exists, the id is freed instead.
  if (ok && p != null && id >= 0) {
    vm.addBoundWidget(id, p.info.provider.flattenToString(), p.spanX, p.spanY)
  } else if (id >= 0) {
    host.deleteId(id)
  }
}

/**
 * A provider that declares a configure component gets ACTION_APPWIDGET_CONFIGURE with the id, and
 * the result arrives in the configure launcher's callback. Otherwise the widget is placed at once.
 */
private fun configureOrFinish(
  p: WidgetProvider,
  id: Int,
  configure: ManagedActivityResultLauncher<Intent, ActivityResult>,
  host: WidgetHost,
  vm: LauncherViewModel,
  pendingId: MutableState<Int>,
  pending: MutableState<WidgetProvider?>,
) {
  if (p.info.configure != null) {
    try {
      configure.launch(
        Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
          .setComponent(p.info.configure)
          .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
      )
    } catch (_: Throwable) { // configure activity gone/denied → keep it unconfigured
      // Handled as success because the bind has already happened, so the widget is still placed.
      finish(true, host, vm, pendingId, pending)
    }
  } else {
    finish(true, host, vm, pendingId, pending)
  }
}

/**
 * Returns a lambda, so nothing is allocated until it is invoked. The id and provider are stored
 * before any bind attempt because both result callbacks read them from state.
 */
internal fun clickAction(
  p: WidgetProvider,
  host: WidgetHost,
  bind: ManagedActivityResultLauncher<Intent, ActivityResult>,
  pendingId: MutableState<Int>,
  pending: MutableState<WidgetProvider?>,
  configure: ManagedActivityResultLauncher<Intent, ActivityResult>,
  vm: LauncherViewModel,
): () -> Unit = {
  val id = host.allocateId()
  pendingId.value = id
  pending.value = p
  if (host.bindIfAllowed(id, p.info.provider)) {
    // A silent bind succeeded, so the system prompt is skipped and the flow goes straight to
    // configuration.
    configureOrFinish(p, id, configure, host, vm, pendingId, pending)
  } else {
    // The bind request names the id, the provider component and the profile that owns the
    // provider. The user's answer comes back through the bind launcher.
    val intent =
      Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, p.info.provider)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, p.info.profile)
    bind.launch(intent)
  }
}
