package com.talritix.launcher.design.components

/** Tint variants for glass surfaces. */
enum class GlassTone { Regular, Clear, Dark, Dock }
