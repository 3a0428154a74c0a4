/*
 * Implements MmsItemDao on a RoomDatabase, with one reusable insertion adapter and one shared
 * delete statement built in the constructor. insert and clear block, and each runs in its own
 * transaction. getAll returns LiveData that re-reads mms_item_table, largest date_modified first,
 * whenever that table changes while observed. The content URI is stored as a string through
 * JsonUtils and rebuilt as a Uri on read; the remaining six fields map to columns directly.
 */
package app.dao;

import android.database.Cursor;
import android.net.Uri;

import androidx.lifecycle.LiveData;

import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import app.call.JsonUtils;
import app.calls.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class MmsItemDao_Impl implements MmsItemDao {
  private final RoomDatabase __db;

  /**
   * INSERT with seven placeholders, plus the binder that fills them from one MediaItem.
   */
  private final EntityInsertionAdapter<MediaItem> __insertionAdapterOfMediaItem;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public MmsItemDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMediaItem = new EntityInsertionAdapter<MediaItem>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE overwrites any stored row that clashes on a unique or primary-key constraint;
        // the column order fixes the placeholder indexes in bind.
        return "INSERT OR REPLACE INTO `mms_item_table` (`content_uri`,`date_modified`,`is_video`,`relative_path`,`name`,`duration`,`size`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final MediaItem entity) {
        // A null string from uriToString is stored as SQL NULL and comes back as a null argument
        // to JsonUtils.parseUri.
        final String _tmp = JsonUtils.uriToString(entity.getContentUri());
        if (_tmp == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, _tmp);
        }
        statement.bindLong(2, entity.getDateModified());
        statement.bindLong(3, entity.isVideo() ? 1 : 0);
        if (entity.getRelativePath() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getRelativePath());
        }
        if (entity.getName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getName());
        }
        // duration and size are bound as longs but read with getInt, so only values within int
        // range round-trip unchanged; date_modified alone is read with getLong.
        statement.bindLong(6, entity.getDuration());
        statement.bindLong(7, entity.getSize());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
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
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // If the insert throws, the success mark is skipped and endTransaction rolls the write back.
      this.__insertionAdapterOfMediaItem.insert(mediaItem);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void clear() {
    this.__db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally after it, so the shared statement is
    // returned even if the delete throws.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfClear.acquire();
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public LiveData<List<MediaItem>> getAll() {
    final String _sql = "SELECT * FROM mms_item_table ORDER BY date_modified DESC";
    // Zero bind arguments; the pooled query object is reused on every re-run of the callable.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return this.__db.getInvalidationTracker().createLiveData(new String[]{"mms_item_table"}, false, new Callable<List<MediaItem>>() {
      @Override
      public List<MediaItem> call() throws Exception {
        // Each run opens a fresh, uncopied cursor without a cancellation signal and closes it in
        // finally; a missing column makes the index lookups below throw.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfContentUri = CursorUtil.getColumnIndexOrThrow(_cursor, "content_uri");
          final int _cursorIndexOfDateModified = CursorUtil.getColumnIndexOrThrow(_cursor, "date_modified");
          final int _cursorIndexOfIsVideo = CursorUtil.getColumnIndexOrThrow(_cursor, "is_video");
          final int _cursorIndexOfRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "relative_path");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          // Presized to the row count; an empty table yields an empty list.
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
            // Any nonzero is_video value reads as true; bind writes only 1 or 0.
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
            // Arguments follow the constructor's parameter order, not the column order:
            // relativePath comes before isVideo here.
            _item = new MediaItem(_tmpContentUri,_tmpDateModified,_tmpRelativePath,_tmpIsVideo,_tmpName,_tmpDuration,_tmpSize);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // finalize runs when the callable is garbage collected, so _statement.release() follows the
      // query's lifetime.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
