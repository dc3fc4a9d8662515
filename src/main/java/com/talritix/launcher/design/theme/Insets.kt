/*
 * Computes the top safe-area inset in Dp from the status-bar and display-cutout insets, with a
 * composition-local flag that switches to iOS-style extra spacing.
 */
package com.talritix.launcher.design.theme

import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * iOS 风格状态栏行为：为 true 时，顶部占位 = max(系统状态栏高度, 摄像孔高度 + [IosStatusBarMinHeight])。
 * 默认 false（仅系统状态栏避让）。
 */
val LocalIosStatusBar = compositionLocalOf { false }

/** iOS 风格额外下压的距离（在摄像孔之下再留这么多） */
val IosStatusBarMinHeight = 44.dp

/**
 * 顶部安全区（status bar + 摄像孔）。
 */
@Composable
fun topInset(): Dp {
    // Both paddings are read on every call; with a 24dp status bar and 30dp cutout, the flag gives
    // max(24, 30 + 44) = 74dp.
    val systemTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val cutoutTop = WindowInsets.displayCutout.asPaddingValues().calculateTopPadding()
    // 仿 iOS：在摄像孔下方额外至少留 IosStatusBarMinHeight。
    if (LocalIosStatusBar.current) return maxOf(systemTop, cutoutTop + IosStatusBarMinHeight)
    // Without the flag, the cutout height is ignored and only the status bar is avoided.
    return systemTop
}
