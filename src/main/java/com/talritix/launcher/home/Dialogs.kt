/*
 * Shows a bottom confirmation sheet for removing one home-screen item and sends the user's choice
 * to the view model. RemoveSheet picks the title and message from the item's type, then stacks two
 * glass cards over a dimmed backdrop: one holds the text and the destructive rows, the other holds
 * Cancel. SheetRow draws every tappable row. The backdrop, Cancel and Delete App call
 * dismissRemove, while the remove rows call removeWidget or removeFromHome and leave closing the
 * sheet to those calls.
 */
package com.talritix.launcher.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talritix.launcher.core.model.HomeItem
import com.talritix.launcher.core.model.ItemType
import com.talritix.launcher.design.components.GlassSurface
import com.talritix.launcher.design.components.GlassTone
import com.talritix.launcher.design.theme.IosColors
import com.talritix.launcher.design.theme.SquircleShape

@Composable
fun RemoveSheet(vm: LauncherViewModel, item: HomeItem) {
    // This is null when appKey resolves to no app; the title then falls back to "App" and the
    // Delete App row is hidden.
    val app = vm.app(item.appKey)
    val isApp = item.type == ItemType.App
    // Both widget kinds share the "Remove Widget" row and removeWidget. Any type that is not App
    // or Folder also gets the widget title and message.
    val isWidget = item.type == ItemType.Widget || item.type == ItemType.CustomWidget
    val title = when {
        isApp -> "Remove \"${app?.label ?: "App"}\"?"
        item.type == ItemType.Folder -> "Remove folder \"${item.title ?: "Folder"}\"?"
        else -> "Remove widget?"
    }
    val message = when {
        isApp -> "Removing from Home Screen keeps the app available in Search. Deleting removes it from this phone."
        item.type == ItemType.Folder -> "The apps inside stay installed and available in Search."
        else -> "You can add it again from the widget gallery."
    }
    val backdrop = remember { MutableInteractionSource() }
    // Tapping the dimmed backdrop dismisses the sheet without a ripple.
    Box(
        Modifier.fillMaxSize().background(Color(0x4D000000))
            .clickable(interactionSource = backdrop, indication = null) { vm.dismissRemove() },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // widthIn caps the sheet at 400dp on wide screens. verticalScroll keeps every row
        // reachable when the content is taller than a short screen, and navigationBarsPadding
        // lifts the cards above the navigation bar.
        Column(
            Modifier.widthIn(max = 400.dp).fillMaxWidth().navigationBarsPadding()
                .verticalScroll(rememberScrollState()).padding(12.dp),
        ) {
            GlassSurface(Modifier.fillMaxWidth(), shape = SquircleShape(18.dp), cornerRadius = 18.dp, tone = GlassTone.Regular) {
                Column(Modifier.fillMaxWidth()) {
                    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                        Spacer(Modifier.height(4.dp))
                        Text(message, color = Color(0xB3FFFFFF), fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                    // Apps and folders both take the removeFromHome branch, so only the text above
                    // tells them apart.
                    SheetRow(if (isWidget) "Remove Widget" else "Remove from Home Screen", IosColors.Red) {
                        if (isWidget) vm.removeWidget(item) else vm.removeFromHome(item)
                    }
                    // Deleting is offered only for a resolved app that is not a system app;
                    // folders and widgets never get this row.
                    if (isApp && app != null && !app.isSystem) {
                        SheetRow("Delete App", IosColors.Red) {
                            // The sheet is dismissed first, so it is already closed when the
                            // uninstall request starts.
                            vm.dismissRemove()
                            vm.uninstall(app)
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // Cancel sits in its own card, 8dp below the first, and is the only bold row.
            GlassSurface(Modifier.fillMaxWidth(), shape = SquircleShape(18.dp), cornerRadius = 18.dp, tone = GlassTone.Regular) {
                SheetRow("Cancel", Color.White, bold = true) { vm.dismissRemove() }
            }
        }
    }
}

/**
 * The clickable covers the full row width, so the whole row is the touch target rather than just
 * the label.
 */
@Composable private fun SheetRow(text: String, color: Color, bold: Boolean = false, onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
        Text(text, color = color, fontSize = 18.sp, fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal)
    }
}
