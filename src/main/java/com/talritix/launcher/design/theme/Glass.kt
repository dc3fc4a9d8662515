/*
 * Gathers shared liquid-glass parameters in one object; Dp fields scale with screen density, while
 * Px constants are raw pixels.
 */
package com.talritix.launcher.design.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 液态玻璃的统一参数。
 */
object Glass {
    val blurRadius: Dp = 22.dp

    /** 细高光描边线宽 */
    val rimWidth: Dp = 1.dp
    val shadowElevation: Dp = 10.dp

    /** 边缘折射（像素） */
    const val refractPx = 14f
    const val edgeBandPx = 34f

    /** 饱和度 */
    const val saturation = 1.35f
}
