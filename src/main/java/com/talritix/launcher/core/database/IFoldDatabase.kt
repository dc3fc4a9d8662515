/*
 * A Room database at schema version 3 over three tables, with items, launch history and category
 * overrides, each reached through an abstract DAO getter.
 */
package com.talritix.launcher.core.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        ItemEntity::class,
        LaunchHistoryEntity::class,
        CategoryOverrideEntity::class,
    ],
    version = 3,
    exportSchema = true,
)
abstract class IFoldDatabase : RoomDatabase() {
    abstract fun items(): ItemDao
    abstract fun launchHistory(): LaunchHistoryDao
    abstract fun categoryOverrides(): CategoryOverrideDao
}
