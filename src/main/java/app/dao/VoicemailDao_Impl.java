/*
 * Implements VoicemailDao on a RoomDatabase. One insertion adapter and one shared delete statement
 * are built in the constructor and reused by every write. insertAll and insert both go through the
 * same adapter, each in its own blocking transaction, and clear wipes voicemail_table the same
 * way. getAll returns LiveData that re-reads the table by record_time descending whenever it
 * changes while observed. All columns except is_forwarded are plain strings, so no conversion
 * helpers are involved.
 */
package app.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import app.calls.Voicemail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class VoicemailDao_Impl implements VoicemailDao {
  private final RoomDatabase __db;

  /**
   * INSERT with nine placeholders and the binder that fills them from one Voicemail's public
   * fields; shared by insert and insertAll.
   */
  private final EntityInsertionAdapter<Voicemail> __insertionAdapterOfVoicemail;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public VoicemailDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVoicemail = new EntityInsertionAdapter<Voicemail>(__db) {
      @Override
      public String createQuery() {
        // index is backticked because it is an SQL keyword; the SELECT * in getAll never has to
        // name it. OR REPLACE makes a voicemail that clashes on a unique or primary-key constraint
        // overwrite the stored row.
        return "INSERT OR REPLACE INTO `voicemail_table` (`from_name`,`record_time`,`duration`,`vmail_url`,`transcription`,`index`,`from_number`,`is_forwarded`,`type`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Voicemail entity) {
        if (entity.fromName == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.fromName);
        }
        // record_time is bound as a string, so when it is stored as text, getAll's DESC ordering
        // compares characters; for example, "9" sorts above "10".
        if (entity.recordTime == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.recordTime);
        }
        if (entity.duration == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.duration);
        }
        if (entity.vmailUrl == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.vmailUrl);
        }
        if (entity.transcription == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.transcription);
        }
        if (entity.index == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.index);
        }
        if (entity.fromNumber == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.fromNumber);
        }
        // is_forwarded is the one non-string column, stored as 1 or 0 and read back as true for
        // any nonzero value.
        statement.bindLong(8, entity.isForwarded ? 1 : 0);
        if (entity.type == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.type);
        }
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM voicemail_table";
        return _query;
      }
    };
  }

  /**
   * No converter classes are declared; every field binds directly.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insertAll(final List<Voicemail> voicemails) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // The whole list goes in one transaction. If any row throws, the success mark is skipped and
      // endTransaction rolls back every row of this call.
      this.__insertionAdapterOfVoicemail.insert(voicemails);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void insert(final Voicemail voicemail) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // Single-row path through the same adapter, wrapped in its own transaction.
      this.__insertionAdapterOfVoicemail.insert(voicemail);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void clear() {
    this.__db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally after it ends, so the shared
    // statement is returned even if the delete throws.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfClear.acquire();
    this.__db.beginTransaction();
    try {
      // Removes all voicemails; after commit, an observed getAll re-runs and emits an empty list.
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public LiveData<List<Voicemail>> getAll() {
    final String _sql = "SELECT * FROM voicemail_table ORDER BY record_time DESC";
    // Zero bind arguments; this pooled query object is reused by every re-run of the callable.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only writes to voicemail_table invalidate this LiveData; false means the callable runs
    // outside a transaction.
    return this.__db.getInvalidationTracker().createLiveData(new String[]{"voicemail_table"}, false, new Callable<List<Voicemail>>() {
      @Override
      public List<Voicemail> call() throws Exception {
        // Each run opens a fresh, uncopied cursor without a cancellation signal and closes it in
        // finally.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are looked up by name; a missing column makes this run throw.
          final int _cursorIndexOfFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "from_name");
          final int _cursorIndexOfRecordTime = CursorUtil.getColumnIndexOrThrow(_cursor, "record_time");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfVmailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "vmail_url");
          final int _cursorIndexOfTranscription = CursorUtil.getColumnIndexOrThrow(_cursor, "transcription");
          final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
          final int _cursorIndexOfFromNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "from_number");
          final int _cursorIndexOfIsForwarded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_forwarded");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          // Presized to the row count; an empty table yields an empty list, not null.
          final List<Voicemail> _result = new ArrayList<Voicemail>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Voicemail _item;
            final String _tmpFromName;
            if (_cursor.isNull(_cursorIndexOfFromName)) {
              _tmpFromName = null;
            } else {
              _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
            }
            final String _tmpRecordTime;
            if (_cursor.isNull(_cursorIndexOfRecordTime)) {
              _tmpRecordTime = null;
            } else {
              _tmpRecordTime = _cursor.getString(_cursorIndexOfRecordTime);
            }
            final String _tmpDuration;
            if (_cursor.isNull(_cursorIndexOfDuration)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
            }
            final String _tmpVmailUrl;
            if (_cursor.isNull(_cursorIndexOfVmailUrl)) {
              _tmpVmailUrl = null;
            } else {
              _tmpVmailUrl = _cursor.getString(_cursorIndexOfVmailUrl);
            }
            final String _tmpTranscription;
            if (_cursor.isNull(_cursorIndexOfTranscription)) {
              _tmpTranscription = null;
            } else {
              _tmpTranscription = _cursor.getString(_cursorIndexOfTranscription);
            }
            final String _tmpIndex;
            if (_cursor.isNull(_cursorIndexOfIndex)) {
              _tmpIndex = null;
            } else {
              _tmpIndex = _cursor.getString(_cursorIndexOfIndex);
            }
            final String _tmpFromNumber;
            if (_cursor.isNull(_cursorIndexOfFromNumber)) {
              _tmpFromNumber = null;
            } else {
              _tmpFromNumber = _cursor.getString(_cursorIndexOfFromNumber);
            }
            final boolean _tmpIsForwarded;
            _tmpIsForwarded = _cursor.getInt(_cursorIndexOfIsForwarded) != 0;
            final String _tmpType;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmpType = null;
            } else {
              _tmpType = _cursor.getString(_cursorIndexOfType);
            }
            // Arguments follow the constructor's parameter order, not the column order: fromNumber
            // comes before transcription and index here. Since all three are strings, a swapped
            // order would still compile.
            _item = new Voicemail(_tmpFromName,_tmpRecordTime,_tmpDuration,_tmpVmailUrl,_tmpFromNumber,_tmpTranscription,_tmpIndex,_tmpIsForwarded,_tmpType);
            // Appended in cursor order, so the list keeps the record_time DESC order.
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // finalize runs when the callable is garbage collected, so _statement.release() follows the
      // lifetime of the observed query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
