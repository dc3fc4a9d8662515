package com.talritix.launcher.home

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.talritix.launcher.app.collectAsStateLifecycle
import com.talritix.launcher.core.model.ItemType
import com.talritix.launcher.core.model.LayoutSpec
import com.talritix.launcher.design.components.GlassSurface
import com.talritix.launcher.design.components.LocalGlassReduceMotion
import com.talritix.launcher.design.theme.Radii
import com.talritix.launcher.design.theme.SquircleShape
import com.talritix.launcher.design.theme.iconShape
import com.talritix.launcher.widgets.custom.CustomWidget
import kotlin.math.roundToInt

/** Gentle per-item wiggle while [active], unless reduced motion is requested. */
@Composable
fun Modifier.jiggle(active: Boolean): Modifier {
    // When inactive, no transition is created, so idle items cost no frames. The remembered seed
    // is dropped too, so each new jiggle gets a fresh seed.
    if (!active || LocalGlassReduceMotion.current) return this
    // Slightly out-of-sync loops so the grid doesn't move in lockstep.
    val seed = remember { (Math.random() * 1000).toInt() }
    val t = rememberInfiniteTransition(label = "jiggle")
    // Periods vary with the seed. For example, seed 437 gives 220 + 437 % 60 = 237 ms here and 260
    // + 437 % 80 = 297 ms for dx, so rotation and drift stay out of phase.
    val angle by t.animateFloat(
        initialValue = -1.6f, targetValue = 1.6f,
        animationSpec = infiniteRepeatable(tween(220 + seed % 60, easing = LinearEasing), RepeatMode.Reverse),
        label = "angle",
    )
    val dx by t.animateFloat(
        initialValue = -0.6f, targetValue = 0.6f,
        animationSpec = infiniteRepeatable(tween(260 + seed % 80, easing = LinearEasing), RepeatMode.Reverse),
        label = "dx",
    )
    // The values are read inside the layer block and only change drawing, so neighbouring cells
    // never relayout while items wiggle.
    return graphicsLayer { rotationZ = angle; translationX = dx }
}

@Composable
private fun DragGhost(vm: LauncherViewModel, d: DragSession, spec: LayoutSpec) {
    val st by vm.state.collectAsStateLifecycle()
    val density = LocalDensity.current
    // A widget ghost spans its cells minus 12dp. For example, a 150px cell at density 1.5 with
    // spanX 2 gives 200dp - 12dp = 188dp.
    val itemW = if (d.item.type == ItemType.Widget || d.item.type == ItemType.CustomWidget)
        with(density) { (vm.metricsCellW() * d.item.spanX).toDp() - 12.dp } else with(density) { d.iconSizePx.toDp() }
    val itemH = if (d.item.type == ItemType.Widget || d.item.type == ItemType.CustomWidget)
        with(density) { (vm.metricsCellH() * d.item.spanY).toDp() - 12.dp } else with(density) { d.iconSizePx.toDp() }
    Box(Modifier
        .offset { IntOffset((d.pointer.x - with(density) { itemW.toPx() } / 2f).roundToInt(), (d.pointer.y - with(density) { itemH.toPx() } / 2f).roundToInt()) }
        .size(itemW, itemH)
        .scale(1.12f)
        .zIndex(10f)
        .shadow(18.dp, if (d.item.type == ItemType.Widget || d.item.type == ItemType.CustomWidget) SquircleShape(Radii.controlTile) else iconShape, clip = false),
        contentAlignment = Alignment.TopStart
    ) {
        when (d.item.type) {
            ItemType.App -> AppTile(vm, vm.app(d.item.appKey), with(density) { d.iconSizePx.toDp() }, st.prefs.iconStyle, st.prefs.iconTintArgb)
            ItemType.Folder -> FolderTile(vm, d.item, with(density) { d.iconSizePx.toDp() }, st.prefs.iconStyle, st.prefs.iconTintArgb)
            ItemType.Widget -> GlassSurface(Modifier.fillMaxSize(), SquircleShape(Radii.controlTile), Radii.controlTile)
            ItemType.CustomWidget -> d.item.customWidget?.let { CustomWidget(it, vm.controls, Modifier.fillMaxSize()) }
        }
    }
}
