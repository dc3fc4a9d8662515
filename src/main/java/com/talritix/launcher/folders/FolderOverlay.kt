/*
 * Shows an open folder as a full-screen overlay: a tappable backdrop, a title that switches
 * between plain text and an inline editor, and a glass sheet holding a horizontal pager of icon
 * cells. Each recomposition writes folder layout data into vm.metrics: the folder id, its children
 * minus the dragged item, the column count and the cell width in pixels. Layout callbacks add the
 * sheet bounds and the current page's grid bounds in window coordinates. A DisposableEffect keyed
 * on the folder id clears those bounds when a different folder is shown. A rename reaches
 * vm.renameFolder either on the keyboard's Done action or on a backdrop tap while the title is
 * being edited.
 */
package com.talritix.launcher.folders

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talritix.launcher.app.collectAsStateLifecycle
import com.talritix.launcher.core.model.HomeItem
import com.talritix.launcher.core.model.LayoutSpec
import com.talritix.launcher.design.components.GlassSurface
import com.talritix.launcher.design.components.GlassTone
import com.talritix.launcher.design.components.LocalGlassReduceMotion
import com.talritix.launcher.design.components.PageDots
import com.talritix.launcher.design.theme.IFoldTypography
import com.talritix.launcher.design.theme.Radii
import com.talritix.launcher.design.theme.SquircleShape
import com.talritix.launcher.home.AppTile
import com.talritix.launcher.home.DraggableIcon
import com.talritix.launcher.home.IconLabel
import com.talritix.launcher.home.LauncherViewModel
import com.talritix.launcher.home.RemoveBadge
import com.talritix.launcher.home.jiggle

/** Open folder overlay with an editable title and a paged icon grid. */
@Composable
fun FolderOverlay(vm: LauncherViewModel, folder: HomeItem, spec: LayoutSpec) {
    val state by vm.state.collectAsStateLifecycle()
    val reduceMotion = LocalGlassReduceMotion.current
    val density = LocalDensity.current
    val focusManager = LocalFocusManager.current
    val cols = spec.folderColumns
    val rows = spec.folderRows
    val perPage = cols * rows
    // Ceiling division: 10 children on a 3×3 grid give (10 + 8) / 9 = 2 pages. An empty folder
    // gives 0 pages.
    val pages = (folder.children.size + perPage - 1) / perPage
    // The pager gets at least one page, so an empty folder still shows one blank page while
    // `pages` stays 0 for the dots check below.
    val pagerState = rememberPagerState(pageCount = { pages.coerceAtLeast(1) })
    // Keyed on the folder id, so opening another folder resets the draft name. A null title shows
    // as "Folder".
    var localName by remember(folder.id) { mutableStateOf(folder.title ?: "Folder") }
    var isEditingName by remember { mutableStateOf(false) }

    // Cell geometry in compact layout: icon 60dp, cell 86dp wide, row 102dp tall. The extra 28dp
    // on the sheet matches the pager's 14dp padding on each side, so three columns give a
    // 286dp-wide sheet.
    val iconSize = if (spec.isExpanded) 68.dp else 60.dp
    val cellW = iconSize + 26.dp
    val rowH = cellW + 16.dp
    val sheetW = cellW * cols + 28.dp
    val sheetH = rowH * rows + 28.dp

    // These writes run on every recomposition, so the metrics always describe the folder as last
    // composed.
    vm.metrics.folderId = folder.id
    // report the folder's items without the one currently being dragged
    vm.metrics.folderItems = folder.children.filter { it.id != vm.drag?.item?.id }
    vm.metrics.folderColumns = cols
    // Converted to pixels so it can be compared with the window bounds recorded below, which are
    // in pixels.
    vm.metrics.folderCellW = with(density) { cellW.toPx() }

    Box(
        Modifier
            .fillMaxSize()
            .alpha(if (vm.folderHiddenForDrag) 0f else 1f)
            // tap the backdrop: commit the name if editing, otherwise close
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                // While editing, the first backdrop tap only commits the name. A second tap is
                // needed to close the folder.
                if (isEditingName) {
                    isEditingName = false
                    focusManager.clearFocus()
                    vm.renameFolder(folder.id, localName)
                } else {
                    vm.closeOverlays()
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // With reduced motion, both transitions are None and the folder appears and disappears
        // instantly.
        val enterTransition = if (reduceMotion) EnterTransition.None else
            fadeIn() + scaleIn(initialScale = 0.6f, animationSpec = spring(dampingRatio = 0.75f, stiffness = 500f))
        val exitTransition = if (reduceMotion) ExitTransition.None else
            fadeOut() + scaleOut(targetScale = 0.6f)

        AnimatedVisibility(visible = true, enter = enterTransition, exit = exitTransition) {
            // Shifts the title and sheet 24dp above the screen centre.
            Column(modifier = Modifier.offset(y = (-24).dp), horizontalAlignment = Alignment.CenterHorizontally) {
                
                // Folder Name Header
                Box(Modifier.width(sheetW).height(44.dp), contentAlignment = Alignment.Center) {
                    // In edit mode the text field is shown even when the user has not tapped the
                    // title.
                    if (!isEditingName && !vm.editMode) {
                        Text(
                            text = localName,
                            color = Color.White,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { isEditingName = true }
                        )
                    } else {
                        // The pill is 48dp narrower than the sheet, leaving 24dp on each side.
                        GlassSurface(tone = GlassTone.Regular, modifier = Modifier.width(sheetW - 48.dp).height(40.dp), shape = CircleShape, cornerRadius = 20.dp, elevation = 4.dp) {
                            BasicTextField(
                                value = localName,
                                onValueChange = { localName = it.take(30) }, // Limit length
                                textStyle = IFoldTypography.bodyLarge.copy(color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                keyboardActions = KeyboardActions(onDone = {
                                    isEditingName = false
                                    focusManager.clearFocus()
                                    vm.renameFolder(folder.id, localName)
                                }),
                                singleLine = true,
                                cursorBrush = SolidColor(Color.White),
                                modifier = Modifier.align(Alignment.Center).fillMaxWidth().padding(horizontal = 14.dp)
                            )
                        }
                    }
                }

                Spacer(Modifier.height(10.dp))

                // The sheet's window bounds are recorded on every layout pass, after the
                // DisposableEffect below has cleared them.
                GlassSurface(
                    shape = SquircleShape(Radii.folder),
                    tone = GlassTone.Regular,
                    cornerRadius = Radii.folder,
                    elevation = 18.dp,
                    modifier = Modifier
                        .width(sheetW)
                        .height(sheetH)
                        .onGloballyPositioned { vm.metrics.folderSheet = it.boundsInWindow() },
                ) {
                    // Paging is off while any drag is in progress, so the page under a dragged
                    // icon cannot change beneath it.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxSize().padding(14.dp),
                        userScrollEnabled = vm.drag == null, // pager locked during a drag
                    ) { page ->
                        Box(
                            Modifier
                                .fillMaxSize()
                                // record the bounds of the page currently in view only
                                .onGloballyPositioned {
                                    // The pager may lay out neighbouring pages too. Only the page
                                    // currently in view records its bounds, so folderGrid always
                                    // belongs to the visible page.
                                    if (page == pagerState.currentPage) {
                                        vm.metrics.folderGrid = it.boundsInWindow()
                                    }
                                },
                        ) {
                            // This slices out one page of children. With 9 per page, page 1 takes
                            // children 9 through 17, and the last page may hold fewer.
                            val items = folder.children.drop(page * perPage).take(perPage)
                            items.forEachIndexed { i, item ->
                                key(item.id) {
                                    // Row-major placement: with 3 columns, index 4 is column 1,
                                    // row 1, offset by (86dp, 102dp) in compact layout.
                                    val col = i % cols
                                    val row = i / cols
                                    // The dragged item drops to alpha 0 but keeps its slot, so the
                                    // other icons do not shift during the drag.
                                    Column(
                                        Modifier
                                                .offset(x = cellW * col, y = rowH * row)
                                                .width(cellW)
                                                .alpha(if (vm.drag?.item?.id == item.id) 0f else 1f)
                                            .jiggle(vm.editMode && !reduceMotion),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        Box {
                                            // DraggableIcon wraps the tile so that a drag can
                                            // start from inside the folder.
                                            DraggableIcon(
                                                vm = vm, item = item, iconSize = iconSize,
                                            ) {
                                                AppTile(
                                                    vm = vm, app = vm.app(item.appKey), size = iconSize,
                                                    style = state.prefs.iconStyle,
                                                    tint = state.prefs.iconTintArgb,
                                                )
                                            }
                                            // The remove badge appears only in edit mode and sits
                                            // 6dp outside the icon's top-left corner. Tapping it
                                            // asks the view model to remove this item.
                                            if (vm.editMode) {
                                                RemoveBadge(
                                                    Modifier
                                                        .align(Alignment.TopStart)
                                                        .offset(x = (-6).dp, y = (-6).dp),
                                                ) { vm.askRemove(item) }
                                            }
                                        }
                                        Spacer(Modifier.height(5.dp))
                                        // If vm.app returns null for the app key, the label is
                                        // left empty.
                                        IconLabel(vm.app(item.appKey)?.label ?: "", iconSize, expanded = spec.isExpanded, onGlass = true)
                                    }
                                }
                            }
                        }
                    }
                }
                // The dots are hidden for a single page and for an empty folder, where `pages` is
                // 0.
                if (pages > 1) {
                    Spacer(Modifier.height(12.dp))
                    PageDots(pageCount = pages, current = pagerState.currentPage, onDark = false)
                }
            }
        }
    }
    // reset the recorded sheet and grid bounds whenever a folder is shown
    DisposableEffect(folder.id) {
        // Keyed on folder.id, this clears the bounds again only when a different folder is shown,
        // not on recomposition. It runs as the folder's composition is applied, before its first
        // layout, so the bounds that layout records are kept.
        vm.metrics.folderSheet = null
        vm.metrics.folderGrid = null
        // Nothing is undone on dispose, so the last recorded bounds stay in vm.metrics until the
        // next folder is shown.
        onDispose { }
    }
}
