/*
 * Opens a Room database at schema version 1 with one table of media item rows keyed by
 * content_uri, and provides a lazily created MmsItemDao_Impl. The anonymous delegate given to
 * RoomOpenHelper builds the table and master row, drops the table on destructive migration, and
 * validates the found schema against a seven-column description. On open it records the connection
 * and initialises the invalidation tracker before calling the registered callbacks. The CREATE
 * TABLE text, the column descriptions and the hash literals describe one schema and must change
 * together.
 */
package com.lanralin.snapmobileandroid.data;

import app.dao.MmsItemDao;
import app.dao.MmsItemDao_Impl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "PMD"})
public final class MmsItemDatabase_Impl extends MmsItemDatabase {
  // Lazily created DAO. It is volatile so the lock-free read in getMmsItemDao never sees a partly
  // built object.
  private volatile MmsItemDao _mmsItemDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // 1 is the schema version written to and compared with the file. A file at another version
    // goes through Room's upgrade path.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // content_uri alone is the primary key, so inserting a second row with the same URI
        // conflicts with the first, whatever the other columns hold.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mms_item_table` (`content_uri` TEXT NOT NULL, `date_modified` INTEGER NOT NULL, `is_video` INTEGER NOT NULL, `relative_path` TEXT, `name` TEXT, `duration` INTEGER NOT NULL, `size` INTEGER NOT NULL, PRIMARY KEY(`content_uri`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE at id 42 keeps exactly one master row. The hash must equal the first
        // string passed to RoomOpenHelper.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd6f3a4138faa95827fb2876bfbf8bc06')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only mms_item_table is dropped before callbacks are told of the destructive migration.
        _db.execSQL("DROP TABLE IF EXISTS `mms_item_table`");
        // A null mCallbacks list means there is no one to notify.
        if (MmsItemDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = MmsItemDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) MmsItemDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (MmsItemDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = MmsItemDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) MmsItemDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker and the callbacks run, so any of them
        // that read it already see this connection.
        MmsItemDatabase_Impl.this.mDatabase = _db;
        // Change tracking starts on this connection before any callback is notified.
        MmsItemDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (MmsItemDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = MmsItemDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) MmsItemDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // No FTS tables are created here, so this only clears FTS sync triggers that might remain
        // before a migration.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares the expected table schema with the one found in the database
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Sized for the seven columns. In each Column the boolean is the NOT NULL flag, and the
        // number after it is the key position, where 0 means not in the key.
        final HashMap<String, TableInfo.Column> _columnsMmsItemTable = new HashMap<String, TableInfo.Column>(7);
        // Position 1 marks content_uri as the single key column, matching PRIMARY
        // KEY(`content_uri`).
        _columnsMmsItemTable.put("content_uri", new TableInfo.Column("content_uri", "TEXT", true, 1, null, 1));
        _columnsMmsItemTable.put("date_modified", new TableInfo.Column("date_modified", "INTEGER", true, 0, null, 1));
        _columnsMmsItemTable.put("is_video", new TableInfo.Column("is_video", "INTEGER", true, 0, null, 1));
        _columnsMmsItemTable.put("relative_path", new TableInfo.Column("relative_path", "TEXT", false, 0, null, 1));
        _columnsMmsItemTable.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsMmsItemTable.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        _columnsMmsItemTable.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, 1));
        // Empty because the table has no foreign keys or indices. Adding one to the SQL without
        // listing it here breaks validation.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMmsItemTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMmsItemTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMmsItemTable = new TableInfo("mms_item_table", _columnsMmsItemTable, _foreignKeysMmsItemTable, _indicesMmsItemTable);
        final TableInfo _existingMmsItemTable = TableInfo.read(_db, "mms_item_table");
        // On any mismatch of columns, types, nullability or key positions, the false result
        // carries the expected and found descriptions for the error message.
        if (!_infoMmsItemTable.equals(_existingMmsItemTable)) {
          return new RoomOpenHelper.ValidationResult(false, "mms_item_table(com.lanralin.snapmobileandroid.models.MMSItem).\n"
                  + " Expected:\n" + _infoMmsItemTable + "\n"
                  + " Found:\n" + _existingMmsItemTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d6f3a4138faa95827fb2876bfbf8bc06", "5d436dd9b1258c47d6e6f2e24490a658");
    // config.name selects the file, and the RoomOpenHelper is hooked in as the callback that
    // drives the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The helper implementation comes from the factory in the configuration.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables or views, so there is nothing to map.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists only mms_item_table, the one table created in createAllTables().
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "mms_item_table");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Records the converter classes MmsItemDao_Impl needs so Room can check that the configuration
    // provides them.
    _typeConvertersMap.put(MmsItemDao.class, MmsItemDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations exist, so an empty fixed-size list is returned.
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  @Override
  public MmsItemDao getMmsItemDao() {
    // Unlocked fast path once the DAO is set.
    if (_mmsItemDao != null) {
      return _mmsItemDao;
    } else {
      synchronized(this) {
        // Re-checked under the lock so concurrent first calls still end up sharing one DAO.
        if(_mmsItemDao == null) {
          _mmsItemDao = new MmsItemDao_Impl(this);
        }
        return _mmsItemDao;
      }
    }
  }
}
