/*
 * Implements LaunchHistoryDao over the launch_history table by preparing SQLite statements on
 * connections from the RoomDatabase. Writes (upsert, deleteByPackage, clear) go through
 * performSuspending as non-read-only transactions, and byKey runs as a read-only call.
 * observeRecent returns a Flow that reruns its query whenever launch_history changes. Each query
 * binds its arguments, steps the statement, maps rows to LaunchHistoryEntity by column name, and
 * closes the statement in a finally block so that a failing query still releases it.
 */
package com.talritix.launcher.core.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
class LaunchHistoryDao_Impl(
  __db: RoomDatabase,
) : LaunchHistoryDao {
  private val __db: RoomDatabase

  /**
   * Tries the INSERT first and falls back to the UPDATE when the insert hits a uniqueness
   * conflict, such as a second row for the same appKey.
   */
  private val __upsertAdapterOfLaunchHistoryEntity: EntityUpsertAdapter<LaunchHistoryEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfLaunchHistoryEntity = EntityUpsertAdapter<LaunchHistoryEntity>(object :
        EntityInsertAdapter<LaunchHistoryEntity>() {
      // nullif turns an id of 0 into NULL, so a fresh entity with the default id gets a new key
      // from SQLite instead of being stored with id 0.
      protected override fun createQuery(): String =
          "INSERT INTO `launch_history` (`id`,`appKey`,`lastLaunch`,`count`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LaunchHistoryEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.appKey)
        statement.bindLong(3, entity.lastLaunch)
        statement.bindLong(4, entity.count.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<LaunchHistoryEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `launch_history` SET `id` = ?,`appKey` = ?,`lastLaunch` = ?,`count` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: LaunchHistoryEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.appKey)
        statement.bindLong(3, entity.lastLaunch)
        statement.bindLong(4, entity.count.toLong())
        // The fifth placeholder feeds the WHERE clause, so the update only touches the row whose
        // id equals the entity's id.
        statement.bindLong(5, entity.id)
      }
    })
  }

  public override suspend fun upsert(e: LaunchHistoryEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfLaunchHistoryEntity.upsert(_connection, e)
  }

  public override fun observeRecent(limit: Int): Flow<List<LaunchHistoryEntity>> {
    // With limit 3 the three rows with the largest lastLaunch come back, newest first; a negative
    // limit means no limit in SQLite.
    val _sql: String = "SELECT * FROM launch_history ORDER BY lastLaunch DESC LIMIT ?"
    // Room reruns this block and emits a fresh list each time a write invalidates launch_history.
    return createFlow(__db, false, arrayOf("launch_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are looked up by name, so a missing column throws instead of being read from the
        // wrong index.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAppKey: Int = getColumnIndexOrThrow(_stmt, "appKey")
        val _columnIndexOfLastLaunch: Int = getColumnIndexOrThrow(_stmt, "lastLaunch")
        val _columnIndexOfCount: Int = getColumnIndexOrThrow(_stmt, "count")
        val _result: MutableList<LaunchHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LaunchHistoryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAppKey: String
          _tmpAppKey = _stmt.getText(_columnIndexOfAppKey)
          val _tmpLastLaunch: Long
          _tmpLastLaunch = _stmt.getLong(_columnIndexOfLastLaunch)
          val _tmpCount: Int
          // count is read as a Long and narrowed to Int, so values beyond Int range wrap.
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          _item = LaunchHistoryEntity(_tmpId,_tmpAppKey,_tmpLastLaunch,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun byKey(key: String): LaunchHistoryEntity? {
    val _sql: String = "SELECT * FROM launch_history WHERE appKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAppKey: Int = getColumnIndexOrThrow(_stmt, "appKey")
        val _columnIndexOfLastLaunch: Int = getColumnIndexOrThrow(_stmt, "lastLaunch")
        val _columnIndexOfCount: Int = getColumnIndexOrThrow(_stmt, "count")
        val _result: LaunchHistoryEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAppKey: String
          _tmpAppKey = _stmt.getText(_columnIndexOfAppKey)
          val _tmpLastLaunch: Long
          _tmpLastLaunch = _stmt.getLong(_columnIndexOfLastLaunch)
          val _tmpCount: Int
          _tmpCount = _stmt.getLong(_columnIndexOfCount).toInt()
          _result = LaunchHistoryEntity(_tmpId,_tmpAppKey,_tmpLastLaunch,_tmpCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByPackage(packagePrefix: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM launch_history WHERE appKey LIKE ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The pattern is bound as given with no escaping, so the caller supplies any % wildcard, and
      // any _ in it matches a single character.
      _stmt.bindText(_argIndex, packagePrefix)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM launch_history"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * An empty list means no type converters are needed, since every column maps to a Long or a
     * String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
