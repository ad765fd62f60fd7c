/*
 * Tracks downloaded media files in the SQLite table "cache_file". Each row links a source URL to a
 * file name stored under MyApplication's download directory. Every static method opens its own
 * DatabaseHelper and database and closes it before returning, so calls do not share a connection.
 * The lookup methods check that the file still exists on disk. When it does not, they delete the
 * rows for that URL and ask the media store to forget the file, which makes a read also a cleanup
 * step. Instances are plain value holders for one row.
 */
package com.jalvavel.model;

import utils.DatabaseHelper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.jalvavel.application.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadObject {
    /**
     * Type codes stored as-is in the integer "type" column; nothing here checks that a stored type
     * is one of them.
     */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_ANIMATION = 3;
    public static final int TYPE_AUDIO = 4;
    /**
     * _ID is declared INTEGER PRIMARY KEY, so SQLite assigns it on insert when it is omitted. The
     * url column has no unique constraint, so one URL can have several rows.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + DownloadObjectTable.TABLE_NAME + " (" +
                    DownloadObjectTable._ID + " INTEGER PRIMARY KEY," +
                    DownloadObjectTable.COLUMN_NAME_NAME + " TEXT," +
                    DownloadObjectTable.COLUMN_NAME_URL + " TEXT," +
                    DownloadObjectTable.COLUMN_NAME_TYPE + " INTEGER," +
                    DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME + " TEXT)";

    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + DownloadObjectTable.TABLE_NAME;

    /**
     * Holds the row's _ID when read from the table, and 0 for objects built by the shorter
     * constructors.
     */
    private int id;
    private String local_filename;
    private String name;
    private String url;
    private int type;

    public DownloadObject() {

    }

    /**
     * Builds an object with no local file name yet and id 0.
     */
    public DownloadObject(String name, String url, int type) {
        this(0, name, url, type, null);
    }

    public DownloadObject(String name, String url, int type, String local_filename) {
        this(0, name, url, type, local_filename);
    }

    public DownloadObject(int id, String name, String url, int type, String local_filename) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.type = type;
        this.local_filename = local_filename;
    }

    /**
     * Inserts a new row and never updates an existing one: the object's id is ignored, and adding
     * the same URL twice leaves two rows.
     */
    public static void addToCache(Context context, DownloadObject object) {
        DatabaseHelper mDbHelper = new DatabaseHelper(context);
        // Gets the data repository in write mode
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put(DownloadObjectTable.COLUMN_NAME_NAME, object.getName());
        values.put(DownloadObjectTable.COLUMN_NAME_URL, object.getUrl());
        values.put(DownloadObjectTable.COLUMN_NAME_TYPE, object.getType());
        values.put(DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME, object.getLocalFilename());

        // Insert the new row
        db.insert(DownloadObjectTable.TABLE_NAME, null, values);

        db.close();
    }

    /**
     * Deletes every row in the table; the downloaded files on disk are not touched.
     */
    public static void clearAllCache(Context context) {
        DatabaseHelper mDbHelper = new DatabaseHelper(context);
        // Gets the data repository in write mode
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        db.delete(DownloadObjectTable.TABLE_NAME, null, null);

        db.close();
    }

    /**
     * Returns only the rows whose files still exist, in the table's natural order. Rows with
     * missing files are collected and removed after the cursor and database are closed, because
     * removeCacheByURL opens its own connection.
     */
    public static List<DownloadObject> getAllCached(Context context) {
        List<DownloadObject> downloadObjects = new ArrayList<>();
        DatabaseHelper mDbHelper = new DatabaseHelper(context);

        // Gets the data repository in read mode
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                DownloadObjectTable._ID,
                DownloadObjectTable.COLUMN_NAME_NAME,
                DownloadObjectTable.COLUMN_NAME_URL,
                DownloadObjectTable.COLUMN_NAME_TYPE,
                DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME
        };

        Cursor cursor = db.query(
                DownloadObjectTable.TABLE_NAME,  // The table to query
                projection,            // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                     // don't group the rows
                null,                     // don't filter by row groups
                null               // The sort order
        );

        List<String> unAvailableURLs = new ArrayList<>();
        // The count check guards the do-while loop, which would otherwise read a row from an empty
        // cursor.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                String local_filename = cursor.getString(
                        cursor.getColumnIndexOrThrow(DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME)
                );

                String url = cursor.getString(
                        cursor.getColumnIndexOrThrow(DownloadObjectTable.COLUMN_NAME_URL)
                );

                // The path is the download directory plus a separator plus the stored name, for
                // example "/d" and "a.mp4" give "/d/a.mp4"; a null name turns into the text
                // "null", so such a row is normally treated as missing.
                File file = new File(MyApplication.getInstance().getDownloadDirectory() + File.separator + local_filename);
                if (!file.exists()) {
                    file.delete();
                    removeFromMediaStore(context, file);
                    unAvailableURLs.add(url);
                } else {
                    downloadObjects.add(new DownloadObject(
                            cursor.getInt(cursor.getColumnIndexOrThrow(DownloadObjectTable._ID)),
                            cursor.getString(cursor.getColumnIndexOrThrow(DownloadObjectTable.COLUMN_NAME_NAME)),
                            url,
                            cursor.getInt(cursor.getColumnIndexOrThrow(DownloadObjectTable.COLUMN_NAME_TYPE)),
                            local_filename
                    ));
                }

            } while (cursor.moveToNext());
        }
        cursor.close();

        db.close();

        // Each collected URL is deleted with all its rows, so a duplicate URL is removed
        // completely even if only one of its files was missing.
        if (unAvailableURLs.size() > 0) {
            for (int i = 0; i < unAvailableURLs.size(); i++) {
                removeCacheByURL(context, unAvailableURLs.get(i));
            }
        }

        return downloadObjects;
    }

    /**
     * Looks at the row with the lowest _ID for the URL. It returns true only if that row's file
     * exists; otherwise it deletes every row for the URL and returns false.
     */
    public static boolean isExistsURLInCache(Context context, String url) {
        DatabaseHelper mDbHelper = new DatabaseHelper(context);

        // Gets the data repository in read mode
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                DownloadObjectTable._ID,
                DownloadObjectTable.COLUMN_NAME_NAME,
                DownloadObjectTable.COLUMN_NAME_URL,
                DownloadObjectTable.COLUMN_NAME_TYPE,
                DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME
        };

        // The ascending _ID order makes the oldest row the one checked when a URL was cached more
        // than once.
        String sortOrder = DownloadObjectTable._ID + " ASC";

        // Filter rows by source URL
        String selection = DownloadObjectTable.COLUMN_NAME_URL + " = ?";
        String[] selectionArgs = {url};
        Cursor cursor = db.query(
                DownloadObjectTable.TABLE_NAME,  // The table to query
                projection,            // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                     // don't group the rows
                null,                     // don't filter by row groups
                sortOrder               // The sort order
        );

        boolean isExists = cursor.getCount() > 0;
        String local_filename = null;
        if (isExists) {
            cursor.moveToFirst();
            local_filename = cursor.getString(
                    cursor.getColumnIndexOrThrow(DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME)
            );
        }
        cursor.close();

        db.close();

        // The file check runs after the database is closed because the cleanup below opens a new
        // connection.
        if (isExists) {
            File file = new File(MyApplication.getInstance().getDownloadDirectory() + File.separator + local_filename);
            if (!file.exists()) {
                file.delete();
                removeFromMediaStore(context, file);
                isExists = false;
                removeCacheByURL(context, url);
            }

        }
        return isExists;
    }

    /**
     * Returns the stored file name from the oldest matching row, as a bare name not joined with
     * the download directory, or null when no row matches. If the file is missing, that URL's rows
     * are removed as a side effect.
     */
    public static String getLocalPathBySourceURL(Context context, String url) {
        DatabaseHelper mDbHelper = new DatabaseHelper(context);

        // Gets the data repository in read mode
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
                DownloadObjectTable._ID,
                DownloadObjectTable.COLUMN_NAME_NAME,
                DownloadObjectTable.COLUMN_NAME_URL,
                DownloadObjectTable.COLUMN_NAME_TYPE,
                DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME
        };

        String sortOrder = DownloadObjectTable._ID + " ASC";

        // Filter rows by source URL
        String selection = DownloadObjectTable.COLUMN_NAME_URL + " = ?";
        String[] selectionArgs = {url};
        Cursor cursor = db.query(
                DownloadObjectTable.TABLE_NAME,  // The table to query
                projection,            // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                     // don't group the rows
                null,                     // don't filter by row groups
                sortOrder               // The sort order
        );

        boolean isExists = cursor.getCount() > 0;
        String local_filename = null;
        if (isExists) {
            cursor.moveToFirst();
            local_filename = cursor.getString(
                    cursor.getColumnIndexOrThrow(DownloadObjectTable.COLUMN_NAME_LOCAL_FILENAME)
            );
        }
        cursor.close();

        db.close();

        if (isExists) {
            File file = new File(MyApplication.getInstance().getDownloadDirectory() + File.separator + local_filename);
            if (!file.exists()) {
                file.delete();
                removeFromMediaStore(context, file);
                removeCacheByURL(context, url);
            }

        }
        return local_filename;
    }

    /**
     * Deletes every row whose url equals the argument; the match is exact and bound as a
     * parameter.
     */
    public static void removeCacheByURL(Context context, String url) {
        DatabaseHelper mDbHelper = new DatabaseHelper(context);
        // Gets the data repository in write mode
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        String selection = DownloadObjectTable.COLUMN_NAME_URL + " = ?";
        String[] selectionArgs = {url};
        db.delete(DownloadObjectTable.TABLE_NAME, selection, selectionArgs);

        db.close();
    }

    /**
     * Notifies the media system about a file in three ways: it broadcasts a scan request, runs
     * MediaScannerConnection and deletes the content URI that scan returns, then deletes the
     * file's FileProvider URI. The FileProvider authority must be the package name plus
     * ".provider", and the file must lie in a path that provider is configured for, or
     * getUriForFile throws IllegalArgumentException.
     */
    private static void removeFromMediaStore(Context context, File file) {
        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(scanFileIntent);

        MediaScannerConnection.scanFile(context,
                new String[]{file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // The scanner passes a null URI when it has no media entry for the path,
                        // so there is nothing to delete.
                        if (uri == null) {
                            return;
                        }
                        Log.i("TAG_DEBUG_HC", "ON SCANNED COMPLETED: " + uri);
                        context.getContentResolver().delete(uri, null, null);
                    }
                });

        Uri providerUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
        context.getContentResolver().delete(providerUri, null, null);
    }

    public int getId() {
        return id;
    }

    public String getLocalFilename() {
        return local_filename;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLocalFilename(String local_filename) {
        this.local_filename = local_filename;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Column and table names for the cache table; BaseColumns supplies the _ID column used as
     * primary key.
     */
    public static class DownloadObjectTable implements BaseColumns {
        public static final String TABLE_NAME = "cache_file";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_URL = "url";
        public static final String COLUMN_NAME_TYPE = "type";
        public static final String COLUMN_NAME_LOCAL_FILENAME = "local_filename";
    }
}
