package com.talritix.launcher.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Launch statistics used for ranking and suggestions (recency + frequency).
 *
 * @param id         Surrogate primary key (auto-generated).
 * @param appKey     Stable key of the launched item.
 * @param lastLaunch Most recent launch.
 * @param count      Total launches.
 */
@Entity(
    tableName = "launch_history",
    indices = [Index("appKey", unique = true)],
)
/**
 * The unique appKey index keeps one row per key. An id of 0 lets the insert assign a new key.
 */
data class LaunchHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val appKey: String,
    val lastLaunch: Long,
    val count: Int,
)
