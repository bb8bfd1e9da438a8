/*
 * Keeps media rows in one in-memory SQLite table and answers the media authority from it; add
 * inserts a file's details through the content resolver, and query, update and delete narrow each
 * call by the volume, media type and row id in the URI path.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Stand-in for the phone's media store (authority "media"), which Robolectric leaves empty. Its
 * rows live in one SQLite table "files" with the media store's column names; the images, video and
 * audio URIs of the external and internal volumes are views of it by media type, and
 * ".../ID" URIs pick one row. Files are opened from their "_data" path.
 *
 * {@link #install()} registers it; {@link #add} puts a file in (images, video or audio by its
 * MIME type) and returns its content URI.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String COLUMNS = "_id integer primary key autoincrement, title text, "
            + "_display_name text, media_type integer, date_added integer, date_modified integer, "
            + "datetaken integer, mime_type text, _data text, _size integer, width integer, "
            + "height integer, orientation integer, duration integer, bucket_id text, "
            + "bucket_display_name text, album text, artist text, volume_name text";

    private SQLiteOpenHelper helper;

    public static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Puts a file into the external volume and returns its content URI. */
    public static Uri add(Context context, File file, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put("bucket_id", String.valueOf(file.getParent().hashCode()));
        values.put("bucket_display_name", file.getParentFile().getName());
        Uri table = mimeType.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : mimeType.startsWith("audio/") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return context.getContentResolver().insert(table, values);
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("create table files (" + COLUMNS + ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The media type a URI stands for, or -1 for the files table; segments: volume, kind, "media". */
    private static int mediaType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String kind = segments.size() > 1 ? segments.get(1) : "";
        switch (kind) {
            case "images":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case "video":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            case "audio":
                return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
            default:
                return -1;
        }
    }

    /** The row id of a ".../ID" URI, or -1. */
    private static long rowId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.parseLong(last) : -1;
    }

    private static String where(Uri uri, String selection) {
        StringBuilder where = new StringBuilder("volume_name = ?");
        if (mediaType(uri) >= 0) {
            where.append(" and media_type = ").append(mediaType(uri));
        }
        if (rowId(uri) >= 0) {
            where.append(" and _id = ").append(rowId(uri));
        }
        if (selection != null && !selection.isEmpty()) {
            where.append(" and (").append(selection).append(")");
        }
        return where.toString();
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        String[] args = new String[1 + (selectionArgs != null ? selectionArgs.length : 0)];
        args[0] = uri.getPathSegments().get(0);
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query("files", projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("volume_name", uri.getPathSegments().get(0));
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType(uri));
        long id = helper.getWritableDatabase().insert("files", null, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update("files", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the rows are removed and the files at their _data paths stay on disk, unlike the
        // platform media store, which deletes the file too.
        return helper.getWritableDatabase().delete("files", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // For a whole table URI this gives the first matching row's MIME type, or null when none
        // matches, where the platform answers a directory type.
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // The mode argument is ignored and the file always opens read-only, whereas the
            // platform media store also opens items for writing.
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
