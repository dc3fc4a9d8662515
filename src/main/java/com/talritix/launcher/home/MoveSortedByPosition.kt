package com.talritix.launcher.home

import com.talritix.launcher.core.database.ItemEntity

/** Orders home items by position for moving. */
class MoveSortedByPosition : Comparator<ItemEntity> {
    /**
     * Ascending by position; ties compare equal, so sort stability decides their order.
     */
    override fun compare(a: ItemEntity, b: ItemEntity) = compareValues(a.position, b.position)
}
