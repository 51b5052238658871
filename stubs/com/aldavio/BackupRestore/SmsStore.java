/*
 * Stand-in for the phone's SMS store (the content provider behind content://sms), for Robolectric.
 * One SQLite table with the columns the app reads and writes; it serves only the calls the app makes:
 * query of content://sms and of its folders inbox, sent and outbox, insert into a folder, and delete.
 */
package com.aldavio.BackupRestore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SmsStore extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, type INTEGER, read INTEGER DEFAULT 0,"
                + " seen INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, address TEXT, date INTEGER, body TEXT)");
        return true;
    }

    /** The type of the folder that the uri names (Android's numbers), or null for all of content://sms. */
    private static Integer folderType(Uri uri) {
        String folder = uri.getLastPathSegment();
        if ("inbox".equals(folder)) return 1;
        if ("sent".equals(folder)) return 2;
        if ("outbox".equals(folder)) return 4;
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Integer type = folderType(uri);
        if (type != null) {
            selection = selection == null ? "type = ?" : "type = ? AND (" + selection + ")";
            selectionArgs = new String[] { type.toString() };
        }
        return db.query("sms", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Integer type = folderType(uri);
        if (type != null && !values.containsKey("type")) {
            values = new ContentValues(values);
            values.put("type", type);
        }
        return ContentUris.withAppendedId(Uri.parse("content://sms"), db.insert("sms", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The uri is ignored here, so a delete through a folder or message uri applies to the
        // whole table. The phone's SMS provider limits the delete to what the uri names.
        return db.delete("sms", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates always throw here, whereas the phone's SMS provider applies them.
        throw new UnsupportedOperationException("the app updates no message");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
