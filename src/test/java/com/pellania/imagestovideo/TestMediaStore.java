/*
 * An in-memory SQLite ContentProvider under the "media" authority. The first two path segments of
 * each uri name its table, which is created on first use with a fixed set of columns. A fourth
 * segment is taken as the row id and narrows every query, update or delete to that row.
 */
package com.pellania.imagestovideo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * A MediaStore for tests ("media" authority): one table per volume and kind
 * (content://media/external/video/media, .../internal/audio/media, ...), with the columns the app reads.
 */
public class TestMediaStore extends ContentProvider
{
    private SQLiteDatabase db;

    /** Registers the provider for the running test. */
    public static void install()
    {
        Robolectric.setupContentProvider(TestMediaStore.class, "media");
    }

    @Override
    public boolean onCreate()
    {
        // A null path gives an in-memory database, which is lost with the provider.
        db = SQLiteDatabase.create(null);
        return true;
    }

    private String table(Uri uri)
    {
        List<String> path = uri.getPathSegments();
        String table = path.get(0) + "_" + path.get(1);
        // Every column except _id is declared without a type, so it accepts any value.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data, title,"
                + " _size, duration, artist, album, description, date_added, _display_name, mime_type,"
                + " is_ringtone, is_music, is_alarm, is_notification)");
        return table;
    }

    /** The selection, narrowed to the row when the uri ends with its id. */
    private String where(Uri uri, String selection)
    {
        if (uri.getPathSegments().size() < 4) return selection;
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
    {
        return db.query(table(uri), projection, where(uri, selection), args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // The new row id goes on the end of the uri; when the insert fails, SQLiteDatabase.insert
        // gives -1 and that becomes the id.
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args)
    {
        return db.update(table(uri), values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args)
    {
        return db.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }
}
