/*
 * Draws the long-press menu for a home item and works out where it sits on screen.
 * ContextMenuOverlay reads the view-model state, redraws the pressed tile at its anchor, and
 * records the menu's measured size through onSizeChanged. That size is passed to
 * contextMenuPosition on the next composition, so the first layout positions a zero-sized menu.
 * The rows depend on the item type and call view-model actions. Widget resizing is a second page
 * that replaces the Edit Size row, controlled by a local flag.
 */
package com.talritix.launcher.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.talritix.launcher.app.collectAsStateLifecycle
import com.talritix.launcher.core.model.CustomWidgetKind
import com.talritix.launcher.core.model.ItemType
import com.talritix.launcher.design.components.GlassSurface
import com.talritix.launcher.design.components.GlassTone
import com.talritix.launcher.design.theme.IosColors
import com.talritix.launcher.design.theme.IosSymbols
import com.talritix.launcher.design.theme.Radii
import com.talritix.launcher.design.theme.SquircleShape
import com.talritix.launcher.design.theme.topInset
import kotlin.math.roundToInt

/**
 * Long-press menu for a home item, anchored to the pressed icon and drawn over a
 * full-screen layer; tapping outside the menu dismisses it.
 */
@Composable
fun ContextMenuOverlay(vm: LauncherViewModel, target: ContextMenuTarget) {
    val state by vm.state.collectAsStateLifecycle()
    val density = LocalDensity.current

    val item = target.item
    // app is nullable. Only the shortcut rows and App Info's open call check it, so Remove App and
    // Edit Home Screen still appear when it is null.
    val app = vm.app(item.appKey)

    val anchor = target.anchor
    val headerH = topInset()
    val footerH = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // Starts at zero and is updated by the menu's onSizeChanged. The change recomposes this block,
    // so menuPos is computed again with the real size.
    var menuSize by remember { mutableStateOf(IntSize.Zero) }
    // Set to true by Edit Size, which swaps that row for the size choices. Nothing in this code
    // sets it back to false.
    var subPage by remember { mutableStateOf(false) }

    // A full-screen catcher with no ripple that dismisses the menu. Taps on menu rows are handled
    // by the rows' own clickables.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                vm.dismissContextMenu()
            },
    ) {
        // The menu is 250dp wide, narrowed to leave 12dp on each side and never below 1dp. For
        // example, a 360dp screen gives 250dp and a 200dp screen gives 176dp.
        val menuW = minOf(250.dp, (maxWidth - 24.dp).coerceAtLeast(1.dp))
        // This height cap leaves room for the system bars and two 12dp margins. Content taller
        // than the cap scrolls inside the Column.
        val screenH = (maxHeight - headerH - footerH - 24.dp).coerceAtLeast(1.dp)
        // The same 12dp margins, inside the status and navigation insets, are converted to pixels
        // to form the clamping bounds.
        val screenRect = with(density) {
            Rect(
                left = 12.dp.toPx(),
                top = (headerH + 12.dp).toPx(),
                right = (maxWidth - 12.dp).toPx(),
                bottom = (maxHeight - footerH - 12.dp).toPx(),
            )
        }
        val menuPos = contextMenuPosition(
            anchor = anchor,
            menu = Size(menuSize.width.toFloat(), menuSize.height.toFloat()),
            bounds = screenRect,
            gap = with(density) { 10.dp.toPx() },
        )

        // The source tile, drawn at the anchor above the overlay.
        if (item.type == ItemType.App || item.type == ItemType.Folder) {
            // The tile is square at the anchor's width; the anchor height is not used.
            val tileSize = with(density) { anchor.width.toDp() }
            Box(
                Modifier.offset { IntOffset(anchor.left.roundToInt(), anchor.top.roundToInt()) }.size(tileSize),
                contentAlignment = Alignment.TopStart,
            ) {
                if (item.type == ItemType.App) {
                    AppTile(vm, app, tileSize, state.prefs.iconStyle, state.prefs.iconTintArgb)
                } else {
                    FolderTile(vm, item, tileSize, state.prefs.iconStyle, state.prefs.iconTintArgb)
                }
            }
        }

        GlassSurface(
            modifier = Modifier
                .offset { IntOffset(menuPos.x.roundToInt(), menuPos.y.roundToInt()) }
                .width(menuW)
                .heightIn(max = screenH)
                .onSizeChanged { menuSize = it }
                .testTag("context-menu"),
            shape = SquircleShape(Radii.menu),
            cornerRadius = Radii.menu,
            tone = GlassTone.Regular,
            elevation = 16.dp,
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                when (item.type) {
                    ItemType.App -> {
                        if (app != null) {
                            // Shortcuts are queried once for each app key and kept across
                            // recompositions.
                            val shortcuts = remember(app.key) { vm.shortcuts(app) }
                            for (sc in shortcuts) {
                                // The icon is rasterized to 64×64 px once per shortcut id. A null
                                // icon leaves the row with no image.
                                val bitmap = remember(sc.id) { vm.shortcutIcon(sc)?.toBitmap(64, 64)?.asImageBitmap() }
                                MenuRow(
                                    text = sc.shortLabel?.toString() ?: sc.longLabel?.toString() ?: "Shortcut",
                                    icon = null,
                                    image = bitmap,
                                    onClick = { vm.startShortcut(app, sc) },
                                )
                            }
                            if (shortcuts.isNotEmpty()) Divider()
                        }
                        MenuRow("Edit Home Screen", IosSymbols.edit, onClick = { vm.enterEditMode() })
                        MenuRow("Remove App", IosSymbols.removeCircleOutline, destructive = true, onClick = { vm.askRemove(item) })
                        Divider()
                        // App Info dismisses the menu itself after the open call, even when app is
                        // null.
                        MenuRow("App Info", IosSymbols.info, onClick = {
                            if (app != null) vm.openAppInfo(app)
                            vm.dismissContextMenu()
                        })
                    }
                    ItemType.Folder -> {
                        // Order: close the menu, open the folder, then switch to edit mode.
                        MenuRow("Rename", IosSymbols.driveFileRenameOutline, onClick = {
                            vm.dismissContextMenu()
                            vm.openFolder(item.id)
                            vm.enterEditMode()
                        })
                        MenuRow("Edit Home Screen", IosSymbols.edit, onClick = { vm.enterEditMode() })
                        MenuRow("Remove Folder", IosSymbols.removeCircleOutline, destructive = true, onClick = { vm.askRemove(item) })
                    }
                    ItemType.Widget, ItemType.CustomWidget -> {
                        MenuRow("Edit Home Screen", IosSymbols.edit, onClick = { vm.enterEditMode() })
                        if (!subPage) {
                            MenuRow("Edit Size", IosSymbols.aspectRatio, onClick = { subPage = true })
                        } else {
                            // Size variants that share this custom widget's title.
                            if (item.type == ItemType.CustomWidget) {
                                // Lists every kind whose title matches the item's, including the
                                // one the item already uses.
                                for (k in CustomWidgetKind.entries.filter { it.title == item.customWidget?.title }) {
                                    MenuRow("${k.title} ${k.spanX}×${k.spanY}", null, onClick = { vm.setCustomWidgetKind(item, k) })
                                }
                            } else for ((w, h) in listOf(2 to 2, 4 to 2, 4 to 4, 2 to 1, 4 to 1)) {
                                MenuRow("${w}×${h}", null, onClick = { vm.resizeWidget(item, w, h) })
                            }
                        }
                        MenuRow("Remove Widget", IosSymbols.delete, destructive = true, onClick = { vm.askRemove(item) })
                    }
                }
            }
        }
    }
}

/**
 * Places the menu below the anchor when it fits, above it when that fits instead,
 * otherwise on the side with more room; the result is clamped into the bounds.
 */
fun contextMenuPosition(anchor: Rect, menu: Size, bounds: Rect, gap: Float): Offset {
    // x starts at the anchor's left edge and is clamped so the menu's right edge stays inside the
    // bounds. The upper limit is floored at bounds.left so coerceIn still gets a valid range when
    // the menu is wider than the bounds. For example, bounds 12..348 with a 250px menu and
    // anchor.left 200 give a limit of 98, so x is 98.
    val x = anchor.left.coerceIn(bounds.left, (bounds.right - menu.width).coerceAtLeast(bounds.left))
    val below = anchor.bottom + gap
    val above = anchor.top - gap - menu.height
    // Worked case: bounds 40..700, anchor 600..660, gap 10, menu height 200. Below would be 670,
    // and 670 + 200 = 870 overflows 700. Above is 600 − 10 − 200 = 390, which is at least 40, so y
    // is 390.
    val y = when {
        below + menu.height <= bounds.bottom -> below
        above >= bounds.top -> above
        else -> if (bounds.bottom - anchor.bottom >= anchor.top - bounds.top) below else above
    }.coerceIn(bounds.top, (bounds.bottom - menu.height).coerceAtLeast(bounds.top))
    return Offset(x, y)
}

@Composable
private fun Divider() {
    // Draws a single full-width band 6dp tall in a translucent black.
    Box(Modifier.fillMaxWidth().height(0.5.dp + 5.5.dp).background(Color(0x1A000000)))
}

@Composable
private fun MenuRow(
    text: String,
    icon: ImageVector?,
    destructive: Boolean = false,
    image: ImageBitmap? = null,
    onClick: () -> Unit,
) {
    // Destructive rows use red for both the text and the icon.
    val color = if (destructive) IosColors.Red else Color.White
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text takes all the spare width, so the spacer and the icon sit at the row's end.
        Text(text, color = color, fontSize = 16.sp, fontWeight = FontWeight.Normal, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        // A bitmap image takes precedence over the vector icon. Rows with neither show only the
        // text and spacer.
        if (image != null) {
            Image(
                bitmap = image, null,
                modifier = Modifier.size(22.dp).clip(SquircleShape(6.dp)),
            )
        } else if (icon != null) {
            Icon(icon, null, tint = color, modifier = Modifier.size(20.dp))
        }
    }
}
