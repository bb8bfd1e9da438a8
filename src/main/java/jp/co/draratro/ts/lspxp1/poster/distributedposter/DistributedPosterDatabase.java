/*
 * Stores distributed posters in a single SQLite table. Rows are inserted from the downloaded
 * poster list, filled in later by per-column setters, and read back as DistributedPoster objects.
 * getInstance creates one shared helper lazily, and clear drops it and deletes the database file.
 * savePosters first deletes rows whose id is missing from the new list and records those ids in
 * DistributedPosterPrefs, then inserts new ids or refreshes the display order of known ones.
 * beginBatch, setBatchSuccessful and endBatch wrap the SQLiteDatabase transaction calls: callers
 * pair begin with end and mark success in between, or the changes roll back.
 */
package jp.co.draratro.ts.lspxp1.poster.distributedposter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.poster2.PosterEntry;

class DistributedPosterDatabase extends SQLiteOpenHelper {
    /**
     * The shared helper; set back to null by clear so the next getInstance builds a new one.
     */
    private static DistributedPosterDatabase instance;

    public static void clear(Activity activity) {
        // Deleting the file makes onCreate run again the next time the database is opened.
        File database = activity.getDatabasePath(DB_NAME);
        SQLiteDatabase.deleteDatabase(database);
        instance = null;
    }

    /**
     * DistributedPosterDatabase取得
     *
     * @param context 保持データ書き込みに使用する context (Activity or Service or etc..)
     * @return DistributedPosterDatabase
     */
    public static DistributedPosterDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new DistributedPosterDatabase(context);
        }
        return instance;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the open database when the helper is garbage-collected.
        this.close();
        super.finalize();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here must match the positional reads in queryPosters, which uses select
        // * and fixed indexes. Adding or reordering columns before ts would shift every read after
        // that point.
        StringBuilder sql = new StringBuilder();
        sql.append("create table ");
        sql.append(TABLE_DISTRIBUTED_POSTER).append(" (");
        sql.append(COLUMN_ID).append(" text not null primary key, ");
        sql.append(COLUMN_RELEASE_DATE).append(" text, ");
        sql.append(COLUMN_EXPIRED_DATE).append(" text, ");
        sql.append(COLUMN_DISPLAY_ORDER).append(" integer not null, ");
        sql.append(COLUMN_TITLE).append(" text, ");
        sql.append(COLUMN_MODEL).append(" text, ");
        sql.append(COLUMN_THUMBNAIL).append(" text, ");
        sql.append(COLUMN_ZIP_FILE).append(" text, ");
        sql.append(COLUMN_ZIP_SIZE).append(" integer not null, ");
        sql.append(COLUMN_STATUS).append(" integer not null, ");
        sql.append(COLUMN_IS_DISPLAYED).append(" integer not null, ");
        sql.append(COLUMN_IS_EXPIRED).append(" integer not null, ");
        // Defaults to the insertion time; queryPosters never reads this last column.
        sql.append(COLUMN_CREATE_DATETIME).append(" default CURRENT_TIMESTAMP");
        sql.append(");");

        db.execSQL(sql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    List<DistributedPoster> getAllPosters() {
        // display_order is an integer column, so posters sort numerically in ascending order.
        final String query = "select * from distributed_poster order by display_order";
        return queryPosters(query);
    }

    DistributedPoster getPoster(String id) {
        // sqlEscapeString quotes the id, so a quote inside it cannot end the SQL literal. A null
        // id produces "= null", which matches no row in SQL, so the method returns null.
        final String query = "select * from distributed_poster where id = "
                + (id == null ? "null" : DatabaseUtils.sqlEscapeString(id));
        List<DistributedPoster> posters = queryPosters(query);
        if (posters == null || posters.isEmpty()) {
            return null;
        } else {
            // id is the primary key, so at most one row can match.
            return posters.get(0);
        }
    }

    private List<DistributedPoster> queryPosters(String query) {
        List<DistributedPoster> posters = new ArrayList<>();

        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.rawQuery(query, null);

        while (cursor.moveToNext()) {
            // Indexes follow the onCreate column order; display_order at index 3 is skipped.
            int index = 0;
            String id = cursor.getString(index++);
            String strReleaseDate = cursor.getString(index++);
            String strExpiredDate = cursor.getString(index++);
            index++; // display_order は読まない
            String jsonTitles = cursor.getString(index++);
            String jsonModels = cursor.getString(index++);
            // The thumbnail column becomes the poster's fileName, which getThumbnail opens from
            // private file storage.
            String iconFile = cursor.getString(index++);
            String zipFile = cursor.getString(index++);
            int zipSize = cursor.getInt(index++);
            int status = cursor.getInt(index++);
            int isDisplayed = cursor.getInt(index++);
            int isExpired = cursor.getInt(index++);

            // The argument order differs from the column order: zipSize comes last.
            DistributedPoster poster = new DistributedPoster(id, strReleaseDate, strExpiredDate,
                    jsonTitles, jsonModels,
                    iconFile, zipFile, status,
                    isDisplayed, isExpired, zipSize);
            posters.add(poster);
        }

        cursor.close();

        return posters;
    }

    // リストから消えたものを削除
    private void removeStalePosters(Context context, List<PosterEntry> entries) {
        // DB上のIDがリストに含まれるかチェック
        List<String> entryIds = new ArrayList<>();
        // Collects the ids that are still listed; any stored id not among them is stale.
        for( PosterEntry posterEntry : entries ) {
            entryIds.add(posterEntry.getId());
        }
        // リストに合致しないポスターを検索
        List<String> removedIds = new ArrayList<>();
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.rawQuery("select id from distributed_poster", null);
        while( cursor.moveToNext() ) {
            String id = cursor.getString(0);
            if( !entryIds.contains(id) ) {
                removedIds.add(id);
            }
        }
        cursor.close();

        // A transaction is opened only when there is something to delete; all the deletes then
        // commit together.
        if(removedIds.size() != 0) {
            // 合致しないポスターをまとめて削除する
            this.beginBatch();
            for(String id : removedIds) {
                String[] args = new String[]{id};
                database.delete(DistributedPosterDatabase.TABLE_DISTRIBUTED_POSTER,
                        DistributedPosterDatabase.COLUMN_ID + "=?", args);
            }
            this.setBatchSuccessful();
            this.endBatch();
        }

        // Remove済ポスターIDリストへ登録する
        synchronized (DistributedPosterManager.lock) {
            DistributedPosterPrefs.addRemovedIds(context, removedIds);
        }
    }

    /**
     *   バッチ処理開始
     */
    void beginBatch() {
        SQLiteDatabase database = getWritableDatabase();
        // SQLiteOpenHelper returns the same connection each time, so later writes through
        // getWritableDatabase join this transaction.
        database.beginTransaction();
    }

    /**
     * ポスターリストをDBへ保存する
     * @param entries 保存ポスターリスト
     */
    void savePosters(Context context, List<PosterEntry> entries) {
        // リストに存在しないポスターの削除処理
        this.removeStalePosters(context, entries);

        for (PosterEntry entry : entries) {
            SQLiteDatabase database = getWritableDatabase();
            String[] args = new String[1];
            args[0] = entry.getId();
            // Counts rows with this id to choose between update and insert.
            if (DatabaseUtils.queryNumEntries(database, TABLE_DISTRIBUTED_POSTER, COLUMN_ID + "=?", args) != 0) {
                ContentValues values = new ContentValues();
                // A known poster only gets its display order refreshed. Dates, zip URL and size,
                // status and flags keep their stored values. The text order is stored as a number
                // because the column has integer affinity.
                values.put(COLUMN_DISPLAY_ORDER, entry.getOrder());
                getWritableDatabase().update(TABLE_DISTRIBUTED_POSTER, values, COLUMN_ID + " = ?", new String[]{entry.getId()});
            } else {
                ContentValues values = new ContentValues();
                values.put(COLUMN_EXPIRED_DATE, entry.getExpirationDate());
                values.put(COLUMN_RELEASE_DATE, entry.getReleaseDate());
                values.put(COLUMN_ID, entry.getId());
                // Order and size must be numeric text; otherwise parseInt or parseLong throws
                // NumberFormatException out of savePosters.
                values.put(COLUMN_DISPLAY_ORDER, Integer.parseInt(entry.getOrder()));
                values.put(COLUMN_ZIP_FILE, entry.getContentUri());
                values.put(COLUMN_ZIP_SIZE, Long.parseLong(entry.getContentSize()));
                // New rows start as not transferred, not displayed and not expired, with title,
                // model and thumbnail null until the setters fill them.
                values.put(COLUMN_STATUS, DistributedPoster.DistributeState.NOT_TRANSFERRED.getValue());
                values.put(COLUMN_IS_DISPLAYED, 0);
                values.put(COLUMN_IS_EXPIRED, 0);
                getWritableDatabase().insert(TABLE_DISTRIBUTED_POSTER, null, values);
            }
        }
    }

    // バッチ処理中の変更点を確定する
    void setBatchSuccessful() {
        SQLiteDatabase database = getWritableDatabase();
        // Without this call, endBatch rolls back every change made since beginBatch.
        database.setTransactionSuccessful();
    }

    void deletePoster(String id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete(TABLE_DISTRIBUTED_POSTER, COLUMN_ID + "=?", new String[]{id});
    }

    // バッチ処理終了
    void endBatch() {
        SQLiteDatabase database = getWritableDatabase();
        database.endTransaction();
    }

    /**
     * Stored as 1 or 0, which matches DistributedPoster reading any nonzero value as true. Like
     * every setter here, an unknown id updates no row.
     */
    void setDisplayed(String id, boolean displayed) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_IS_DISPLAYED, displayed ? 1 : 0);
        getWritableDatabase().update(TABLE_DISTRIBUTED_POSTER, contentValues, COLUMN_ID + "=?", new String[]{id});
    }

    void setExpired(String id, boolean expired) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_IS_EXPIRED, expired ? 1: 0);
        getWritableDatabase().update(TABLE_DISTRIBUTED_POSTER, contentValues, COLUMN_ID + "=?", new String[]{id});
    }

    void setModel(String id, String model) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_MODEL, model);
        getWritableDatabase().update(TABLE_DISTRIBUTED_POSTER, contentValues, COLUMN_ID + "=?", new String[]{id});
    }

    /**
     * The value should be a DistributeState number; any other value reads back as a null state.
     */
    void setStatus(String id, int status) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_STATUS, status);
        getWritableDatabase().update(TABLE_DISTRIBUTED_POSTER, contentValues, COLUMN_ID + "=?", new String[]{id});
    }

    void setThumbnail(String id, String thumbnail) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_THUMBNAIL, thumbnail);
        getWritableDatabase().update(TABLE_DISTRIBUTED_POSTER, contentValues, COLUMN_ID + "=?", new String[]{id});
    }

    void setTitle(String id, String title) {
        final ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_TITLE, title);
        getWritableDatabase().update(TABLE_DISTRIBUTED_POSTER, contentValues, COLUMN_ID + "=?", new String[]{id});
    }

    /**
     * Changing this number makes onUpgrade run on existing installs.
     */
    private static final int VERSION = 1;
    private static final String DB_NAME = "DistributedPoster.db";

    private static final String TABLE_DISTRIBUTED_POSTER = "distributed_poster";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_RELEASE_DATE = "release_date";
    private static final String COLUMN_EXPIRED_DATE = "expired_date";
    private static final String COLUMN_DISPLAY_ORDER = "display_order";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_MODEL = "model";
    private static final String COLUMN_THUMBNAIL = "thumbnail";
    private static final String COLUMN_ZIP_FILE = "zip_file";
    private static final String COLUMN_ZIP_SIZE = "zip_size";
    private static final String COLUMN_STATUS = "status";
    private static final String COLUMN_IS_DISPLAYED = "is_displayed";
    private static final String COLUMN_IS_EXPIRED = "is_expired";
    private static final String COLUMN_CREATE_DATETIME = "ts";

    /**
     * Private; instances come only from getInstance.
     */
    private DistributedPosterDatabase(Context context) {
        super(context, DB_NAME, null, VERSION);
    }
}
