package com.talritix.launcher.design.theme

/**
 * 外观模式：跟随系统 / 始终亮色 / 始终暗色。
 */
enum class AppearanceMode { System, Light, Dark }
