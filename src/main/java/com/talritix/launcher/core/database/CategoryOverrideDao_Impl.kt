/*
 * Implements the category override DAO on Room's SQLite statement API. The constructor builds one
 * upsert adapter that pairs an INSERT with an UPDATE keyed on packageName, and upsert runs it in a
 * write transaction. observeAll and all run the same SELECT and map rows to entities by column
 * name. observeAll re-queries whenever the table changes, while all reads once. delete removes a
 * row by package name.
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
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION"])
public class CategoryOverrideDao_Impl(
  __db: RoomDatabase,
) : CategoryOverrideDao {
  private val __db: RoomDatabase

  /**
   * The insert is tried first, and on a packageName key conflict the update runs instead, so
   * upserting ("a.b", "Games") over a stored ("a.b", "Tools") leaves one row ("a.b", "Games").
   */
  private val __upsertAdapterOfCategoryOverrideEntity: EntityUpsertAdapter<CategoryOverrideEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfCategoryOverrideEntity = EntityUpsertAdapter<CategoryOverrideEntity>(object : EntityInsertAdapter<CategoryOverrideEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `category_overrides` (`packageName`,`category`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CategoryOverrideEntity) {
        statement.bindText(1, entity.packageName)
        statement.bindText(2, entity.category)
      }
    }, object : EntityDeleteOrUpdateAdapter<CategoryOverrideEntity>() {
      protected override fun createQuery(): String = "UPDATE `category_overrides` SET `packageName` = ?,`category` = ? WHERE `packageName` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CategoryOverrideEntity) {
        statement.bindText(1, entity.packageName)
        statement.bindText(2, entity.category)
        // The key is bound twice, as the new value and in WHERE, so the update never moves an
        // override to another package.
        statement.bindText(3, entity.packageName)
      }
    })
  }

  /**
   * The arguments false and true ask for a writable connection inside a transaction, so the insert
   * attempt and any fallback update commit together.
   */
  public override suspend fun upsert(e: CategoryOverrideEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCategoryOverrideEntity.upsert(_connection, e)
  }

  public override fun observeAll(): Flow<List<CategoryOverrideEntity>> {
    val _sql: String = "SELECT * FROM category_overrides"
    // The flow watches category_overrides, and each change to that table re-runs this block and
    // emits a fresh list.
    return createFlow(__db, false, arrayOf("category_overrides")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name, so the order of SELECT * does not matter, and a missing
        // column throws.
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _result: MutableList<CategoryOverrideEntity> = mutableListOf()
        // An empty table ends the loop at once and yields an empty list.
        while (_stmt.step()) {
          val _item: CategoryOverrideEntity
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          _item = CategoryOverrideEntity(_tmpPackageName,_tmpCategory)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even when a column lookup throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<CategoryOverrideEntity> {
    val _sql: String = "SELECT * FROM category_overrides"
    // Runs on a read-only connection without a transaction and returns a one-time snapshot.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _result: MutableList<CategoryOverrideEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CategoryOverrideEntity
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          _item = CategoryOverrideEntity(_tmpPackageName,_tmpCategory)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(pkg: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM category_overrides WHERE packageName = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, pkg)
      // A package with no override matches no row and changes nothing, and no count is returned.
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Both columns are plain text, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
