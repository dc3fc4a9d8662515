@file:JvmName("SettingsScreenKt")

package com.talritix.launcher.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talritix.launcher.design.theme.IosColors
import com.talritix.launcher.design.theme.IosSymbols
import com.talritix.launcher.design.theme.LocalIFoldColors
import com.talritix.launcher.design.theme.SquircleShape
import com.talritix.launcher.home.LauncherViewModel

// Lays out wallpaper thumbnails in rows of three, highlights the selected one
// and shows its name below it.
@Composable
private fun WallpaperGrid(
  vm: LauncherViewModel,
  wallpapers: List<Pair<String, String>>,
  selectedId: String,
  loading: String?,
  onSelect: (String, String) -> Unit,
) {
  Column(
    modifier = Modifier.fillMaxWidth().padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
  ) {
    // Each row holds up to three pairs of id and name. For example, 7 wallpapers give rows of 3, 3
    // and 1, and the last row gets two spacers. An empty list draws no rows.
    wallpapers.chunked(3).forEach { row ->
      Row(
        modifier  = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment     = Alignment.Top,
      ) {
        row.forEach { (id, name) ->
          var thumb by remember(id) { mutableStateOf<ImageBitmap?>(null) }
          // Both the state and the effect are keyed on id, so a new id clears the old thumbnail
          // and loads a fresh preview.
          LaunchedEffect(id) { thumb = vm.wallpaperPreview(id) }
          val selected = selectedId == id
          // While loading is non-null, taps are disabled on every tile, not just the one loading.
          // The test tag and selected semantics let tests find each tile and check its state.
          Column(
            modifier = Modifier
              .weight(1f)
              .testTag("wallpaper-$id")
              .semantics { this.selected = selected }
              .clickable(enabled = loading == null) { onSelect(id, name) },
            horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            val c = LocalIFoldColors.current
            Box(
              modifier = Modifier
                .fillMaxWidth()
                .height(132.dp)
                .clip(SquircleShape(16.dp))
                .background(c.groupedBackground)
                .then(
                  if (selected) Modifier.border(2.dp, IosColors.blue, SquircleShape(16.dp))
                  else Modifier
                ),
              contentAlignment = Alignment.Center,
            ) {
              // The local copy is needed for the null check, because a delegated property cannot
              // be smart-cast.
              val img = thumb
              if (img != null) {
                // On the selected tile the image is inset 3dp so it clears the 2dp border, and its
                // corners use the smaller 14dp radius.
                Image(
                  bitmap = img,
                  contentDescription = null,
                  modifier = Modifier
                    .fillMaxSize()
                    .padding(if (selected) 3.dp else 0.dp)
                    .clip(SquircleShape(14.dp)),
                  contentScale = ContentScale.Crop,
                )
              } else {
                // The placeholder shows until the preview arrives, and stays if the preview is
                // null.
                Icon(IosSymbols.wallpaper, null, tint = c.labelSecondary)
              }
            }
            // The name is a small caption under the tile and turns blue on the
            // selected one.
            Text(
              text = if (loading == id) "Loading…" else name,
              modifier = Modifier.padding(top = 5.dp),
              color = if (selected) IosColors.blue else c.label,
              fontSize = 13.sp,
            )
          }
        }
        // Pad an incomplete last row so tiles keep equal width.
        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
      }
    }
  }
}
