package com.talritix.launcher.home

import com.talritix.launcher.core.model.LayoutSpec

/**
 * Remembers a layout spec, the pages packed for it and the current page index, together with the
 * item that anchors that page.
 */
class HomeLayoutMemory(
    var spec: LayoutSpec,
    var pages: List<RenderedPage>,
    var index: Int,
) {
    /** Item identifying the remembered page; starts as the visible anchor of the page at [index]. */
    var anchorId: Long? = pages.getOrNull(index)?.visibleAnchorId
}
