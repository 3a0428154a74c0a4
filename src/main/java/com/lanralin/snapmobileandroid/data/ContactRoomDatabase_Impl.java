/*
 * Opens a Room-managed SQLite database whose only table stores contact rows, and serves a lazily
 * built Contact_Dao_Impl. The anonymous delegate passed to RoomOpenHelper creates the table and
 * the master row on first open, drops the table on destructive migration, and compares the live
 * schema with an 18-column description before use. On open the connection is recorded, then the
 * invalidation tracker is initialised, and only then do the registered callbacks run. The version
 * number, the SQL text, the column descriptions and the hash strings form one schema definition
 * and have to change together.
 */
package com.lanralin.snapmobileandroid.data;

import app.dao.ContactDao;
import app.dao.Contact_Dao_Impl;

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

/**
 * Holds one table, contact_table, and hands out a single Contact_Dao_Impl tied to this instance.
 */
@SuppressWarnings({"unchecked", "PMD"})
public final class ContactRoomDatabase_Impl extends ContactRoomDatabase {
  // Holds the single DAO for this database. It is null until the first getContactDao call and
  // volatile so the unlocked read in that method sees a complete object.
  private volatile ContactDao _contactDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // 17 is the schema version Room checks against the version stored in the file to decide
    // between create, upgrade or plain open.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(17) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The primary key spans six NOT NULL text columns: last_name, first_name and four number
        // columns. id is outside the key, so two rows with equal names and numbers but different
        // ids still collide, while a change to any one of the six makes a new row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contact_table` (`first_name` TEXT NOT NULL, `last_name` TEXT NOT NULL, `work_number` TEXT NOT NULL, `home_number` TEXT NOT NULL, `cell_number` TEXT NOT NULL, `id` INTEGER NOT NULL, `company_name` TEXT, `company_title` TEXT, `work_address` TEXT, `home_address` TEXT, `website` TEXT, `email` TEXT, `custom_numbers` TEXT NOT NULL, `extension` TEXT, `presence` INTEGER NOT NULL, `tags` TEXT, `chatAvailable` INTEGER NOT NULL, `callHistoryFormattedNumber` TEXT, PRIMARY KEY(`last_name`, `first_name`, `work_number`, `home_number`, `cell_number`, `custom_numbers`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The one master row at id 42 is replaced, not duplicated, on a re-run. Its hash literal
        // equals the first string given to RoomOpenHelper, and both must be edited together.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '605b7de401578f88103b9a7d3be981fc')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // The drop leaves room_master_table in place, and callbacks learn of the destructive
        // migration after the table is gone.
        _db.execSQL("DROP TABLE IF EXISTS `contact_table`");
        // mCallbacks may be null when no callbacks were added, and then the loop is skipped.
        if (ContactRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = ContactRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) ContactRoomDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (ContactRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = ContactRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) ContactRoomDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker and the callbacks run, so any of them
        // that read it already see this connection.
        ContactRoomDatabase_Impl.this.mDatabase = _db;
        // Runs before the callbacks so change tracking is ready on this connection by the time
        // they are notified.
        ContactRoomDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (ContactRoomDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = ContactRoomDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            ((RoomDatabase.Callback) ContactRoomDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // No FTS table exists in this schema, so the call only removes FTS sync triggers that may
        // remain in the file before migrating.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares the expected table schema with the one found in the database
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // 18 is the column count of contact_table. Each Column gives the name, SQL type, NOT NULL
        // flag and 1-based position in the primary key, with 0 for columns outside it.
        final HashMap<String, TableInfo.Column> _columnsContactTable = new HashMap<String, TableInfo.Column>(18);
        _columnsContactTable.put("first_name", new TableInfo.Column("first_name", "TEXT", true, 2, null, 1));
        // last_name is 1 and first_name is 2 because the key lists last_name first. Work, home,
        // cell and custom_numbers follow as 3 to 6, and this order must match the PRIMARY KEY
        // clause exactly.
        _columnsContactTable.put("last_name", new TableInfo.Column("last_name", "TEXT", true, 1, null, 1));
        _columnsContactTable.put("work_number", new TableInfo.Column("work_number", "TEXT", true, 3, null, 1));
        _columnsContactTable.put("home_number", new TableInfo.Column("home_number", "TEXT", true, 4, null, 1));
        _columnsContactTable.put("cell_number", new TableInfo.Column("cell_number", "TEXT", true, 5, null, 1));
        // id is NOT NULL but has key position 0, which agrees with its absence from the PRIMARY
        // KEY clause.
        _columnsContactTable.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, 1));
        _columnsContactTable.put("company_name", new TableInfo.Column("company_name", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("company_title", new TableInfo.Column("company_title", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("work_address", new TableInfo.Column("work_address", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("home_address", new TableInfo.Column("home_address", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("website", new TableInfo.Column("website", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("custom_numbers", new TableInfo.Column("custom_numbers", "TEXT", true, 6, null, 1));
        _columnsContactTable.put("extension", new TableInfo.Column("extension", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("presence", new TableInfo.Column("presence", "INTEGER", true, 0, null, 1));
        _columnsContactTable.put("tags", new TableInfo.Column("tags", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("chatAvailable", new TableInfo.Column("chatAvailable", "INTEGER", true, 0, null, 1));
        _columnsContactTable.put("callHistoryFormattedNumber", new TableInfo.Column("callHistoryFormattedNumber", "TEXT", false, 0, null, 1));
        // The table defines neither foreign keys nor indices, so both expected sets are empty. An
        // index added only in SQL would make the comparison fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysContactTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContactTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContactTable = new TableInfo("contact_table", _columnsContactTable, _foreignKeysContactTable, _indicesContactTable);
        final TableInfo _existingContactTable = TableInfo.read(_db, "contact_table");
        // The expected and found TableInfo must be equal. Otherwise the false result's message
        // prints both, so the differing column can be read off directly.
        if (!_infoContactTable.equals(_existingContactTable)) {
          return new RoomOpenHelper.ValidationResult(false, "contact_table(com.lanralin.snapmobileandroid.models.PhoneContact).\n"
                  + " Expected:\n" + _infoContactTable + "\n"
                  + " Found:\n" + _existingContactTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "605b7de401578f88103b9a7d3be981fc", "250c399bebf5fdbe140c0e21dcba5e18");
    // The file name comes from config.name, and the RoomOpenHelper above becomes the callback that
    // receives create, upgrade and open events.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // Which SQLite helper implementation is used is decided by the factory carried in the
    // configuration.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views exist, so both mappings are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists only contact_table, the one table created in createAllTables().
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "contact_table");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Links ContactDao to the converter classes its implementation requires, so Room can verify
    // they were supplied in the configuration.
    _typeConvertersMap.put(ContactDao.class, Contact_Dao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No automatic migration needs a spec class, so the returned set is empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations are defined, so an empty fixed-size list is returned.
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  @Override
  public ContactDao getContactDao() {
    // The common case returns the existing DAO without synchronisation.
    if (_contactDao != null) {
      return _contactDao;
    } else {
      synchronized(this) {
        // A second check inside the lock stops two threads that both saw null from each creating a
        // DAO.
        if(_contactDao == null) {
          _contactDao = new Contact_Dao_Impl(this);
        }
        return _contactDao;
      }
    }
  }
}
