/*
 * Creates the DownloadObject.db SQLite file through SQLiteOpenHelper, which runs onCreate on first
 * open and onUpgrade when the version rises.
 */
package utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvavel.model.DownloadObject;

/**
 * Opens the local cache database that holds the DownloadObject table.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes onUpgrade drop and recreate the table, discarding every cached download
     * entry.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "DownloadObject.db";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DownloadObject.SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DownloadObject.SQL_DELETE_ENTRIES);
        onCreate(db);
    }
}
