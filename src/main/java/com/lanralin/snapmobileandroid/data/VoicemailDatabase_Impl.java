/*
 * Opens a Room database at schema version 2 holding voicemail rows keyed by record_time, and gives
 * out one lazily built VoicemailDao_Impl. The delegate inside createOpenHelper creates the table
 * and master row, drops the table on destructive migration, and compares the file's table against
 * a nine-column description before use. On open it records the connection and starts the
 * invalidation tracker before notifying callbacks, so queries on voicemail_table can be re-run
 * when it changes. The SQL, the column descriptions and the hash literals define one schema and
 * must stay in agreement.
 */
package com.lanralin.snapmobileandroid.data;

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

import app.dao.VoicemailDao;
import app.dao.VoicemailDao_Impl;

@SuppressWarnings({"unchecked", "PMD"})
public final class VoicemailDatabase_Impl extends VoicemailDatabase {
  // Null until getVoicemailDao first runs. Volatile makes the published DAO visible to the
  // lock-free read there.
  private volatile VoicemailDao _voicemailDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // 2 is the schema version compared with the one stored in the file. A file at version 1 needs
    // a migration from the configuration, or its fallback setting applies.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // record_time is the only key column, so two voicemails with the same record_time text
        // collide. The `index` name is an SQL keyword and works as a column name only because it
        // is quoted.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `voicemail_table` (`from_name` TEXT, `record_time` TEXT NOT NULL, `duration` TEXT, `vmail_url` TEXT NOT NULL, `transcription` TEXT, `index` TEXT, `from_number` TEXT, `is_forwarded` INTEGER NOT NULL, `type` TEXT, PRIMARY KEY(`record_time`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The master row at id 42 is replaced on a re-run. Its hash is the same literal as the
        // first string passed to RoomOpenHelper.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c0f33becf56060cbebc0ce151b67a1c9')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // room_master_table is kept, and only the voicemail table is removed before callbacks hear
        // of the destructive migration.
        _db.execSQL("DROP TABLE IF EXISTS `voicemail_table`");
        // Without registered callbacks mCallbacks is null, and nothing is called.
        if (VoicemailDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = VoicemailDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) VoicemailDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (VoicemailDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = VoicemailDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) VoicemailDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker and the callbacks run, so any of them
        // that read it already see this connection.
        VoicemailDatabase_Impl.this.mDatabase = _db;
        // The tracker is prepared on this connection before callbacks run.
        VoicemailDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (VoicemailDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = VoicemailDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) VoicemailDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // The schema has no FTS tables, so this only removes leftover FTS sync triggers ahead of a
        // migration.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares the expected table schema with the one found in the database
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Nine entries, one per column. The boolean is NOT NULL, and the number that follows is
        // the primary-key position, with 0 for non-key columns.
        final HashMap<String, TableInfo.Column> _columnsVoicemailTable = new HashMap<String, TableInfo.Column>(9);
        _columnsVoicemailTable.put("from_name", new TableInfo.Column("from_name", "TEXT", false, 0, null, 1));
        // record_time is the only column with a non-zero key position, matching PRIMARY
        // KEY(`record_time`).
        _columnsVoicemailTable.put("record_time", new TableInfo.Column("record_time", "TEXT", true, 1, null, 1));
        _columnsVoicemailTable.put("duration", new TableInfo.Column("duration", "TEXT", false, 0, null, 1));
        _columnsVoicemailTable.put("vmail_url", new TableInfo.Column("vmail_url", "TEXT", true, 0, null, 1));
        _columnsVoicemailTable.put("transcription", new TableInfo.Column("transcription", "TEXT", false, 0, null, 1));
        // The map key and the column name are written without backticks. The quoting is needed
        // only in SQL text.
        _columnsVoicemailTable.put("index", new TableInfo.Column("index", "TEXT", false, 0, null, 1));
        _columnsVoicemailTable.put("from_number", new TableInfo.Column("from_number", "TEXT", false, 0, null, 1));
        _columnsVoicemailTable.put("is_forwarded", new TableInfo.Column("is_forwarded", "INTEGER", true, 0, null, 1));
        _columnsVoicemailTable.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
        // No foreign keys or indices are declared, so both expected sets stay empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysVoicemailTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVoicemailTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVoicemailTable = new TableInfo("voicemail_table", _columnsVoicemailTable, _foreignKeysVoicemailTable, _indicesVoicemailTable);
        final TableInfo _existingVoicemailTable = TableInfo.read(_db, "voicemail_table");
        // Any difference from the file's table gives a false result that prints both descriptions
        // so the mismatch can be seen.
        if (!_infoVoicemailTable.equals(_existingVoicemailTable)) {
          return new RoomOpenHelper.ValidationResult(false, "voicemail_table(com.lanralin.snapmobileandroid.models.Voicemail).\n"
                  + " Expected:\n" + _infoVoicemailTable + "\n"
                  + " Found:\n" + _existingVoicemailTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c0f33becf56060cbebc0ce151b67a1c9", "811766fffc64d6ffb559766e77131666");
    // config.name chooses the file, and the RoomOpenHelper receives the create, upgrade and open
    // events.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The SQLite helper is made by the factory the configuration carries.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Empty because the database has no FTS shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists only voicemail_table, the one table created in createAllTables().
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "voicemail_table");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Lists the converter classes VoicemailDao_Impl requires, for Room to check against the
    // configuration.
    _typeConvertersMap.put(VoicemailDao.class, VoicemailDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // There are no automatic migrations, so the list is empty.
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  @Override
  public VoicemailDao getVoicemailDao() {
    // Returns the existing DAO without entering the lock.
    if (_voicemailDao != null) {
      return _voicemailDao;
    } else {
      synchronized(this) {
        // Second check under the lock so only one thread creates the DAO, even if several passed
        // the first check together.
        if(_voicemailDao == null) {
          _voicemailDao = new VoicemailDao_Impl(this);
        }
        return _voicemailDao;
      }
    }
  }
}
