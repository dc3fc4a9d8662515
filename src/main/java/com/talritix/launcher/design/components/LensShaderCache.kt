package com.talritix.launcher.design.components

/** Hands out one [LensShaderHolder] per thread, created on first use. */
internal object LensShaderCache {
    private val local = ThreadLocal<LensShaderHolder>()

    /**
     * Each thread gets its own holder, so uniform writes never cross threads.
     */
    fun get(): LensShaderHolder = local.get() ?: LensShaderHolder().also(local::set)
}
