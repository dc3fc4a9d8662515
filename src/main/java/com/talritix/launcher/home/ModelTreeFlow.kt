/*
 * Presents an entity-list flow as a home-item flow. Each collection re-collects the source through
 * a ModelTreeCollector wrapping the caller's collector.
 */
package com.talritix.launcher.home

import com.talritix.launcher.core.database.ItemEntity
import com.talritix.launcher.core.model.HomeItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ModelTreeFlow(private val source: Flow<List<ItemEntity>>) : Flow<List<HomeItem>> {
    override suspend fun collect(collector: FlowCollector<List<HomeItem>>) {
        source.collect(ModelTreeCollector(collector))
    }
}
