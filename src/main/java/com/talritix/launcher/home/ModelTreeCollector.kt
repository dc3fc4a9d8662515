/*
 * Lets a collector of home-item trees accept entity lists, converting each emitted list with
 * toModelTree before forwarding it.
 */
package com.talritix.launcher.home

import com.talritix.launcher.core.database.ItemEntity
import com.talritix.launcher.core.database.toModelTree
import com.talritix.launcher.core.model.HomeItem
import kotlinx.coroutines.flow.FlowCollector

class ModelTreeCollector(private val collector: FlowCollector<List<HomeItem>>) : FlowCollector<List<ItemEntity>> {
    
    override suspend fun emit(value: List<ItemEntity>) {
        collector.emit(value.toModelTree())
    }
}
