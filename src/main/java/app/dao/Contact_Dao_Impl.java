/*
 * Implements ContactDao on a RoomDatabase. The constructor builds one insertion adapter and one
 * shared delete statement that later calls reuse. insert writes one contact and clear wipes
 * contact_table, each blocking and inside its own transaction. getAll returns LiveData that
 * re-reads the whole table, ordered by first_name, whenever contact_table changes while observed.
 * The website and email lists pass through JsonUtils as strings; every other field is bound and
 * read directly, with NULL columns mapped to null fields.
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
import app.calls.OrganizationContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class Contact_Dao_Impl implements ContactDao {
  private final RoomDatabase __db;

  /**
   * Holds the 18-placeholder INSERT and the binder that copies one OrganizationContact into it;
   * insert uses it once per call.
   */
  private final EntityInsertionAdapter<OrganizationContact> __insertionAdapterOfOrganizationContact;

  /**
   * Compiled DELETE shared across clear calls; each use must be followed by release.
   */
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public Contact_Dao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOrganizationContact = new EntityInsertionAdapter<OrganizationContact>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a contact that conflicts on a unique or primary-key constraint
        // overwrite the stored row instead of failing. The column list fixes the placeholder
        // numbers used in bind; for example, id is 6 and chatAvailable is 17.
        return "INSERT OR REPLACE INTO `contact_table` (`first_name`,`last_name`,`work_number`,`home_number`,`cell_number`,`id`,`company_name`,`company_title`,`work_address`,`home_address`,`website`,`email`,`custom_numbers`,`extension`,`presence`,`tags`,`chatAvailable`,`callHistoryFormattedNumber`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final OrganizationContact entity) {
        if (entity.getFirstName() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getFirstName());
        }
        if (entity.getLastName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getLastName());
        }
        if (entity.getWorkNumber() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getWorkNumber());
        }
        if (entity.getHomeNumber() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getHomeNumber());
        }
        if (entity.getCellNumber() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getCellNumber());
        }
        // id is bound as a long but read back with getInt, so only values within int range survive
        // a round trip unchanged.
        statement.bindLong(6, entity.getId());
        if (entity.getCompanyName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getCompanyName());
        }
        if (entity.getCompanyTitle() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCompanyTitle());
        }
        if (entity.getWorkAddress() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getWorkAddress());
        }
        if (entity.getHomeAddress() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getHomeAddress());
        }
        // The websites list is stored in the column named website, as the string
        // JsonUtils.listToJson returns; a null result becomes SQL NULL.
        final String _tmp = JsonUtils.listToJson(entity.websites);
        if (_tmp == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _tmp);
        }
        // Same conversion for emails into the email column; getAll reverses both with
        // JsonUtils.parseStringList.
        final String _tmp_1 = JsonUtils.listToJson(entity.emails);
        if (_tmp_1 == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, _tmp_1);
        }
        // customNumbers and tags are stored as raw strings with no conversion.
        if (entity.customNumbers == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.customNumbers);
        }
        if (entity.getExtension() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getExtension());
        }
        // presence is bound without a null check and read back with getInt.
        statement.bindLong(15, entity.presence);
        if (entity.tags == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.tags);
        }
        // chatAvailable is stored as 1 or 0; getAll reads any nonzero value as true.
        statement.bindLong(17, entity.isChatAvailable() ? 1 : 0);
        if (entity.callHistoryFormattedNumber == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.callHistoryFormattedNumber);
        }
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM contact_table";
        return _query;
      }
    };
  }

  /**
   * Declares no converter classes; the list conversions are called inline through JsonUtils.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final OrganizationContact contact) {
    // Throws if called inside a suspending transaction, where this blocking call is not allowed.
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // A single contact still runs in a transaction. If binding or the insert throws,
      // setTransactionSuccessful is skipped and endTransaction rolls it back.
      this.__insertionAdapterOfOrganizationContact.insert(contact);
      this.__db.setTransactionSuccessful();
    } finally {
      // In finally, so the transaction is closed on every path; it commits only after the success
      // mark.
      this.__db.endTransaction();
    }
  }

  @Override
  public void clear() {
    this.__db.assertNotSuspendingTransaction();
    // Acquired before and released after the transaction, in finally, so the shared statement is
    // returned even when the delete throws.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfClear.acquire();
    this.__db.beginTransaction();
    try {
      // Removes all contacts; after commit, an observed getAll re-runs and emits an empty list.
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public LiveData<List<OrganizationContact>> getAll() {
    // first_name ASC puts rows with a NULL first name before all others, since SQLite sorts NULL
    // lowest. Unless the column declares another collation, the binary collation also sorts
    // uppercase before lowercase, so "Zulu" comes before "alpha".
    final String _sql = "SELECT * FROM contact_table ORDER BY first_name ASC";
    // No bind arguments; this pooled query object is shared by every re-run of the callable.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only writes to contact_table invalidate this LiveData; false means the callable does not run
    // inside a transaction.
    return this.__db.getInvalidationTracker().createLiveData(new String[]{"contact_table"}, false, new Callable<List<OrganizationContact>>() {
      @Override
      public List<OrganizationContact> call() throws Exception {
        // Each run opens its own cursor, uncopied and without a cancellation signal, and closes it
        // in finally.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are resolved by column name; a column missing from the table makes this run
          // throw.
          final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "first_name");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "last_name");
          final int _cursorIndexOfWorkNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "work_number");
          final int _cursorIndexOfHomeNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "home_number");
          final int _cursorIndexOfCellNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "cell_number");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCompanyName = CursorUtil.getColumnIndexOrThrow(_cursor, "company_name");
          final int _cursorIndexOfCompanyTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "company_title");
          final int _cursorIndexOfWorkAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "work_address");
          final int _cursorIndexOfHomeAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "home_address");
          // The websites and emails fields are read from the website and email columns, matching
          // the names used in the INSERT.
          final int _cursorIndexOfWebsites = CursorUtil.getColumnIndexOrThrow(_cursor, "website");
          final int _cursorIndexOfEmails = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
          final int _cursorIndexOfCustomNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_numbers");
          final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
          final int _cursorIndexOfPresence = CursorUtil.getColumnIndexOrThrow(_cursor, "presence");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfChatAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "chatAvailable");
          final int _cursorIndexOfCallHistoryFormattedNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "callHistoryFormattedNumber");
          // Presized to the row count; an empty table gives an empty list rather than null.
          final List<OrganizationContact> _result = new ArrayList<OrganizationContact>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OrganizationContact _item;
            // Each row starts from a no-argument OrganizationContact and is filled through setters
            // and public fields.
            _item = new OrganizationContact();
            final String _tmpFirstName;
            if (_cursor.isNull(_cursorIndexOfFirstName)) {
              _tmpFirstName = null;
            } else {
              _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
            }
            _item.setFirstName(_tmpFirstName);
            final String _tmpLastName;
            if (_cursor.isNull(_cursorIndexOfLastName)) {
              _tmpLastName = null;
            } else {
              _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
            }
            _item.setLastName(_tmpLastName);
            final String _tmpWorkNumber;
            if (_cursor.isNull(_cursorIndexOfWorkNumber)) {
              _tmpWorkNumber = null;
            } else {
              _tmpWorkNumber = _cursor.getString(_cursorIndexOfWorkNumber);
            }
            _item.setWorkNumber(_tmpWorkNumber);
            final String _tmpHomeNumber;
            if (_cursor.isNull(_cursorIndexOfHomeNumber)) {
              _tmpHomeNumber = null;
            } else {
              _tmpHomeNumber = _cursor.getString(_cursorIndexOfHomeNumber);
            }
            _item.setHomeNumber(_tmpHomeNumber);
            final String _tmpCellNumber;
            if (_cursor.isNull(_cursorIndexOfCellNumber)) {
              _tmpCellNumber = null;
            } else {
              _tmpCellNumber = _cursor.getString(_cursorIndexOfCellNumber);
            }
            _item.setCellNumber(_tmpCellNumber);
            // id, presence and chatAvailable are read as ints without a null check, unlike the
            // string columns around them.
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            final String _tmpCompanyName;
            if (_cursor.isNull(_cursorIndexOfCompanyName)) {
              _tmpCompanyName = null;
            } else {
              _tmpCompanyName = _cursor.getString(_cursorIndexOfCompanyName);
            }
            _item.setCompanyName(_tmpCompanyName);
            final String _tmpCompanyTitle;
            if (_cursor.isNull(_cursorIndexOfCompanyTitle)) {
              _tmpCompanyTitle = null;
            } else {
              _tmpCompanyTitle = _cursor.getString(_cursorIndexOfCompanyTitle);
            }
            _item.setCompanyTitle(_tmpCompanyTitle);
            final String _tmpWorkAddress;
            if (_cursor.isNull(_cursorIndexOfWorkAddress)) {
              _tmpWorkAddress = null;
            } else {
              _tmpWorkAddress = _cursor.getString(_cursorIndexOfWorkAddress);
            }
            _item.setWorkAddress(_tmpWorkAddress);
            final String _tmpHomeAddress;
            if (_cursor.isNull(_cursorIndexOfHomeAddress)) {
              _tmpHomeAddress = null;
            } else {
              _tmpHomeAddress = _cursor.getString(_cursorIndexOfHomeAddress);
            }
            _item.setHomeAddress(_tmpHomeAddress);
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfWebsites)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfWebsites);
            }
            // parseStringList receives null for a NULL column, so its null handling decides the
            // websites value; the same holds for emails below.
            _item.websites = JsonUtils.parseStringList(_tmp);
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfEmails)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfEmails);
            }
            _item.emails = JsonUtils.parseStringList(_tmp_1);
            if (_cursor.isNull(_cursorIndexOfCustomNumbers)) {
              _item.customNumbers = null;
            } else {
              _item.customNumbers = _cursor.getString(_cursorIndexOfCustomNumbers);
            }
            final String _tmpExtension;
            if (_cursor.isNull(_cursorIndexOfExtension)) {
              _tmpExtension = null;
            } else {
              _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
            }
            _item.setExtension(_tmpExtension);
            _item.presence = _cursor.getInt(_cursorIndexOfPresence);
            if (_cursor.isNull(_cursorIndexOfTags)) {
              _item.tags = null;
            } else {
              _item.tags = _cursor.getString(_cursorIndexOfTags);
            }
            final boolean _tmpChatAvailable;
            // Any nonzero stored value counts as chat available.
            _tmpChatAvailable = _cursor.getInt(_cursorIndexOfChatAvailable) != 0;
            _item.setChatAvailable(_tmpChatAvailable);
            if (_cursor.isNull(_cursorIndexOfCallHistoryFormattedNumber)) {
              _item.callHistoryFormattedNumber = null;
            } else {
              _item.callHistoryFormattedNumber = _cursor.getString(_cursorIndexOfCallHistoryFormattedNumber);
            }
            // Rows are appended in cursor order, keeping the first_name ordering of the query.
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
