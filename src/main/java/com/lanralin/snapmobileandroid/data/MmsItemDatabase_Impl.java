package com.lanralin.snapmobileandroid.data;

import app.dao.MmsItemDao;
import app.dao.MmsItemDao_Impl;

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
 * Holds one table, mms_item_table, and hands out a single MmsItemDao_Impl tied to this instance.
 */
@SuppressWarnings({"unchecked", "PMD"})
public final class MmsItemDatabase_Impl extends MmsItemDatabase {
  // Volatile so that the unlocked read in getMmsItemDao never sees a partly built object.
  private volatile MmsItemDao _mmsItemDao;

  @Override
  protected j_2 h(b1.f_2 config) {
    final w_2 _openCallback = new w_2(config, new w_2.b_2(1) {
      @Override
      public void a(i_2 _db) {
        // content_uri alone is the key, so saving a second item with the same URI hits the
        // existing row. is_video is stored as a NOT NULL INTEGER.
        _db.k("CREATE TABLE IF NOT EXISTS `mms_item_table` (`content_uri` TEXT NOT NULL, `date_modified` INTEGER NOT NULL, `is_video` INTEGER NOT NULL, `relative_path` TEXT, `name` TEXT, `duration` INTEGER NOT NULL, `size` INTEGER NOT NULL, PRIMARY KEY(`content_uri`))");
        _db.k("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps one row with id 42. The hash must equal the first string passed
        // after the callback.
        _db.k("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd6f3a4138faa95827fb2876bfbf8bc06')");
      }

      @Override
      public void b(i_2 _db) {
        _db.k("DROP TABLE IF EXISTS `mms_item_table`");
        if (MmsItemDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = MmsItemDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ((u_2.b_2) MmsItemDatabase_Impl.this.h.get(_i)).b(_db);
          }
        }
      }

      @Override
      public void c(i_2 _db) {
        if (MmsItemDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = MmsItemDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ((u_2.b_2) MmsItemDatabase_Impl.this.h.get(_i)).a(_db);
          }
        }
      }

      @Override
      public void d(i_2 _db) {
        // a is set before v and the h entries run, so any of them that read a already see this
        // connection.
        MmsItemDatabase_Impl.this.a = _db;
        MmsItemDatabase_Impl.this.v(_db);
        if (MmsItemDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = MmsItemDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ((u_2.b_2) MmsItemDatabase_Impl.this.h.get(_i)).c(_db);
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
        // Capacity 7 is the column count. content_uri carries key position 1, and every other
        // column carries 0.
        final HashMap<String, d1.d_2.a_2> _columnsMmsItemTable = new HashMap<String, d1.d_2.a_2>(7);
        _columnsMmsItemTable.put("content_uri", new d1.d_2.a_2("content_uri", "TEXT", true, 1, null, 1));
        _columnsMmsItemTable.put("date_modified", new d1.d_2.a_2("date_modified", "INTEGER", true, 0, null, 1));
        _columnsMmsItemTable.put("is_video", new d1.d_2.a_2("is_video", "INTEGER", true, 0, null, 1));
        _columnsMmsItemTable.put("relative_path", new d1.d_2.a_2("relative_path", "TEXT", false, 0, null, 1));
        _columnsMmsItemTable.put("name", new d1.d_2.a_2("name", "TEXT", false, 0, null, 1));
        _columnsMmsItemTable.put("duration", new d1.d_2.a_2("duration", "INTEGER", true, 0, null, 1));
        _columnsMmsItemTable.put("size", new d1.d_2.a_2("size", "INTEGER", true, 0, null, 1));
        final HashSet<d1.d_2.c_2> _foreignKeysMmsItemTable = new HashSet<d1.d_2.c_2>(0);
        final HashSet<d1.d_2.e_2> _indicesMmsItemTable = new HashSet<d1.d_2.e_2>(0);
        final d1.d_2 _infoMmsItemTable = new d1.d_2("mms_item_table", _columnsMmsItemTable, _foreignKeysMmsItemTable, _indicesMmsItemTable);
        final d1.d_2 _existingMmsItemTable = d1.d_2.a(_db, "mms_item_table");
        // A mismatch returns false naming MMSItem with both descriptions, so the CREATE statement
        // and this map must change together.
        if (!_infoMmsItemTable.equals(_existingMmsItemTable)) {
          return new w_2.c_2(false, "mms_item_table(com.lanralin.snapmobileandroid.models.MMSItem).\n"
                  + " Expected:\n" + _infoMmsItemTable + "\n"
                  + " Found:\n" + _existingMmsItemTable);
        }
        return new w_2.c_2(true, null);
      }
    }, "d6f3a4138faa95827fb2876bfbf8bc06", "5d436dd9b1258c47d6e6f2e24490a658");
    final j_2.b_2 _sqliteConfig = j_2.b_2.a(config.a).d(config.b).c(_openCallback).b();
    final j_2 _helper = config.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected o_2 g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists only mms_item_table, the one table created in a().
    return new o_2(this, _shadowTablesMap, _viewTables, "mms_item_table");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> p() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MmsItemDao.class, MmsItemDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends c1.a_2>> o() {
    final HashSet<Class<? extends c1.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends c1.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<c1.b_2> j(Map<Class<? extends c1.a_2>, c1.a_2> autoMigrationSpecs) {
    final List<c1.b_2> _autoMigrations = Arrays.asList(new c1.b_2[0]);
    return _autoMigrations;
  }

  @Override
  public MmsItemDao getMmsItemDao() {
    // The fast path skips the lock once the DAO exists. The second check under the lock stops two
    // threads from each building one.
    if (_mmsItemDao != null) {
      return _mmsItemDao;
    } else {
      synchronized(this) {
        if(_mmsItemDao == null) {
          _mmsItemDao = new MmsItemDao_Impl(this);
        }
        return _mmsItemDao;
      }
    }
  }
}
