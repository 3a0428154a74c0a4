package com.lanralin.snapmobileandroid.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.dao.VoicemailDao;
import app.calls.Voicemail;

/**
 * Local cache of voicemail rows (voicemail_table). Room opens it through VoicemailDatabase_Impl; one instance per
 * process, opened on first use, and rebuilt empty when the stored schema version differs.
 */
@Database(entities = {Voicemail.class}, version = 2, exportSchema = false)
public abstract class VoicemailDatabase extends RoomDatabase {

    private static volatile VoicemailDatabase instance;

    public abstract VoicemailDao getVoicemailDao();

    /**
     * Opens (once) the database file "voicemail_database" in the app's database directory.
     */
    public static VoicemailDatabase getDatabase(Context context) {
        if (instance == null) {
            synchronized (VoicemailDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), VoicemailDatabase.class, "voicemail_database")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return instance;
    }

    /**
     * Empties voicemail_table in one transaction, then compacts the file when no transaction is open.
     */
    @Override
    public void clearAllTables() {
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `voicemail_table`");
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
