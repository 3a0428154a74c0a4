/*
 * Implements CallHistoryDao on a RoomDatabase. The constructor builds one insertion adapter and
 * one shared delete statement, which the write methods reuse on every call. insert and clear block
 * the calling thread, and each runs in its own transaction. getAll returns LiveData whose callable
 * re-reads the whole table whenever the invalidation tracker sees a change to call_history_table
 * while observed. Rows map field by field, with the date and contact columns converted to and from
 * strings by JsonUtils.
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

import app.call.JsonUtils;
import app.calls.CallRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class CallHistoryDao_Impl implements CallHistoryDao {
  private final RoomDatabase __db;

  /**
   * Pairs the INSERT statement with the binder that fills its 14 placeholders from one CallRecord;
   * insert runs it once for each record in the list.
   */
  private final EntityInsertionAdapter<CallRecord> __insertionAdapterOfCallRecord;

  /**
   * One compiled DELETE reused by clear, which must release it after each use so the next call can
   * acquire it again.
   */
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public CallHistoryDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCallRecord = new EntityInsertionAdapter<CallRecord>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE deletes any existing row that violates a unique or primary-key constraint and
        // inserts the new one, so re-inserting a record overwrites it rather than failing. The
        // column order here fixes the placeholder indexes used in bind.
        return "INSERT OR REPLACE INTO `call_history_table` (`isRefreshed`,`currentDate`,`duration`,`time`,`type`,`name`,`number`,`domain`,`contact`,`queueName`,`byAction`,`bySub`,`byDomain`,`origDomain`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final CallRecord entity) {
        // Column isRefreshed stores isAscending() as 1 or 0; getAll turns any nonzero value back
        // into true.
        statement.bindLong(1, entity.isAscending() ? 1 : 0);
        // A null string from JsonUtils is stored as SQL NULL, and getAll passes that null straight
        // to JsonUtils.parseDate.
        final String _tmp = JsonUtils.dateToJson(entity.getTimestamp());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _tmp);
        }
        statement.bindLong(3, entity.getDuration());
        // The time column that getAll sorts on is filled from getStartTime(), bound as a string.
        if (entity.getStartTime() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getStartTime());
        }
        statement.bindLong(5, entity.getCallType());
        if (entity.name == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.name);
        }
        if (entity.number == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.number);
        }
        if (entity.domain == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.domain);
        }
        // The contact object is stored as the string contactToJson returns and rebuilt by
        // JsonUtils.parseContact on read.
        final String _tmp_1 = JsonUtils.contactToJson(entity.contact);
        if (_tmp_1 == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _tmp_1);
        }
        if (entity.getQueueName() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getQueueName());
        }
        if (entity.getByAction() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getByAction());
        }
        if (entity.getBySub() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getBySub());
        }
        if (entity.getByDomain() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getByDomain());
        }
        if (entity.getOrigDomain() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getOrigDomain());
        }
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM call_history_table";
        return _query;
      }
    };
  }

  /**
   * No converter classes are declared; the date and contact conversions are called inline through
   * JsonUtils instead.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final List<CallRecord> callRecords) {
    // Throws when called inside a suspending transaction, where a blocking DAO call is not
    // allowed.
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // All records go in one transaction. If any row throws, the success mark is never set and
      // endTransaction rolls back the whole batch; an empty list commits an empty transaction.
      this.__insertionAdapterOfCallRecord.insert(callRecords);
      this.__db.setTransactionSuccessful();
    } finally {
      // Runs even on exceptions, so the transaction is always closed; it commits only when
      // setTransactionSuccessful was reached.
      this.__db.endTransaction();
    }
  }

  @Override
  public void clear() {
    this.__db.assertNotSuspendingTransaction();
    // Acquired before the transaction starts and released in finally after it ends, so the shared
    // statement is returned even if the delete throws.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfClear.acquire();
    this.__db.beginTransaction();
    try {
      // Deletes every row; once committed, an observed getAll LiveData re-runs its query and emits
      // an empty list.
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public LiveData<List<CallRecord>> getAll() {
    final String _sql = "SELECT * FROM call_history_table ORDER BY time DESC";
    // Zero bind arguments; this single pooled query object is reused by every later run of the
    // callable below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table array names the writes that invalidate this LiveData; false means each re-run is
    // not wrapped in a transaction.
    return this.__db.getInvalidationTracker().createLiveData(new String[]{"call_history_table"}, false, new Callable<List<CallRecord>>() {
      @Override
      public List<CallRecord> call() throws Exception {
        // Each run opens a fresh cursor, not copied and with no cancellation signal, and closes it
        // in finally.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, so the table's column order does not matter; a missing
          // column makes this run throw.
          final int _cursorIndexOfIsRefreshed = CursorUtil.getColumnIndexOrThrow(_cursor, "isRefreshed");
          final int _cursorIndexOfCurrentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "currentDate");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "domain");
          final int _cursorIndexOfContact = CursorUtil.getColumnIndexOrThrow(_cursor, "contact");
          final int _cursorIndexOfQueueName = CursorUtil.getColumnIndexOrThrow(_cursor, "queueName");
          final int _cursorIndexOfByAction = CursorUtil.getColumnIndexOrThrow(_cursor, "byAction");
          final int _cursorIndexOfBySub = CursorUtil.getColumnIndexOrThrow(_cursor, "bySub");
          final int _cursorIndexOfByDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "byDomain");
          final int _cursorIndexOfOrigDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "origDomain");
          // Presized to the row count; an empty table yields an empty list, not null.
          final List<CallRecord> _result = new ArrayList<CallRecord>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CallRecord _item;
            _item = new CallRecord();
            final boolean _tmpIsAscending;
            _tmpIsAscending = _cursor.getInt(_cursorIndexOfIsRefreshed) != 0;
            _item.setAscending(_tmpIsAscending);
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfCurrentDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfCurrentDate);
            }
            // A NULL currentDate reaches parseDate as null, so parseDate decides the timestamp of
            // such rows.
            _item.setTimestamp(JsonUtils.parseDate(_tmp));
            final int _tmpDuration;
            // Integer columns such as duration and type are read without a null check, unlike the
            // string columns.
            _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
            _item.setDuration(_tmpDuration);
            final String _tmpStartTime;
            if (_cursor.isNull(_cursorIndexOfTime)) {
              _tmpStartTime = null;
            } else {
              _tmpStartTime = _cursor.getString(_cursorIndexOfTime);
            }
            _item.setStartTime(_tmpStartTime);
            final int _tmpCallType;
            _tmpCallType = _cursor.getInt(_cursorIndexOfType);
            _item.setCallType(_tmpCallType);
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursor.isNull(_cursorIndexOfNumber)) {
              _item.number = null;
            } else {
              _item.number = _cursor.getString(_cursorIndexOfNumber);
            }
            if (_cursor.isNull(_cursorIndexOfDomain)) {
              _item.domain = null;
            } else {
              _item.domain = _cursor.getString(_cursorIndexOfDomain);
            }
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfContact)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfContact);
            }
            // A NULL contact column passes null to parseContact, mirroring the null case in bind.
            _item.contact = JsonUtils.parseContact(_tmp_1);
            final String _tmpQueueName;
            if (_cursor.isNull(_cursorIndexOfQueueName)) {
              _tmpQueueName = null;
            } else {
              _tmpQueueName = _cursor.getString(_cursorIndexOfQueueName);
            }
            _item.setQueueName(_tmpQueueName);
            final String _tmpByAction;
            if (_cursor.isNull(_cursorIndexOfByAction)) {
              _tmpByAction = null;
            } else {
              _tmpByAction = _cursor.getString(_cursorIndexOfByAction);
            }
            _item.setByAction(_tmpByAction);
            final String _tmpBySub;
            if (_cursor.isNull(_cursorIndexOfBySub)) {
              _tmpBySub = null;
            } else {
              _tmpBySub = _cursor.getString(_cursorIndexOfBySub);
            }
            _item.setBySub(_tmpBySub);
            final String _tmpByDomain;
            if (_cursor.isNull(_cursorIndexOfByDomain)) {
              _tmpByDomain = null;
            } else {
              _tmpByDomain = _cursor.getString(_cursorIndexOfByDomain);
            }
            _item.setByDomain(_tmpByDomain);
            final String _tmpOrigDomain;
            if (_cursor.isNull(_cursorIndexOfOrigDomain)) {
              _tmpOrigDomain = null;
            } else {
              _tmpOrigDomain = _cursor.getString(_cursorIndexOfOrigDomain);
            }
            _item.setOrigDomain(_tmpOrigDomain);
            // Rows are appended in cursor order, so the list keeps the time DESC order from the
            // query.
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // finalize runs when the callable is garbage collected, so _statement.release() is tied to the
      // lifetime of the observed query, not to each call.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
