/*
 * Implements ItemDao over Room for the items table. Every write runs through performSuspending on
 * a writable connection inside a transaction, and every read on a read-only connection without
 * one. observeAll returns a Flow that re-runs its query whenever the items table changes. Insert,
 * update and delete by entity go through three adapters built once in init. Queries and bulk
 * deletes share three helpers that prepare a statement, bind through a lambda, step it and close
 * it. Entity binding and row reading each go through one function, so a column change touches
 * both.
 */
package com.talritix.launcher.core.database

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
class ItemDao_Impl(
  __db: RoomDatabase,
) : ItemDao {
  private val __db: RoomDatabase

  /**
   * INSERT OR REPLACE, so an entity whose id already exists replaces that row instead of failing.
   */
  private val __insertAdapterOfItemEntity: EntityInsertAdapter<ItemEntity>

  /**
   * Matches on id alone; the other fields of the passed entity play no part.
   */
  private val __deleteAdapterOfItemEntity: EntityDeleteOrUpdateAdapter<ItemEntity>

  /**
   * An entity whose id matches no row updates nothing and raises no error.
   */
  private val __updateAdapterOfItemEntity: EntityDeleteOrUpdateAdapter<ItemEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfItemEntity = object : EntityInsertAdapter<ItemEntity>() {
      // nullif turns an id of 0 into NULL, so SQLite assigns a fresh rowid.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `items` (`id`,`container`,`page`,`position`,`type`,`appKey`,`folderId`,`title`,`appWidgetId`,`widgetProvider`,`customWidget`,`spanX`,`spanY`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ItemEntity) {
        __bindItemEntity(statement, entity)
      }
    }
    this.__deleteAdapterOfItemEntity = object : EntityDeleteOrUpdateAdapter<ItemEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `items` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ItemEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfItemEntity = object : EntityDeleteOrUpdateAdapter<ItemEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `items` SET `id` = ?,`container` = ?,`page` = ?,`position` = ?,`type` = ?,`appKey` = ?,`folderId` = ?,`title` = ?,`appWidgetId` = ?,`widgetProvider` = ?,`customWidget` = ?,`spanX` = ?,`spanY` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ItemEntity) {
        __bindItemEntity(statement, entity)
        // Parameter 14 is the WHERE id. Because it binds the same id as parameter 1, an update
        // never moves a row to another key.
        statement.bindLong(14, entity.id)
      }
    }
  }

  /**
   * Returns the rowid of the inserted row: a fresh one for id 0, otherwise the given id.
   */
  public override suspend fun insert(item: ItemEntity): Long = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfItemEntity.insertAndReturnId(_connection, item)
  }

  /**
   * All items are written inside one transaction, so an exception on any of them rolls back the
   * whole list.
   */
  public override suspend fun insertAll(items: List<ItemEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfItemEntity.insert(_connection, items)
  }

  public override suspend fun update(item: ItemEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __updateAdapterOfItemEntity.handle(_connection, item)
  }

  public override suspend fun updateAll(items: List<ItemEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfItemEntity.handleMultiple(_connection, items)
  }

  public override suspend fun delete(item: ItemEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __deleteAdapterOfItemEntity.handle(_connection, item)
  }

  /**
   * clear and insertAll join the one transaction opened here, so a failing insert rolls back the
   * clear.
   */
  public override suspend fun replaceAll(items: List<ItemEntity>): Unit =
      performInTransactionSuspending(__db) {
    super@ItemDao_Impl.replaceAll(items)
  }

  /**
   * Sorted by container, then page, then position, so callers get each container's items in layout
   * order.
   */
  public override suspend fun all(): List<ItemEntity> = performSuspending(__db, true, false)
      { _connection ->
    __queryItems(_connection, "SELECT * FROM items ORDER BY container, page, position") { }
  }

  /**
   * The false argument means no transaction. arrayOf("items") names the table whose changes
   * trigger a fresh emission of the full sorted list.
   */
  public override fun observeAll(): Flow<List<ItemEntity>> = createFlow(__db, false,
      arrayOf("items")) { _connection ->
    __queryItems(_connection, "SELECT * FROM items ORDER BY container, page, position") { }
  }

  /**
   * COUNT(*) returns one row even for an empty table, giving 0.
   */
  public override suspend fun count(): Int = performSuspending(__db, true, false) { _connection ->
    __queryInt(_connection, "SELECT COUNT(*) FROM items") { } ?: 0
  }

  /**
   * Exact match on appKey. Without ORDER BY, the rows come in whatever order SQLite returns them.
   */
  public override suspend fun byAppKey(appKey: String): List<ItemEntity> =
      performSuspending(__db, true, false) { _connection ->
    __queryItems(_connection, "SELECT * FROM items WHERE appKey = ?") { it.bindText(1, appKey) }
  }

  public override suspend fun byId(id: Long): ItemEntity? = performSuspending(__db, true, false)
      { _connection ->
    __queryItems(_connection, "SELECT * FROM items WHERE id = ?") { it.bindLong(1, id) }
        .firstOrNull()
  }

  public override suspend fun deleteById(id: Long): Unit = performSuspending(__db, false, true)
      { _connection ->
    __execute(_connection, "DELETE FROM items WHERE id = ?") { it.bindLong(1, id) }
  }

  /**
   * Prefix match built in SQL: "com.foo" becomes the pattern "com.foo%", which also matches
   * "com.foobar". A % or _ inside the prefix acts as a wildcard, and SQLite's LIKE ignores ASCII
   * case by default.
   */
  public override suspend fun deleteByPackage(packagePrefix: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    __execute(_connection, "DELETE FROM items WHERE appKey LIKE ? || '%'") {
      it.bindText(1, packagePrefix)
    }
  }

  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    __execute(_connection, "DELETE FROM items") { }
  }

  /**
   * Highest page among rows whose container is -100; for pages 0, 1 and 3 it returns 3.
   */
  public override suspend fun maxHomePage(): Int? = performSuspending(__db, true, false)
      { _connection ->
    __queryInt(_connection, "SELECT MAX(page) FROM items WHERE container = -100") { }
  }

  /**
   * Same container filter narrowed to one page: positions 0, 2 and 5 on page 1 give 5, and an
   * empty page gives null.
   */
  public override suspend fun maxPositionOnPage(page: Int): Int? = performSuspending(__db, true,
      false) { _connection ->
    __queryInt(_connection,
        "SELECT MAX(position) FROM items WHERE container = -100 AND page = ?") {
      it.bindLong(1, page.toLong())
    }
  }

  /**
   * The folder id is compared against container, so a folder's children are the rows whose
   * container holds that id.
   */
  public override suspend fun maxPositionInFolder(folderId: Long): Int? = performSuspending(__db,
      true, false) { _connection ->
    __queryInt(_connection, "SELECT MAX(position) FROM items WHERE container = ?") {
      it.bindLong(1, folderId)
    }
  }

  /**
   * Removes only rows whose container equals folderId, the same rows inFolder returns.
   */
  public override suspend fun deleteInFolder(folderId: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    __execute(_connection, "DELETE FROM items WHERE container = ?") { it.bindLong(1, folderId) }
  }

  /**
   * No ORDER BY here, so unlike all() the rows are not sorted by position.
   */
  public override suspend fun inFolder(folderId: Long): List<ItemEntity> = performSuspending(__db,
      true, false) { _connection ->
    __queryItems(_connection, "SELECT * FROM items WHERE container = ?") {
      it.bindLong(1, folderId)
    }
  }

  /** Binds the 13 columns in table order, as the insert and update statements list them. */
  private fun __bindItemEntity(statement: SQLiteStatement, entity: ItemEntity) {
    // id is bound as it is, including 0. The insert SQL turns 0 into NULL, while the update binds
    // it literally.
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.container.toLong())
    statement.bindLong(3, entity.page.toLong())
    statement.bindLong(4, entity.position.toLong())
    statement.bindLong(5, entity.type.toLong())
    // Absent nullable fields bind NULL, and __queryItems reads a NULL column back as null.
    entity.appKey?.let { statement.bindText(6, it) } ?: statement.bindNull(6)
    entity.folderId?.let { statement.bindLong(7, it) } ?: statement.bindNull(7)
    entity.title?.let { statement.bindText(8, it) } ?: statement.bindNull(8)
    entity.appWidgetId?.let { statement.bindLong(9, it.toLong()) } ?: statement.bindNull(9)
    entity.widgetProvider?.let { statement.bindText(10, it) } ?: statement.bindNull(10)
    entity.customWidget?.let { statement.bindText(11, it) } ?: statement.bindNull(11)
    statement.bindLong(12, entity.spanX.toLong())
    statement.bindLong(13, entity.spanY.toLong())
  }

  /**
   * Runs a SELECT and maps each row to an ItemEntity. Column positions are looked up by name once,
   * before stepping, so the SQL may return columns in any order. It must return all 13, or
   * getColumnIndexOrThrow throws.
   */
  private fun __queryItems(_connection: SQLiteConnection, _sql: String,
      _bind: (SQLiteStatement) -> Unit): List<ItemEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _bind(_stmt)
      val _c = listOf("id", "container", "page", "position", "type", "appKey", "folderId", "title",
          "appWidgetId", "widgetProvider", "customWidget", "spanX", "spanY")
          .map { getColumnIndexOrThrow(_stmt, it) }
      val _result: MutableList<ItemEntity> = mutableListOf()
      while (_stmt.step()) {
        _result.add(ItemEntity(
            _stmt.getLong(_c[0]),
            _stmt.getLong(_c[1]).toInt(),
            _stmt.getLong(_c[2]).toInt(),
            _stmt.getLong(_c[3]).toInt(),
            _stmt.getLong(_c[4]).toInt(),
            if (_stmt.isNull(_c[5])) null else _stmt.getText(_c[5]),
            if (_stmt.isNull(_c[6])) null else _stmt.getLong(_c[6]),
            if (_stmt.isNull(_c[7])) null else _stmt.getText(_c[7]),
            if (_stmt.isNull(_c[8])) null else _stmt.getLong(_c[8]).toInt(),
            if (_stmt.isNull(_c[9])) null else _stmt.getText(_c[9]),
            if (_stmt.isNull(_c[10])) null else _stmt.getText(_c[10]),
            _stmt.getLong(_c[11]).toInt(),
            _stmt.getLong(_c[12]).toInt(),
        ))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /** First column of the first row; null for no row or a NULL value (MAX over no rows). */
  private fun __queryInt(_connection: SQLiteConnection, _sql: String,
      _bind: (SQLiteStatement) -> Unit): Int? {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _bind(_stmt)
      return if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0).toInt() else null
    } finally {
      _stmt.close()
    }
  }

  /**
   * Used for the bulk DELETEs: one step() runs the statement, and no result is read.
   */
  private fun __execute(_connection: SQLiteConnection, _sql: String,
      _bind: (SQLiteStatement) -> Unit) {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _bind(_stmt)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because no field of the entity needs a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
