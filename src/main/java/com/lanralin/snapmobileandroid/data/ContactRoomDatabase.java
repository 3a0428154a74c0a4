package com.lanralin.snapmobileandroid.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.dao.ContactDao;
import app.calls.OrganizationContact;

/**
 * Local cache of phone and organisation contacts (contact_table). Room opens it through ContactRoomDatabase_Impl; one instance per
 * process, opened on first use, and rebuilt empty when the stored schema version differs.
 */
@Database(entities = {OrganizationContact.class}, version = 17, exportSchema = false)
public abstract class ContactRoomDatabase extends RoomDatabase {

    private static volatile ContactRoomDatabase instance;

    public abstract ContactDao getContactDao();

    /**
     * Opens (once) the database file "contact_database" in the app's database directory.
     */
    public static ContactRoomDatabase getDatabase(Context context) {
        if (instance == null) {
            synchronized (ContactRoomDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), ContactRoomDatabase.class, "contact_database")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return instance;
    }

    /**
     * Empties contact_table in one transaction, then compacts the file when no transaction is open.
     */
    @Override
    public void clearAllTables() {
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `contact_table`");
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
