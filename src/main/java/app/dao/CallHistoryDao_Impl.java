package app.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import b1.d0_2;
import b1.i_2;
import b1.u_2;
import b1.x_2;

import d1.a_2;
import d1.b_2;

import f1.m_2;

import app.call.JsonUtils;
import app.calls.CallRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Maps CallRecord rows in call_history_table. Each placeholder index in the insert must match its
 * position in the column list, while the reader finds columns by name.
 */
public final class CallHistoryDao_Impl implements CallHistoryDao {
  private final u_2 __db;

  private final i_2<CallRecord> __insertionAdapterOfCallRecord;

  private final d0_2 __preparedStmtOfClear;

  public CallHistoryDao_Impl(final u_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfCallRecord = new i_2<CallRecord>(__db) {
      @Override
      public String e() {
        // INSERT OR REPLACE means a record that clashes with an existing row on a unique key
        // overwrites that row instead of failing the batch.
        return "INSERT OR REPLACE INTO `call_history_table` (`isRefreshed`,`currentDate`,`duration`,`time`,`type`,`name`,`number`,`domain`,`contact`,`queueName`,`byAction`,`bySub`,`byDomain`,`origDomain`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void i(final m_2 statement, final CallRecord entity) {
        // The isAscending flag is stored in the isRefreshed column as 1 or 0, and the reader turns
        // any non-zero value back into true.
        statement.x(1, entity.isAscending() ? 1 : 0);
        // The timestamp is stored as JsonUtils text. A null result is written as a SQL NULL, not
        // as a string.
        final String _tmp = JsonUtils.dateToJson(entity.getTimestamp());
        if (_tmp == null) {
          statement.P(2);
        } else {
          statement.l(2, _tmp);
        }
        statement.x(3, entity.getDuration());
        if (entity.getStartTime() == null) {
          statement.P(4);
        } else {
          statement.l(4, entity.getStartTime());
        }
        statement.x(5, entity.getCallType());
        if (entity.name == null) {
          statement.P(6);
        } else {
          statement.l(6, entity.name);
        }
        if (entity.number == null) {
          statement.P(7);
        } else {
          statement.l(7, entity.number);
        }
        if (entity.domain == null) {
          statement.P(8);
        } else {
          statement.l(8, entity.domain);
        }
        // contact is held as JSON text in a single column and rebuilt by JsonUtils.parseContact
        // when read.
        final String _tmp_1 = JsonUtils.contactToJson(entity.contact);
        if (_tmp_1 == null) {
          statement.P(9);
        } else {
          statement.l(9, _tmp_1);
        }
        if (entity.getQueueName() == null) {
          statement.P(10);
        } else {
          statement.l(10, entity.getQueueName());
        }
        if (entity.getByAction() == null) {
          statement.P(11);
        } else {
          statement.l(11, entity.getByAction());
        }
        if (entity.getBySub() == null) {
          statement.P(12);
        } else {
          statement.l(12, entity.getBySub());
        }
        if (entity.getByDomain() == null) {
          statement.P(13);
        } else {
          statement.l(13, entity.getByDomain());
        }
        if (entity.getOrigDomain() == null) {
          statement.P(14);
        } else {
          statement.l(14, entity.getOrigDomain());
        }
      }
    };
    this.__preparedStmtOfClear = new d0_2(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM call_history_table";
        return _query;
      }
    };
  }

  /**
   * JsonUtils conversions are called inline in this class, so no converter classes are declared.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final List<CallRecord> callRecords) {
    // The whole list goes in between e() and C(). i() sits in finally so it runs even when a row
    // throws, and a throw skips C().
    this.__db.d();
    this.__db.e();
    try {
      this.__insertionAdapterOfCallRecord.j(callRecords);
      this.__db.C();
    } finally {
      this.__db.i();
    }
  }

  @Override
  public void clear() {
    this.__db.d();
    // The statement is taken before e() and handed back through h() in finally, after i(), whether
    // or not the delete succeeds.
    final m_2 _stmt = this.__preparedStmtOfClear.b();
    this.__db.e();
    try {
      _stmt.n();
      this.__db.C();
    } finally {
      this.__db.i();
      this.__preparedStmtOfClear.h(_stmt);
    }
  }

  @Override
  public LiveData<List<CallRecord>> getAll() {
    // Sorted on the time column, which holds the start time string, highest value first.
    final String _sql = "SELECT * FROM call_history_table ORDER BY time DESC";
    final x_2 _statement = x_2.f(_sql, 0);
    return this.__db.l().e(new String[]{"call_history_table"}, false, new Callable<List<CallRecord>>() {
      @Override
      public List<CallRecord> call() throws Exception {
        // The cursor is closed in finally, so it is released even if a column read or conversion
        // throws.
        final Cursor _cursor = b_2.b(__db, _statement, false, null);
        try {
          // Indexes are looked up by name once before the loop, so the column order of SELECT *
          // does not matter.
          final int _cursorIndexOfIsRefreshed = a_2.d(_cursor, "isRefreshed");
          final int _cursorIndexOfCurrentDate = a_2.d(_cursor, "currentDate");
          final int _cursorIndexOfDuration = a_2.d(_cursor, "duration");
          final int _cursorIndexOfTime = a_2.d(_cursor, "time");
          final int _cursorIndexOfType = a_2.d(_cursor, "type");
          final int _cursorIndexOfName = a_2.d(_cursor, "name");
          final int _cursorIndexOfNumber = a_2.d(_cursor, "number");
          final int _cursorIndexOfDomain = a_2.d(_cursor, "domain");
          final int _cursorIndexOfContact = a_2.d(_cursor, "contact");
          final int _cursorIndexOfQueueName = a_2.d(_cursor, "queueName");
          final int _cursorIndexOfByAction = a_2.d(_cursor, "byAction");
          final int _cursorIndexOfBySub = a_2.d(_cursor, "bySub");
          final int _cursorIndexOfByDomain = a_2.d(_cursor, "byDomain");
          final int _cursorIndexOfOrigDomain = a_2.d(_cursor, "origDomain");
          // Pre-sized to the row count. An empty table gives an empty list, never null.
          final List<CallRecord> _result = new ArrayList<CallRecord>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CallRecord _item;
            _item = new CallRecord();
            final boolean _tmpIsAscending;
            _tmpIsAscending = _cursor.getInt(_cursorIndexOfIsRefreshed) != 0;
            _item.setAscending(_tmpIsAscending);
            final String _tmp;
            // Checking isNull before getString keeps a SQL NULL as Java null, which is then passed
            // to JsonUtils.parseDate.
            if (_cursor.isNull(_cursorIndexOfCurrentDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfCurrentDate);
            }
            _item.setTimestamp(JsonUtils.parseDate(_tmp));
            final int _tmpDuration;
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
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // finalize runs when the callable is garbage collected, so _statement.s() is tied to the
      // lifetime of the observed query, not to each call.
      @Override
      protected void finalize() {
        _statement.s();
      }
    });
  }
}
