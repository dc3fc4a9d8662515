/*
 * Declares the queries over the items table: reads ordered by container, page and position,
 * inserts and updates, deletes by id, appKey prefix or container, and page or position maxima for
 * placing new entries.
 */
package com.talritix.launcher.core.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ItemDao {
    @Query("SELECT * FROM items ORDER BY container, page, position")
    suspend fun all(): List<ItemEntity>

    /**
     * Emits the list again whenever the items table changes, driven by the database's invalidation
     * tracker.
     */
    @Query("SELECT * FROM items ORDER BY container, page, position")
    fun observeAll(): Flow<List<ItemEntity>>

    @Query("SELECT COUNT(*) FROM items")
    suspend fun count(): Int

    @Query("SELECT * FROM items WHERE appKey = :appKey")
    suspend fun byAppKey(appKey: String): List<ItemEntity>

    @Query("SELECT * FROM items WHERE id = :id")
    suspend fun byId(id: Long): ItemEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: ItemEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<ItemEntity>)

    @Update
    suspend fun update(item: ItemEntity)

    @Update
    suspend fun updateAll(items: List<ItemEntity>)

    @Delete
    suspend fun delete(item: ItemEntity)

    @Query("DELETE FROM items WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Removes every row whose appKey starts with the prefix, so "com.a" removes both "com.a/Main"
     * and "com.ab/Main"; rows with a null appKey stay.
     */
    @Query("DELETE FROM items WHERE appKey LIKE :packagePrefix || '%'")
    suspend fun deleteByPackage(packagePrefix: String)

    @Query("DELETE FROM items")
    suspend fun clear()

    /**
     * Runs clear and insertAll in one transaction, so a failed insert leaves the old rows in
     * place.
     */
    @Transaction
    suspend fun replaceAll(items: List<ItemEntity>) {
        clear()
        insertAll(items)
    }

    /**
     * MAX over no rows is NULL, so this returns null, not 0, when no row has container -100.
     */
    @Query("SELECT MAX(page) FROM items WHERE container = -100")
    suspend fun maxHomePage(): Int?

    @Query("SELECT MAX(position) FROM items WHERE container = -100 AND page = :page")
    suspend fun maxPositionOnPage(page: Int): Int?

    @Query("SELECT MAX(position) FROM items WHERE container = :folderId")
    suspend fun maxPositionInFolder(folderId: Long): Int?

    @Query("DELETE FROM items WHERE container = :folderId")
    suspend fun deleteInFolder(folderId: Long)

    @Query("SELECT * FROM items WHERE container = :folderId")
    suspend fun inFolder(folderId: Long): List<ItemEntity>
}
