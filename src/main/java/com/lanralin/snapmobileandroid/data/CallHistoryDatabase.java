/*
 * A Room database holding call records in call_history_table, with one instance per process. The
 * instance is created with double-checked locking on a volatile field and built on the application
 * context, so it keeps no activity alive. A version change rebuilds the database empty instead of
 * migrating it. clearAllTables deletes the rows in a transaction, then flushes the write-ahead log
 * and compacts the file.
 */
package com.lanralin.snapmobileandroid.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.dao.CallHistoryDao;
import app.calls.CallRecord;

/**
 * Local cache of call-history rows (call_history_table). Room opens it through CallHistoryDatabase_Impl; one instance per
 * process, opened on first use, and rebuilt empty when the stored schema version differs.
 */
@Database(entities = {CallRecord.class}, version = 7, exportSchema = false)
public abstract class CallHistoryDatabase extends RoomDatabase {

    private static volatile CallHistoryDatabase instance;

    public abstract CallHistoryDao getCallHistoryDao();

    /**
     * Opens (once) the database file "call_history_database" in the app's database directory.
     */
    public static CallHistoryDatabase getDatabase(Context context) {
        if (instance == null) {
            synchronized (CallHistoryDatabase.class) {
                // The second check stops a thread that waited on the lock from building a second
                // instance.
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), CallHistoryDatabase.class, "call_history_database")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return instance;
    }

    /**
     * Empties call_history_table in one transaction, then compacts the file when no transaction is open.
     */
    @Override
    public void clearAllTables() {
        // Room throws here when this is called on the main thread.
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `call_history_table`");
            setTransactionSuccessful();
        } finally {
            // endTransaction runs in finally, so the transaction is always closed, whether or not
            // the delete succeeded.
            endTransaction();
            // A full checkpoint writes the log's pages back into the main file before compacting.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite cannot VACUUM inside a transaction, so it is skipped while an outer
            // transaction is still open.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }
}
