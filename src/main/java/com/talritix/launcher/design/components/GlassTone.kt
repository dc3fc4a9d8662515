package com.talritix.launcher.design.components

/** Tint variants for glass surfaces. */
internal enum class GlassTone { Regular, Clear, Dark, Dock }
