/*
 * Defines the SQLite schema behind IFoldDatabase with three tables: items, launch_history and
 * category_overrides. The open delegate creates these tables on a fresh database, checks them
 * column by column on open, and can drop them. onOpen then starts the invalidation tracker, which
 * watches the same three table names so that observing queries re-run after writes. The three DAO
 * objects are built lazily, once per database instance, on the first call to their accessor.
 */
package com.talritix.launcher.core.database

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class IFoldDatabase_Impl : IFoldDatabase() {
  /**
   * Built on the first call to items() and reused afterwards; Kotlin's lazy is synchronized by
   * default, so concurrent first calls still yield one instance.
   */
  private val _itemDao: Lazy<ItemDao> = lazy {
    ItemDao_Impl(this)
  }

  private val _launchHistoryDao: Lazy<LaunchHistoryDao> = lazy {
    LaunchHistoryDao_Impl(this)
  }

  private val _categoryOverrideDao: Lazy<CategoryOverrideDao> = lazy {
    CategoryOverrideDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 3. No migrations or auto-migrations are registered below, so changing the
    // version or schema needs migrations added alongside.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "7fc41d8d9a8be807530221d58f5f800c", "504b5520b6ec6b8f74d6de3527f06b32") {
      // Builds every table and index from scratch; IF NOT EXISTS keeps a statement from failing
      // when its table or index already exists.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `container` INTEGER NOT NULL, `page` INTEGER NOT NULL, `position` INTEGER NOT NULL, `type` INTEGER NOT NULL, `appKey` TEXT, `folderId` INTEGER, `title` TEXT, `appWidgetId` INTEGER, `widgetProvider` TEXT, `customWidget` TEXT, `spanX` INTEGER NOT NULL DEFAULT 1, `spanY` INTEGER NOT NULL DEFAULT 1)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_items_container` ON `items` (`container`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_items_folderId` ON `items` (`folderId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_items_appKey` ON `items` (`appKey`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `launch_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `appKey` TEXT NOT NULL, `lastLaunch` INTEGER NOT NULL, `count` INTEGER NOT NULL)")
        // The unique index allows at most one launch_history row per appKey, so a second row with
        // the same key is a constraint conflict.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_launch_history_appKey` ON `launch_history` (`appKey`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `category_overrides` (`packageName` TEXT NOT NULL, `category` TEXT NOT NULL, PRIMARY KEY(`packageName`))")
        // Room compares the hash stored in row 42 with the delegate's identity hash when opening,
        // so this string and the first one passed to RoomOpenDelegate must stay identical.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7fc41d8d9a8be807530221d58f5f800c')")
      }

      // Drops the three entity tables but leaves room_master_table, whose row createAllTables
      // later overwrites with INSERT OR REPLACE.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `items`")
        connection.execSQL("DROP TABLE IF EXISTS `launch_history`")
        connection.execSQL("DROP TABLE IF EXISTS `category_overrides`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Installs change tracking on this connection; without it the tracker from
        // createInvalidationTracker sees no writes, and Flow queries such as ItemDao.observeAll
        // would not re-emit.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes FTS sync triggers before migrations run; none of the three tables created above
        // is an FTS table.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table and compares it with what read() finds in the
      // live database. Tables are checked in the order items, launch_history, category_overrides.
      // The first mismatch returns at once with an Expected/Found message, so later tables are not
      // examined. For example, an items table whose spanX column was nullable would fail here.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsItems: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Column arguments are name, SQL type, NOT NULL flag, position in the primary key (1 for
        // id, 0 for every other column) and default value as SQL text.
        _columnsItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("container", TableInfo.Column("container", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("page", TableInfo.Column("page", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("type", TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // appKey through customWidget have the NOT NULL flag false, matching the columns declared
        // without NOT NULL in createAllTables.
        _columnsItems.put("appKey", TableInfo.Column("appKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("folderId", TableInfo.Column("folderId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("title", TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("appWidgetId", TableInfo.Column("appWidgetId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("widgetProvider", TableInfo.Column("widgetProvider", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("customWidget", TableInfo.Column("customWidget", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default "1" mirrors DEFAULT 1 on spanX and spanY in the CREATE statement.
        _columnsItems.put("spanX", TableInfo.Column("spanX", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        _columnsItems.put("spanY", TableInfo.Column("spanY", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesItems: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are name, unique flag, column list and sort order; these three describe
        // the non-unique indexes created in createAllTables.
        _indicesItems.add(TableInfo.Index("index_items_container", false, listOf("container"),
            listOf("ASC")))
        _indicesItems.add(TableInfo.Index("index_items_folderId", false, listOf("folderId"),
            listOf("ASC")))
        _indicesItems.add(TableInfo.Index("index_items_appKey", false, listOf("appKey"),
            listOf("ASC")))
        val _infoItems: TableInfo = TableInfo("items", _columnsItems, _foreignKeysItems,
            _indicesItems)
        val _existingItems: TableInfo = read(connection, "items")
        if (!_infoItems.equals(_existingItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |items(com.talritix.launcher.core.database.ItemEntity).
              | Expected:
              |""".trimMargin() + _infoItems + """
              |
              | Found:
              |""".trimMargin() + _existingItems)
        }
        val _columnsLaunchHistory: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsLaunchHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Unlike in items, appKey here is NOT NULL, and its index below is marked unique.
        _columnsLaunchHistory.put("appKey", TableInfo.Column("appKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLaunchHistory.put("lastLaunch", TableInfo.Column("lastLaunch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLaunchHistory.put("count", TableInfo.Column("count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLaunchHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLaunchHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLaunchHistory.add(TableInfo.Index("index_launch_history_appKey", true,
            listOf("appKey"), listOf("ASC")))
        val _infoLaunchHistory: TableInfo = TableInfo("launch_history", _columnsLaunchHistory,
            _foreignKeysLaunchHistory, _indicesLaunchHistory)
        val _existingLaunchHistory: TableInfo = read(connection, "launch_history")
        if (!_infoLaunchHistory.equals(_existingLaunchHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |launch_history(com.talritix.launcher.core.database.LaunchHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoLaunchHistory + """
              |
              | Found:
              |""".trimMargin() + _existingLaunchHistory)
        }
        val _columnsCategoryOverrides: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // packageName is primary key position 1, so each package has at most one override row;
        // this table has no other index.
        _columnsCategoryOverrides.put("packageName", TableInfo.Column("packageName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategoryOverrides.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCategoryOverrides: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCategoryOverrides: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCategoryOverrides: TableInfo = TableInfo("category_overrides",
            _columnsCategoryOverrides, _foreignKeysCategoryOverrides, _indicesCategoryOverrides)
        val _existingCategoryOverrides: TableInfo = read(connection, "category_overrides")
        if (!_infoCategoryOverrides.equals(_existingCategoryOverrides)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |category_overrides(com.talritix.launcher.core.database.CategoryOverrideEntity).
              | Expected:
              |""".trimMargin() + _infoCategoryOverrides + """
              |
              | Found:
              |""".trimMargin() + _existingCategoryOverrides)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps stay empty because no FTS shadow tables or views are declared, so only the three
    // named tables are observed; these names must match the tables in createAllTables.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "items", "launch_history",
        "category_overrides")
  }

  public override fun clearAllTables() {
    // Deletes the rows of all three tables but keeps the schema; false says the tables have no
    // foreign keys, matching the empty foreign-key sets in onValidateSchema.
    super.performClear(false, "items", "launch_history", "category_overrides")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports through
   * getRequiredConverters.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ItemDao::class, ItemDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LaunchHistoryDao::class, LaunchHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CategoryOverrideDao::class,
        CategoryOverrideDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty, because this database declares no auto-migration specs; createAutoMigrations below
   * likewise returns no migrations.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the same DAO instance on every call for this database object.
   */
  public override fun items(): ItemDao = _itemDao.value

  public override fun launchHistory(): LaunchHistoryDao = _launchHistoryDao.value

  public override fun categoryOverrides(): CategoryOverrideDao = _categoryOverrideDao.value
}
