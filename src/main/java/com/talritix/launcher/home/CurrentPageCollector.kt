/*
 * Mirrors each emitted page index into the shared layout memory and the view model.
 */
package com.talritix.launcher.home

import kotlinx.coroutines.flow.FlowCollector

class CurrentPageCollector(private val layoutMemory: HomeLayoutMemory, private val vm: LauncherViewModel) : FlowCollector<Int> {
    
    override suspend fun emit(value: Int) {
        // This runs before the index is overwritten. A page index with no page gives a null
        // anchor.
        if (layoutMemory.index != value) layoutMemory.anchorId = layoutMemory.pages.getOrNull(value)?.visibleAnchorId
        layoutMemory.index = value
        vm.currentPage = value
    }
}
