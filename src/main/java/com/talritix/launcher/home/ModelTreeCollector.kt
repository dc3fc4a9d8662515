package com.talritix.launcher.home

import com.talritix.launcher.core.database.ItemEntity
import com.talritix.launcher.core.database.toModelTree
import com.talritix.launcher.core.model.HomeItem
import kotlinx.coroutines.flow.FlowCollector

class ModelTreeCollector<T>(private val collector: FlowCollector<List<HomeItem>>) : FlowCollector<T> {
    
    override suspend fun emit(value: T) {
        // Every value must be a non-null List, or this cast throws.
        @Suppress("UNCHECKED_CAST")
        collector.emit((value as List<ItemEntity>).toModelTree())
    }
}
