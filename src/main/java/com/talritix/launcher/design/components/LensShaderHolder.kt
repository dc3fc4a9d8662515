package com.talritix.launcher.design.components

import android.graphics.RuntimeShader

/** One lens shader, used by one thread at a time. */
internal class LensShaderHolder {
    /**
     * t rises from 0 at edgePx inside the border to 1 at it, then is squared. Content is sampled
     * up to bendPx inward along the edge normal and lit from the upper left. The radius is capped
     * at half the shorter side, and alpha is always 1.
     */
    val shader = RuntimeShader(LENS_AGSL)
}
