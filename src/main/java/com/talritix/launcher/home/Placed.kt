package com.talritix.launcher.home

import com.talritix.launcher.core.model.HomeItem

/** An item's resolved grid placement on its page — see [RenderedPage]. */
data class Placed(val item: HomeItem, val col: Int, val row: Int, val spanX: Int, val spanY: Int)
