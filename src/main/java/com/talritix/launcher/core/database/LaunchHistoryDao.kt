/*
 * Declares the queries over launch_history: recording a launch via upsert, a live list of the
 * latest launches, lookup by appKey, and deletion by LIKE pattern or of every row.
 */
package com.talritix.launcher.core.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface LaunchHistoryDao {
    @Upsert suspend fun upsert(e: LaunchHistoryEntity)

    @Query("SELECT * FROM launch_history ORDER BY lastLaunch DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<LaunchHistoryEntity>>

    @Query("SELECT * FROM launch_history WHERE appKey = :key")
    suspend fun byKey(key: String): LaunchHistoryEntity?

    @Query("DELETE FROM launch_history WHERE appKey LIKE :packagePrefix")
    suspend fun deleteByPackage(packagePrefix: String)

    @Query("DELETE FROM launch_history")
    suspend fun clear()
}
