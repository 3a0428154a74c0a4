package com.lanralin.snapmobileandroid.data;

import app.dao.CallHistoryDao;
import app.dao.CallHistoryDao_Impl;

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
 * Holds one table, call_history_table, and hands out a single CallHistoryDao_Impl tied to this
 * instance.
 */
@SuppressWarnings({"unchecked", "PMD"})
public final class CallHistoryDatabase_Impl extends CallHistoryDatabase {
  // Volatile so that the unlocked read in getCallHistoryDao never sees a partly built object.
  private volatile CallHistoryDao _callHistoryDao;

  @Override
  protected j_2 h(b1.f_2 config) {
    final w_2 _openCallback = new w_2(config, new w_2.b_2(7) {
      @Override
      public void a(i_2 _db) {
        // Rows are keyed on time and number together, so two entries collide only when both match.
        // Both key columns are NOT NULL.
        _db.k("CREATE TABLE IF NOT EXISTS `call_history_table` (`isRefreshed` INTEGER NOT NULL, `currentDate` TEXT, `duration` INTEGER NOT NULL, `time` TEXT NOT NULL, `type` INTEGER NOT NULL, `name` TEXT, `number` TEXT NOT NULL, `domain` TEXT NOT NULL, `contact` TEXT, `queueName` TEXT, `byAction` TEXT, `bySub` TEXT, `byDomain` TEXT, `origDomain` TEXT, PRIMARY KEY(`time`, `number`))");
        _db.k("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps one row with id 42, so running this again overwrites the hash
        // instead of adding a row. The hash must equal the first string passed after the callback.
        _db.k("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '18ffba0d88002578d7b461359ab9fb5b')");
      }

      @Override
      public void b(i_2 _db) {
        _db.k("DROP TABLE IF EXISTS `call_history_table`");
        if (CallHistoryDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = CallHistoryDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ((u_2.b_2) CallHistoryDatabase_Impl.this.h.get(_i)).b(_db);
          }
        }
      }

      @Override
      public void c(i_2 _db) {
        if (CallHistoryDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = CallHistoryDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ((u_2.b_2) CallHistoryDatabase_Impl.this.h.get(_i)).a(_db);
          }
        }
      }

      @Override
      public void d(i_2 _db) {
        // a is set before v and the h entries run, so any of them that read a already see this
        // connection.
        CallHistoryDatabase_Impl.this.a = _db;
        CallHistoryDatabase_Impl.this.v(_db);
        if (CallHistoryDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = CallHistoryDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ((u_2.b_2) CallHistoryDatabase_Impl.this.h.get(_i)).c(_db);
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
        // Capacity 14 is the column count. The third argument mirrors NOT NULL. The fourth is the
        // column's 1-based place in PRIMARY KEY, or 0 outside it: time is 1 and number is 2.
        final HashMap<String, d1.d_2.a_2> _columnsCallHistoryTable = new HashMap<String, d1.d_2.a_2>(14);
        _columnsCallHistoryTable.put("isRefreshed", new d1.d_2.a_2("isRefreshed", "INTEGER", true, 0, null, 1));
        _columnsCallHistoryTable.put("currentDate", new d1.d_2.a_2("currentDate", "TEXT", false, 0, null, 1));
        _columnsCallHistoryTable.put("duration", new d1.d_2.a_2("duration", "INTEGER", true, 0, null, 1));
        _columnsCallHistoryTable.put("time", new d1.d_2.a_2("time", "TEXT", true, 1, null, 1));
        _columnsCallHistoryTable.put("type", new d1.d_2.a_2("type", "INTEGER", true, 0, null, 1));
        _columnsCallHistoryTable.put("name", new d1.d_2.a_2("name", "TEXT", false, 0, null, 1));
        _columnsCallHistoryTable.put("number", new d1.d_2.a_2("number", "TEXT", true, 2, null, 1));
        _columnsCallHistoryTable.put("domain", new d1.d_2.a_2("domain", "TEXT", true, 0, null, 1));
        _columnsCallHistoryTable.put("contact", new d1.d_2.a_2("contact", "TEXT", false, 0, null, 1));
        _columnsCallHistoryTable.put("queueName", new d1.d_2.a_2("queueName", "TEXT", false, 0, null, 1));
        _columnsCallHistoryTable.put("byAction", new d1.d_2.a_2("byAction", "TEXT", false, 0, null, 1));
        _columnsCallHistoryTable.put("bySub", new d1.d_2.a_2("bySub", "TEXT", false, 0, null, 1));
        _columnsCallHistoryTable.put("byDomain", new d1.d_2.a_2("byDomain", "TEXT", false, 0, null, 1));
        _columnsCallHistoryTable.put("origDomain", new d1.d_2.a_2("origDomain", "TEXT", false, 0, null, 1));
        // Both sets are empty because the CREATE statement declares no foreign keys or indices.
        // Any added there belong here too.
        final HashSet<d1.d_2.c_2> _foreignKeysCallHistoryTable = new HashSet<d1.d_2.c_2>(0);
        final HashSet<d1.d_2.e_2> _indicesCallHistoryTable = new HashSet<d1.d_2.e_2>(0);
        final d1.d_2 _infoCallHistoryTable = new d1.d_2("call_history_table", _columnsCallHistoryTable, _foreignKeysCallHistoryTable, _indicesCallHistoryTable);
        final d1.d_2 _existingCallHistoryTable = d1.d_2.a(_db, "call_history_table");
        // A mismatch returns false with the model class and both descriptions, so the CREATE
        // statement and this map must change together.
        if (!_infoCallHistoryTable.equals(_existingCallHistoryTable)) {
          return new w_2.c_2(false, "call_history_table(com.lanralin.snapmobileandroid.models.CallHistory).\n"
                  + " Expected:\n" + _infoCallHistoryTable + "\n"
                  + " Found:\n" + _existingCallHistoryTable);
        }
        return new w_2.c_2(true, null);
      }
    }, "18ffba0d88002578d7b461359ab9fb5b", "b94ae4781b3b4cdd0926e592464cb99d");
    final j_2.b_2 _sqliteConfig = j_2.b_2.a(config.a).d(config.b).c(_openCallback).b();
    final j_2 _helper = config.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected o_2 g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists only call_history_table, the one table created in a().
    return new o_2(this, _shadowTablesMap, _viewTables, "call_history_table");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> p() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(CallHistoryDao.class, CallHistoryDao_Impl.getRequiredConverters());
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
  public CallHistoryDao getCallHistoryDao() {
    // The fast path skips the lock once the DAO exists. The second check under the lock stops two
    // threads from each building one.
    if (_callHistoryDao != null) {
      return _callHistoryDao;
    } else {
      synchronized(this) {
        if(_callHistoryDao == null) {
          _callHistoryDao = new CallHistoryDao_Impl(this);
        }
        return _callHistoryDao;
      }
    }
  }
}
