/*
 * Provides internal Color constants for accent hues, label text, grouped backgrounds, separators
 * and wallpaper tones, with separate light and dark variants where they differ.
 */
package com.talritix.launcher.design.theme

import androidx.compose.ui.graphics.Color

// —— 系统色（亮/暗两套基底） ——
internal object IosColors {
    // 系统强调色
    val Blue = Color(0xFF0A84FF)
    /**
     * Light-mode counterpart of Blue.
     */
    val BlueLight = Color(0xFF007AFF)
    val Green = Color(0xFF30D158)
    val Orange = Color(0xFFFF9F0A)
    val Red = Color(0xFFFF453A)
    val Purple = Color(0xFFBF5AF2)
    val Pink = Color(0xFFFF375F)
    val Yellow = Color(0xFFFFD60A)
    val Teal = Color(0xFF40C8E0)
    val Indigo = Color(0xFF5E5CE6)
    val Gray = Color(0xFF8E8E93)

    // 文字（暗模式）
    val LabelPrimary = Color.White
    /**
     * Alpha byte 0x99 keeps about 60% of white's opacity; 0x4D below keeps about 30%.
     */
    val LabelSecondary = Color(0x99FFFFFF)
    val LabelTertiary = Color(0x4DFFFFFF)

    // 暗色
    val GroupedBackgroundDark = Color(0xFF000000)
    val GroupedCellDark = Color(0xFF1C1C1E)

    // 亮色
    val GroupedBackgroundLight = Color(0xFFF2F2F7)
    val GroupedCellLight = Color(0xFFFFFFFF)
    /**
     * Separators are translucent, so the cell colour beneath shows through.
     */
    val SeparatorDark = Color(0x5C545458)
    val SeparatorLight = Color(0x4D3C3C43)
    val LabelDark = Color(0xFF000000)

    // 壁纸色
    val WallSky = Color(0xFF62B6FF)
    val WallOrchid = Color(0xFFC77DFF)
    val WallApricot = Color(0xFFFFB86B)
    val WallUltramarine = Color(0xFF1B2A6B)
    val WallDeep = Color(0xFF0D1B3E)
}
