package com.lanralin.snapmobileandroid.data;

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

import app.dao.VoicemailDao;
import app.dao.VoicemailDao_Impl;

/**
 * Holds one table, voicemail_table, and hands out a single VoicemailDao_Impl tied to this
 * instance.
 */
@SuppressWarnings({"unchecked", "PMD"})
public final class VoicemailDatabase_Impl extends VoicemailDatabase {
  // Volatile so that the unlocked read in getVoicemailDao never sees a partly built object.
  private volatile VoicemailDao _voicemailDao;

  @Override
  protected j_2 h(b1.f_2 config) {
    final w_2 _openCallback = new w_2(config, new w_2.b_2(2) {
      @Override
      public void a(i_2 _db) {
        // record_time alone is the key, so two voicemails with the same record_time text share a
        // row. `index` needs backticks because INDEX is an SQL keyword. duration is TEXT here, not
        // INTEGER.
        _db.k("CREATE TABLE IF NOT EXISTS `voicemail_table` (`from_name` TEXT, `record_time` TEXT NOT NULL, `duration` TEXT, `vmail_url` TEXT NOT NULL, `transcription` TEXT, `index` TEXT, `from_number` TEXT, `is_forwarded` INTEGER NOT NULL, `type` TEXT, PRIMARY KEY(`record_time`))");
        _db.k("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps one row with id 42. The hash must equal the first string passed
        // after the callback.
        _db.k("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c0f33becf56060cbebc0ce151b67a1c9')");
      }

      @Override
      public void b(i_2 _db) {
        _db.k("DROP TABLE IF EXISTS `voicemail_table`");
        if (VoicemailDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = VoicemailDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ((u_2.b_2) VoicemailDatabase_Impl.this.h.get(_i)).b(_db);
          }
        }
      }

      @Override
      public void c(i_2 _db) {
        if (VoicemailDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = VoicemailDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ((u_2.b_2) VoicemailDatabase_Impl.this.h.get(_i)).a(_db);
          }
        }
      }

      @Override
      public void d(i_2 _db) {
        // a is set before v and the h entries run, so any of them that read a already see this
        // connection.
        VoicemailDatabase_Impl.this.a = _db;
        VoicemailDatabase_Impl.this.v(_db);
        if (VoicemailDatabase_Impl.this.h != null) {
          for (int _i = 0, _size = VoicemailDatabase_Impl.this.h.size(); _i < _size; _i++) {
            ((u_2.b_2) VoicemailDatabase_Impl.this.h.get(_i)).c(_db);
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
        // Capacity 9 is the column count. record_time has key position 1. vmail_url and
        // is_forwarded are marked true to match their NOT NULL.
        final HashMap<String, d1.d_2.a_2> _columnsVoicemailTable = new HashMap<String, d1.d_2.a_2>(9);
        _columnsVoicemailTable.put("from_name", new d1.d_2.a_2("from_name", "TEXT", false, 0, null, 1));
        _columnsVoicemailTable.put("record_time", new d1.d_2.a_2("record_time", "TEXT", true, 1, null, 1));
        _columnsVoicemailTable.put("duration", new d1.d_2.a_2("duration", "TEXT", false, 0, null, 1));
        _columnsVoicemailTable.put("vmail_url", new d1.d_2.a_2("vmail_url", "TEXT", true, 0, null, 1));
        _columnsVoicemailTable.put("transcription", new d1.d_2.a_2("transcription", "TEXT", false, 0, null, 1));
        _columnsVoicemailTable.put("index", new d1.d_2.a_2("index", "TEXT", false, 0, null, 1));
        _columnsVoicemailTable.put("from_number", new d1.d_2.a_2("from_number", "TEXT", false, 0, null, 1));
        _columnsVoicemailTable.put("is_forwarded", new d1.d_2.a_2("is_forwarded", "INTEGER", true, 0, null, 1));
        _columnsVoicemailTable.put("type", new d1.d_2.a_2("type", "TEXT", false, 0, null, 1));
        final HashSet<d1.d_2.c_2> _foreignKeysVoicemailTable = new HashSet<d1.d_2.c_2>(0);
        final HashSet<d1.d_2.e_2> _indicesVoicemailTable = new HashSet<d1.d_2.e_2>(0);
        final d1.d_2 _infoVoicemailTable = new d1.d_2("voicemail_table", _columnsVoicemailTable, _foreignKeysVoicemailTable, _indicesVoicemailTable);
        final d1.d_2 _existingVoicemailTable = d1.d_2.a(_db, "voicemail_table");
        // A mismatch returns false naming Voicemail with both descriptions, so the CREATE
        // statement and this map must change together.
        if (!_infoVoicemailTable.equals(_existingVoicemailTable)) {
          return new w_2.c_2(false, "voicemail_table(com.lanralin.snapmobileandroid.models.Voicemail).\n"
                  + " Expected:\n" + _infoVoicemailTable + "\n"
                  + " Found:\n" + _existingVoicemailTable);
        }
        return new w_2.c_2(true, null);
      }
    }, "c0f33becf56060cbebc0ce151b67a1c9", "811766fffc64d6ffb559766e77131666");
    final j_2.b_2 _sqliteConfig = j_2.b_2.a(config.a).d(config.b).c(_openCallback).b();
    final j_2 _helper = config.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected o_2 g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists only voicemail_table, the one table created in a().
    return new o_2(this, _shadowTablesMap, _viewTables, "voicemail_table");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> p() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(VoicemailDao.class, VoicemailDao_Impl.getRequiredConverters());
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
  public VoicemailDao getVoicemailDao() {
    // The fast path skips the lock once the DAO exists. The second check under the lock stops two
    // threads from each building one.
    if (_voicemailDao != null) {
      return _voicemailDao;
    } else {
      synchronized(this) {
        if(_voicemailDao == null) {
          _voicemailDao = new VoicemailDao_Impl(this);
        }
        return _voicemailDao;
      }
    }
  }
}
