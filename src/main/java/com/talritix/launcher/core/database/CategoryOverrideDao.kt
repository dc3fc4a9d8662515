/*
 * Declares the Room operations for per-package category overrides: insert or update one row, watch
 * all rows as a Flow, read them once, or delete by package name.
 */
package com.talritix.launcher.core.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface CategoryOverrideDao {
    @Upsert
    suspend fun upsert(e: CategoryOverrideEntity)

    @Query("SELECT * FROM category_overrides")
    fun observeAll(): Flow<List<CategoryOverrideEntity>>

    @Query("SELECT * FROM category_overrides")
    suspend fun all(): List<CategoryOverrideEntity>

    @Query("DELETE FROM category_overrides WHERE packageName = :pkg")
    suspend fun delete(pkg: String)
}
