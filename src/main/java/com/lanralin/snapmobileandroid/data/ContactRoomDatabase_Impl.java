package com.lanralin.snapmobileandroid.data;

import app.dao.ContactDao;
import dao.ContactDao_Impl;

import b1.o_2;
import b1.u_2;
import b1.w_2;

import f1.i_2;
import f1.j_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds one table, contact_table, and hands out a single ContactDao_Impl tied to this instance.
 */
@SuppressWarnings({"unchecked", "PMD"})
public final class ContactRoomDatabase_Impl extends ContactRoomDatabase {
  // Volatile so that the unlocked read in getContactDao never sees a partly built object.
  private volatile ContactDao _contactDao;

  @Override
  protected j_2 h(b1.f_2 config) {
    final w_2 _openCallback = new w_2(config, new w_2.b_2(17) {
      @Override
      public void a(i_2 _db) {
        // The key spans six NOT NULL text columns, led by last_name and then first_name, so every
        // key column needs a value. id is NOT NULL but outside the key, so this table allows equal
        // ids across rows.
        _db.k("CREATE TABLE IF NOT EXISTS `contact_table` (`first_name` TEXT NOT NULL, `last_name` TEXT NOT NULL, `work_number` TEXT NOT NULL, `home_number` TEXT NOT NULL, `cell_number` TEXT NOT NULL, `id` INTEGER NOT NULL, `company_name` TEXT, `company_title` TEXT, `work_address` TEXT, `home_address` TEXT, `website` TEXT, `email` TEXT, `custom_numbers` TEXT NOT NULL, `extension` TEXT, `presence` INTEGER NOT NULL, `tags` TEXT, `chatAvailable` INTEGER NOT NULL, `callHistoryFormattedNumber` TEXT, PRIMARY KEY(`last_name`, `first_name`, `work_number`, `home_number`, `cell_number`, `custom_numbers`))");
        _db.k("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps one row with id 42 instead of adding duplicates. The hash must
        // equal the first string passed after the callback.
        _db.k("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '605b7de401578f88103b9a7d3be981fc')");
      }

      @Override
      public void b(i_2 _db) {
        _db.k("DROP TABLE IF EXISTS `contact_table`");
        if (ContactRoomDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = ContactRoomDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ((u_2.b_2) ContactRoomDatabase_Impl.this.h.get(_i)).b(_db);
          }
        }
      }

      @Override
      public void c(i_2 _db) {
        if (ContactRoomDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = ContactRoomDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ((u_2.b_2) ContactRoomDatabase_Impl.this.h.get(_i)).a(_db);
          }
        }
      }

      @Override
      public void d(i_2 _db) {
        // a is set before v and the h entries run, so any of them that read a already see this
        // connection.
        ContactRoomDatabase_Impl.this.a = _db;
        ContactRoomDatabase_Impl.this.v(_db);
        if (ContactRoomDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = ContactRoomDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ((u_2.b_2) ContactRoomDatabase_Impl.this.h.get(_i)).c(_db);
          }
        }
      }

      @Override
      public void e(i_2 _db) {
      }

      @Override
      public void f(i_2 _db) {
        d1.b_2.a(_db);
      }

      // Compares the expected table schema with the one found in the database
      @Override
      public w_2.c_2 g(i_2 _db) {
        // Capacity 18 is the column count. Key positions follow PRIMARY KEY order, not column
        // order: last_name is 1, first_name 2, work_number 3, home_number 4, cell_number 5,
        // custom_numbers 6.
        final HashMap<String, d1.d_2.a_2> _columnsContactTable = new HashMap<String, d1.d_2.a_2>(18);
        _columnsContactTable.put("first_name", new d1.d_2.a_2("first_name", "TEXT", true, 2, null, 1));
        _columnsContactTable.put("last_name", new d1.d_2.a_2("last_name", "TEXT", true, 1, null, 1));
        _columnsContactTable.put("work_number", new d1.d_2.a_2("work_number", "TEXT", true, 3, null, 1));
        _columnsContactTable.put("home_number", new d1.d_2.a_2("home_number", "TEXT", true, 4, null, 1));
        _columnsContactTable.put("cell_number", new d1.d_2.a_2("cell_number", "TEXT", true, 5, null, 1));
        _columnsContactTable.put("id", new d1.d_2.a_2("id", "INTEGER", true, 0, null, 1));
        _columnsContactTable.put("company_name", new d1.d_2.a_2("company_name", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("company_title", new d1.d_2.a_2("company_title", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("work_address", new d1.d_2.a_2("work_address", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("home_address", new d1.d_2.a_2("home_address", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("website", new d1.d_2.a_2("website", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("email", new d1.d_2.a_2("email", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("custom_numbers", new d1.d_2.a_2("custom_numbers", "TEXT", true, 6, null, 1));
        _columnsContactTable.put("extension", new d1.d_2.a_2("extension", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("presence", new d1.d_2.a_2("presence", "INTEGER", true, 0, null, 1));
        _columnsContactTable.put("tags", new d1.d_2.a_2("tags", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("chatAvailable", new d1.d_2.a_2("chatAvailable", "INTEGER", true, 0, null, 1));
        _columnsContactTable.put("callHistoryFormattedNumber", new d1.d_2.a_2("callHistoryFormattedNumber", "TEXT", false, 0, null, 1));
        // Both sets are empty because the CREATE statement declares no foreign keys or indices.
        final HashSet<d1.d_2.c_2> _foreignKeysContactTable = new HashSet<d1.d_2.c_2>(0);
        final HashSet<d1.d_2.e_2> _indicesContactTable = new HashSet<d1.d_2.e_2>(0);
        final d1.d_2 _infoContactTable = new d1.d_2("contact_table", _columnsContactTable, _foreignKeysContactTable, _indicesContactTable);
        final d1.d_2 _existingContactTable = d1.d_2.a(_db, "contact_table");
        // A mismatch returns false naming PhoneContact with both descriptions, so the CREATE
        // statement and this map must change together.
        if (!_infoContactTable.equals(_existingContactTable)) {
          return new w_2.c_2(false, "contact_table(com.lanralin.snapmobileandroid.models.PhoneContact).\n"
                  + " Expected:\n" + _infoContactTable + "\n"
                  + " Found:\n" + _existingContactTable);
        }
        return new w_2.c_2(true, null);
      }
    }, "605b7de401578f88103b9a7d3be981fc", "250c399bebf5fdbe140c0e21dcba5e18");
    final j_2.b_2 _sqliteConfig = j_2.b_2.a(config.a).d(config.b).c(_openCallback).b();
    final j_2 _helper = config.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected o_2 g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists only contact_table, the one table created in a().
    return new o_2(this, _shadowTablesMap, _viewTables, "contact_table");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> p() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ContactDao.class, ContactDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends c1.a_2>> o() {
    final HashSet<Class<? extends c1.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends c1.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<c1.b_2> j(Map<Class<? extends c1.a_2>, c1.a_2> autoMigrationSpecs) {
    // Arrays.asList over an empty array gives a fixed-size list, so adding to it throws
    // UnsupportedOperationException.
    final List<c1.b_2> _autoMigrations = Arrays.asList(new c1.b_2[0]);
    return _autoMigrations;
  }

  @Override
  public ContactDao getContactDao() {
    // The fast path skips the lock once the DAO exists. The second check under the lock stops two
    // threads from each building one.
    if (_contactDao != null) {
      return _contactDao;
    } else {
      synchronized(this) {
        if(_contactDao == null) {
          _contactDao = new ContactDao_Impl(this);
        }
        return _contactDao;
      }
    }
  }
}
