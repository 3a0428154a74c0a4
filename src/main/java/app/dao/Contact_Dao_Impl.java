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
import app.calls.OrganizationContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Maps OrganizationContact rows in contact_table. Placeholder indexes follow the insert column
 * list, and the reader finds columns by name.
 */
public final class Contact_Dao_Impl implements ContactDao {
  private final u_2 __db;

  private final i_2<OrganizationContact> __insertionAdapterOfOrganizationContact;

  private final d0_2 __preparedStmtOfClear;

  public Contact_Dao_Impl(final u_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfOrganizationContact = new i_2<OrganizationContact>(__db) {
      @Override
      public String e() {
        // INSERT OR REPLACE overwrites a row that clashes on a unique key, so saving a contact
        // again updates it instead of failing.
        return "INSERT OR REPLACE INTO `contact_table` (`first_name`,`last_name`,`work_number`,`home_number`,`cell_number`,`id`,`company_name`,`company_title`,`work_address`,`home_address`,`website`,`email`,`custom_numbers`,`extension`,`presence`,`tags`,`chatAvailable`,`callHistoryFormattedNumber`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void i(final m_2 statement, final OrganizationContact entity) {
        if (entity.getFirstName() == null) {
          statement.P(1);
        } else {
          statement.l(1, entity.getFirstName());
        }
        if (entity.getLastName() == null) {
          statement.P(2);
        } else {
          statement.l(2, entity.getLastName());
        }
        if (entity.getWorkNumber() == null) {
          statement.P(3);
        } else {
          statement.l(3, entity.getWorkNumber());
        }
        if (entity.getHomeNumber() == null) {
          statement.P(4);
        } else {
          statement.l(4, entity.getHomeNumber());
        }
        if (entity.getCellNumber() == null) {
          statement.P(5);
        } else {
          statement.l(5, entity.getCellNumber());
        }
        // The id is bound as a number with no null case, and the reader reads it back with getInt
        // without an isNull check.
        statement.x(6, entity.getId());
        if (entity.getCompanyName() == null) {
          statement.P(7);
        } else {
          statement.l(7, entity.getCompanyName());
        }
        if (entity.getCompanyTitle() == null) {
          statement.P(8);
        } else {
          statement.l(8, entity.getCompanyTitle());
        }
        if (entity.getWorkAddress() == null) {
          statement.P(9);
        } else {
          statement.l(9, entity.getWorkAddress());
        }
        if (entity.getHomeAddress() == null) {
          statement.P(10);
        } else {
          statement.l(10, entity.getHomeAddress());
        }
        // The websites and emails lists are stored as JSON text in the singular website and email
        // columns. Column names differ from field names here and in the reader.
        final String _tmp = JsonUtils.listToJson(entity.websites);
        if (_tmp == null) {
          statement.P(11);
        } else {
          statement.l(11, _tmp);
        }
        final String _tmp_1 = JsonUtils.listToJson(entity.emails);
        if (_tmp_1 == null) {
          statement.P(12);
        } else {
          statement.l(12, _tmp_1);
        }
        // customNumbers and tags are stored as plain strings with no JSON conversion, unlike
        // websites and emails.
        if (entity.customNumbers == null) {
          statement.P(13);
        } else {
          statement.l(13, entity.customNumbers);
        }
        if (entity.getExtension() == null) {
          statement.P(14);
        } else {
          statement.l(14, entity.getExtension());
        }
        // presence is written as a number with no null case.
        statement.x(15, entity.presence);
        if (entity.tags == null) {
          statement.P(16);
        } else {
          statement.l(16, entity.tags);
        }
        // chatAvailable is stored as 1 or 0, and any non-zero value reads back as true.
        statement.x(17, entity.isChatAvailable() ? 1 : 0);
        if (entity.callHistoryFormattedNumber == null) {
          statement.P(18);
        } else {
          statement.l(18, entity.callHistoryFormattedNumber);
        }
      }
    };
    this.__preparedStmtOfClear = new d0_2(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM contact_table";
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
  public void insert(final OrganizationContact contact) {
    // A single contact goes in between e() and C(). i() in finally runs even if the insert throws,
    // and a throw skips C().
    this.__db.d();
    this.__db.e();
    try {
      this.__insertionAdapterOfOrganizationContact.k(contact);
      this.__db.C();
    } finally {
      this.__db.i();
    }
  }

  @Override
  public void clear() {
    this.__db.d();
    // The statement is taken before e() and handed back through h() in finally, after i(), even
    // when the delete fails.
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
  public LiveData<List<OrganizationContact>> getAll() {
    // Under SQLite ordering, rows whose first_name is NULL sort before all named contacts in
    // ascending order.
    final String _sql = "SELECT * FROM contact_table ORDER BY first_name ASC";
    final x_2 _statement = x_2.f(_sql, 0);
    return this.__db.l().e(new String[]{"contact_table"}, false, new Callable<List<OrganizationContact>>() {
      @Override
      public List<OrganizationContact> call() throws Exception {
        // The cursor is closed in finally, so it is released even if a read or list parse throws.
        final Cursor _cursor = b_2.b(__db, _statement, false, null);
        try {
          // Indexes are looked up by name once before the loop, so the column order of SELECT *
          // does not matter.
          final int _cursorIndexOfFirstName = a_2.d(_cursor, "first_name");
          final int _cursorIndexOfLastName = a_2.d(_cursor, "last_name");
          final int _cursorIndexOfWorkNumber = a_2.d(_cursor, "work_number");
          final int _cursorIndexOfHomeNumber = a_2.d(_cursor, "home_number");
          final int _cursorIndexOfCellNumber = a_2.d(_cursor, "cell_number");
          final int _cursorIndexOfId = a_2.d(_cursor, "id");
          final int _cursorIndexOfCompanyName = a_2.d(_cursor, "company_name");
          final int _cursorIndexOfCompanyTitle = a_2.d(_cursor, "company_title");
          final int _cursorIndexOfWorkAddress = a_2.d(_cursor, "work_address");
          final int _cursorIndexOfHomeAddress = a_2.d(_cursor, "home_address");
          // The website and email columns feed the websites and emails fields.
          final int _cursorIndexOfWebsites = a_2.d(_cursor, "website");
          final int _cursorIndexOfEmails = a_2.d(_cursor, "email");
          final int _cursorIndexOfCustomNumbers = a_2.d(_cursor, "custom_numbers");
          final int _cursorIndexOfExtension = a_2.d(_cursor, "extension");
          final int _cursorIndexOfPresence = a_2.d(_cursor, "presence");
          final int _cursorIndexOfTags = a_2.d(_cursor, "tags");
          final int _cursorIndexOfChatAvailable = a_2.d(_cursor, "chatAvailable");
          final int _cursorIndexOfCallHistoryFormattedNumber = a_2.d(_cursor, "callHistoryFormattedNumber");
          // Pre-sized to the row count. An empty table gives an empty list, never null.
          final List<OrganizationContact> _result = new ArrayList<OrganizationContact>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OrganizationContact _item;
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
            // A NULL column passes null into parseStringList, and the field gets whatever that
            // returns.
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
            _tmpChatAvailable = _cursor.getInt(_cursorIndexOfChatAvailable) != 0;
            _item.setChatAvailable(_tmpChatAvailable);
            if (_cursor.isNull(_cursorIndexOfCallHistoryFormattedNumber)) {
              _item.callHistoryFormattedNumber = null;
            } else {
              _item.callHistoryFormattedNumber = _cursor.getString(_cursorIndexOfCallHistoryFormattedNumber);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // finalize runs when the callable is garbage collected, so _statement.s() follows the
      // lifetime of the observed query.
      @Override
      protected void finalize() {
        _statement.s();
      }
    });
  }
}
