package com.lanralin.snapmobileandroid.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.dao.MmsItemDao;
import app.calls.MediaItem;

/**
 * Local cache of media items picked for MMS (mms_item_table). Room opens it through MmsItemDatabase_Impl; one instance per
 * process, opened on first use, and rebuilt empty when the stored schema version differs.
 */
@Database(entities = {MediaItem.class}, version = 1, exportSchema = false)
public abstract class MmsItemDatabase extends RoomDatabase {

    private static volatile MmsItemDatabase instance;

    public abstract MmsItemDao getMmsItemDao();

    /**
     * Opens (once) the database file "mms_item_database" in the app's database directory.
     */
    public static MmsItemDatabase getDatabase(Context context) {
        if (instance == null) {
            synchronized (MmsItemDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), MmsItemDatabase.class, "mms_item_database")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return instance;
    }

    /**
     * Empties mms_item_table in one transaction, then compacts the file when no transaction is open.
     */
    @Override
    public void clearAllTables() {
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `mms_item_table`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }
}
