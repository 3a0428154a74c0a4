/*
 * Opens a single-table SQLite database of call history rows through Room and hands out one shared
 * CallHistoryDao_Impl. When Room opens the file, the anonymous delegate creates or drops the table
 * and checks the on-disk schema against a fixed column description. On open it stores the
 * connection, starts change tracking and then notifies the registered callbacks. The invalidation
 * tracker watches call_history_table so that queries built on it learn when it changes. The CREATE
 * TABLE text, the column list in onValidateSchema and the two hash strings must be kept in step,
 * or opening fails.
 */
package com.lanralin.snapmobileandroid.data;

import app.dao.CallHistoryDao;
import app.dao.CallHistoryDao_Impl;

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
public final class CallHistoryDatabase_Impl extends CallHistoryDatabase {
  // Set once, lazily, by getCallHistoryDao. It is volatile so a thread that reads a non-null value
  // also sees the fully built DAO without taking the lock.
  private volatile CallHistoryDao _callHistoryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // 7 is the schema version Room compares with the version stored in the file. If it is raised
    // without a matching migration, the outcome depends on the configuration's migrations and
    // fallback settings.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(7) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Rows are keyed by the pair (time, number). Two calls with the same time string from
        // different numbers are separate rows, but a second row with both values equal collides
        // with the first, and the DAO's conflict handling decides what happens then.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `call_history_table` (`isRefreshed` INTEGER NOT NULL, `currentDate` TEXT, `duration` INTEGER NOT NULL, `time` TEXT NOT NULL, `type` INTEGER NOT NULL, `name` TEXT, `number` TEXT NOT NULL, `domain` TEXT NOT NULL, `contact` TEXT, `queueName` TEXT, `byAction` TEXT, `bySub` TEXT, `byDomain` TEXT, `origDomain` TEXT, PRIMARY KEY(`time`, `number`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Id 42 keeps room_master_table to one row, and INSERT OR REPLACE overwrites it on a
        // re-run. The hash written here is the same literal as the first string passed to
        // RoomOpenHelper, and the two must stay identical.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '18ffba0d88002578d7b461359ab9fb5b')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the entity table is dropped; room_master_table stays. Callbacks hear of the
        // destructive migration after the drop.
        _db.execSQL("DROP TABLE IF EXISTS `call_history_table`");
        // A null mCallbacks means no callbacks were registered, so nothing is notified.
        if (CallHistoryDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = CallHistoryDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) CallHistoryDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (CallHistoryDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = CallHistoryDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) CallHistoryDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker and the callbacks run, so any of them
        // that read it already see this connection.
        CallHistoryDatabase_Impl.this.mDatabase = _db;
        // Change tracking is set up on this connection before any callback's onOpen runs.
        CallHistoryDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (CallHistoryDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = CallHistoryDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) CallHistoryDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // createAllTables makes no FTS tables, so this only clears FTS sync triggers that may
        // remain in the file before a migration runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares the expected table schema with the one found in the database
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Capacity 14 matches the 14 columns in the CREATE TABLE statement. In each Column the
        // boolean means NOT NULL, and the next number is the column's place in the primary key,
        // with 0 meaning not part of it.
        final HashMap<String, TableInfo.Column> _columnsCallHistoryTable = new HashMap<String, TableInfo.Column>(14);
        _columnsCallHistoryTable.put("isRefreshed", new TableInfo.Column("isRefreshed", "INTEGER", true, 0, null, 1));
        _columnsCallHistoryTable.put("currentDate", new TableInfo.Column("currentDate", "TEXT", false, 0, null, 1));
        _columnsCallHistoryTable.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        // time is 1 and number below is 2, matching PRIMARY KEY(`time`, `number`). Swapping them
        // in either place makes validation fail.
        _columnsCallHistoryTable.put("time", new TableInfo.Column("time", "TEXT", true, 1, null, 1));
        _columnsCallHistoryTable.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsCallHistoryTable.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsCallHistoryTable.put("number", new TableInfo.Column("number", "TEXT", true, 2, null, 1));
        _columnsCallHistoryTable.put("domain", new TableInfo.Column("domain", "TEXT", true, 0, null, 1));
        _columnsCallHistoryTable.put("contact", new TableInfo.Column("contact", "TEXT", false, 0, null, 1));
        _columnsCallHistoryTable.put("queueName", new TableInfo.Column("queueName", "TEXT", false, 0, null, 1));
        _columnsCallHistoryTable.put("byAction", new TableInfo.Column("byAction", "TEXT", false, 0, null, 1));
        _columnsCallHistoryTable.put("bySub", new TableInfo.Column("bySub", "TEXT", false, 0, null, 1));
        _columnsCallHistoryTable.put("byDomain", new TableInfo.Column("byDomain", "TEXT", false, 0, null, 1));
        _columnsCallHistoryTable.put("origDomain", new TableInfo.Column("origDomain", "TEXT", false, 0, null, 1));
        // Both sets are empty because the table declares no foreign keys or indices. Adding either
        // to the SQL means adding it here too.
        final HashSet<TableInfo.ForeignKey> _foreignKeysCallHistoryTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCallHistoryTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCallHistoryTable = new TableInfo("call_history_table", _columnsCallHistoryTable, _foreignKeysCallHistoryTable, _indicesCallHistoryTable);
        final TableInfo _existingCallHistoryTable = TableInfo.read(_db, "call_history_table");
        // TableInfo.read describes the table as it exists in the file. Any difference in a
        // column's name, type, nullability or key position gives a false result whose message
        // holds both descriptions.
        if (!_infoCallHistoryTable.equals(_existingCallHistoryTable)) {
          return new RoomOpenHelper.ValidationResult(false, "call_history_table(com.lanralin.snapmobileandroid.models.CallHistory).\n"
                  + " Expected:\n" + _infoCallHistoryTable + "\n"
                  + " Found:\n" + _existingCallHistoryTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "18ffba0d88002578d7b461359ab9fb5b", "b94ae4781b3b4cdd0926e592464cb99d");
    // config.name picks the database file. The RoomOpenHelper is installed as the callback so the
    // delegate above runs on create, upgrade and open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory carried in the configuration builds the actual helper, so the SQLite
    // implementation is chosen by whoever built the configuration.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no FTS shadow tables and no views whose changes would
    // need mapping to base tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists only call_history_table, the one table created in createAllTables().
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "call_history_table");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The key is the DAO interface. The value lists the converter classes its implementation
    // needs, which Room checks against the converters supplied in the configuration.
    _typeConvertersMap.put(CallHistoryDao.class, CallHistoryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are needed, so the set stays empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Arrays.asList over a zero-length array gives an empty fixed-size list, so there are no
    // automatic migrations.
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  @Override
  public CallHistoryDao getCallHistoryDao() {
    // Once the DAO exists, it is returned without locking.
    if (_callHistoryDao != null) {
      return _callHistoryDao;
    } else {
      synchronized(this) {
        // Checked again under the lock because another thread may have created the DAO between the
        // first check and entering the block. This keeps one DAO per database instance.
        if(_callHistoryDao == null) {
          _callHistoryDao = new CallHistoryDao_Impl(this);
        }
        return _callHistoryDao;
      }
    }
  }
}
