package com.talritix.launcher.home

import com.talritix.launcher.core.database.ItemEntity

/** Orders home items by position for renumbering. */
class RenumberSortedByPosition : Comparator<ItemEntity> {
    /**
     * Ascending by position; equal positions keep whatever order a stable sort preserves.
     */
    override fun compare(a: ItemEntity, b: ItemEntity) = compareValues(a.position, b.position)
}
