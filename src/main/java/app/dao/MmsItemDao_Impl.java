package app.dao;

import android.database.Cursor;
import android.net.Uri;

import androidx.lifecycle.LiveData;

import b1.d0_2;
import b1.i_2;
import b1.u_2;
import b1.x_2;

import d1.a_2;
import d1.b_2;

import f1.m_2;

import app.call.JsonUtils;
import app.calls.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Maps MediaItem rows in mms_item_table. Placeholder indexes follow the insert column list, and
 * the reader finds columns by name.
 */
public final class MmsItemDao_Impl implements MmsItemDao {
  private final u_2 __db;

  private final i_2<MediaItem> __insertionAdapterOfMediaItem;

  private final d0_2 __preparedStmtOfClear;

  public MmsItemDao_Impl(final u_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfMediaItem = new i_2<MediaItem>(__db) {
      @Override
      public String e() {
        return "INSERT OR REPLACE INTO `mms_item_table` (`content_uri`,`date_modified`,`is_video`,`relative_path`,`name`,`duration`,`size`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void i(final m_2 statement, final MediaItem entity) {
        // The content Uri is stored as text through JsonUtils.uriToString, and a null result
        // becomes SQL NULL.
        final String _tmp = JsonUtils.uriToString(entity.getContentUri());
        if (_tmp == null) {
          statement.P(1);
        } else {
          statement.l(1, _tmp);
        }
        // dateModified is stored as a number and read back with getLong, and getAll sorts on it.
        statement.x(2, entity.getDateModified());
        // is_video is stored as 1 or 0, and any non-zero value reads back as true.
        statement.x(3, entity.isVideo() ? 1 : 0);
        if (entity.getRelativePath() == null) {
          statement.P(4);
        } else {
          statement.l(4, entity.getRelativePath());
        }
        if (entity.getName() == null) {
          statement.P(5);
        } else {
          statement.l(5, entity.getName());
        }
        statement.x(6, entity.getDuration());
        statement.x(7, entity.getSize());
      }
    };
    this.__preparedStmtOfClear = new d0_2(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM mms_item_table";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void insert(final MediaItem mediaItem) {
    // A single item goes in between e() and C(). i() in finally runs even if the insert throws.
    this.__db.d();
    this.__db.e();
    try {
      this.__insertionAdapterOfMediaItem.k(mediaItem);
      this.__db.C();
    } finally {
      this.__db.i();
    }
  }

  @Override
  public void clear() {
    this.__db.d();
    // The statement is handed back through h() in finally, after i(), even when the delete fails.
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
  public LiveData<List<MediaItem>> getAll() {
    final String _sql = "SELECT * FROM mms_item_table ORDER BY date_modified DESC";
    final x_2 _statement = x_2.f(_sql, 0);
    return this.__db.l().e(new String[]{"mms_item_table"}, false, new Callable<List<MediaItem>>() {
      @Override
      public List<MediaItem> call() throws Exception {
        // The cursor is closed in finally, even if a read or Uri parse throws.
        final Cursor _cursor = b_2.b(__db, _statement, false, null);
        try {
          final int _cursorIndexOfContentUri = a_2.d(_cursor, "content_uri");
          final int _cursorIndexOfDateModified = a_2.d(_cursor, "date_modified");
          final int _cursorIndexOfIsVideo = a_2.d(_cursor, "is_video");
          final int _cursorIndexOfRelativePath = a_2.d(_cursor, "relative_path");
          final int _cursorIndexOfName = a_2.d(_cursor, "name");
          final int _cursorIndexOfDuration = a_2.d(_cursor, "duration");
          final int _cursorIndexOfSize = a_2.d(_cursor, "size");
          final List<MediaItem> _result = new ArrayList<MediaItem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MediaItem _item;
            final Uri _tmpContentUri;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfContentUri)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfContentUri);
            }
            _tmpContentUri = JsonUtils.parseUri(_tmp);
            final long _tmpDateModified;
            _tmpDateModified = _cursor.getLong(_cursorIndexOfDateModified);
            final boolean _tmpIsVideo;
            _tmpIsVideo = _cursor.getInt(_cursorIndexOfIsVideo) != 0;
            final String _tmpRelativePath;
            if (_cursor.isNull(_cursorIndexOfRelativePath)) {
              _tmpRelativePath = null;
            } else {
              _tmpRelativePath = _cursor.getString(_cursorIndexOfRelativePath);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final int _tmpDuration;
            _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
            final int _tmpSize;
            _tmpSize = _cursor.getInt(_cursorIndexOfSize);
            // Constructor argument order differs from the column order: relativePath comes before
            // isVideo.
            _item = new MediaItem(_tmpContentUri,_tmpDateModified,_tmpRelativePath,_tmpIsVideo,_tmpName,_tmpDuration,_tmpSize);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // finalize runs when the callable is garbage collected, so _statement.s() follows the
      // query's lifetime.
      @Override
      protected void finalize() {
        _statement.s();
      }
    });
  }
}
