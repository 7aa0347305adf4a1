/*
 * ContentProvider that backs the download table through DownloadDataHelper, and holds the column
 * names and status codes the rest of the library uses. Each operation works on the whole table
 * with the caller's selection, whatever the URI's path, and catches its own exceptions, returning
 * null, 0 or Uri.EMPTY. Changes notify observers of the given URI, and query results watch that
 * URI. getURI builds the content URI once per process from the first caller's package name.
 */
package com.leaf.downloader.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.leaf.downloader.DownloaderLog;

import java.util.ArrayList;
import java.util.List;

public class DownloadProvider extends ContentProvider {

    /**
     * Raising this makes DownloadDataHelper drop and recreate the table on the next open.
     */
    public static final int DB_VERSION = 1000;
    public static final String DB_TABLE = "download_leaf_table";
    public static final String DB_NAME = "download_leaf.db";

    /**
     * The autoincrement key; pause and resume match rows by it.
     */
    public static final String ID = "_id";
    public static final String USER_ID = "u_id";
    public static final String VIDEO_ID = "v_id";
    /**
     * DownloadRunnable matches rows by this column, so one URL stands for one download.
     */
    public static final String DOWNLOAD_URL = "d_url";
    public static final String DOWNLOAD_TIME = "d_t";
    public static final String FILE_PATH = "f_p";
    public static final String ICON_URL = "i_url";
    public static final String TITLE = "title";

    public static final String DOWNLOAD_STATUS = "d_s";
    public static final String CURRENT_LENGTH = "c_l";

    public static final String TOTAL_LENGTH = "t_l";

    public static final String TYPE = "type"; //0:图片，1:视频
    public static final String VIDEO_DURATION = "v_d";

    /**
     * Values stored in DOWNLOAD_STATUS.
     */
    public static final int STATUS_DEFAULT = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_PAUSED = 2;
    public static final int STATUS_COMPLETED = 3;
    public static final int STATUS_FAILED = 4;

    public static final int status_default = 0;

    private SQLiteOpenHelper mOpenHelper = null;

    private static final int MATCH_DOWNLOAD_ID = 1;

    /**
     * Built on the first getURI call and cached for the process; null until then.
     */
    public static Uri URI = null;
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public static Uri getURI(Context ctx) {
        if (URI == null) {
            final String authority = ctx.getPackageName() + ".downloader";
            DownloaderLog.i("authority " + authority);
            URI = Uri.parse("content://" + authority + "/download");
            sURIMatcher.addURI(authority, "download/#", MATCH_DOWNLOAD_ID);
        }
        return URI;
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DownloadDataHelper(getContext());
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // If the insert throws, Uri.EMPTY is returned. Otherwise the result is the content URI
        // plus the new row id, and observers are notified only when that id is not -1.
        Uri result = Uri.EMPTY;
        try {
            long rowId = mOpenHelper.getWritableDatabase().insert(DB_TABLE, null, values);
            if (rowId != -1) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            result = Uri.parse(getURI(getContext()) + "/" + rowId);
        } catch (Exception e) {
            result = Uri.EMPTY;
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, final String[] projection, final String selection, final String[] selectionArgs, String sort) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();

            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(DB_TABLE);

            // Selection and sort come from the caller; the URI does not narrow the rows.
            cursor = qb.query(db, projection, selection, selectionArgs, null/*groupBy*/, null /*having*/, sort);

            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            cursor = null;
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        try {
            count = mOpenHelper.getWritableDatabase().update(DB_TABLE, values, selection, selectionArgs);
            // Observers are notified even when no row matched.
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            count = 0;
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        try {
            count = mOpenHelper.getWritableDatabase().delete(DB_TABLE, selection, selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            count = 0;
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private SqlSelection getWhereClause(Uri uri, String where, String[] whereArgs, int uriMatch) {
        SqlSelection selection = new SqlSelection();
        selection.appendClause(where, whereArgs);
        return selection;
    }

    /**
     * Builds a WHERE clause by joining parenthesized parts with AND and collecting their arguments
     * as strings. A null or empty part is skipped along with its arguments. For example, appending
     * a=? with 1 and then b=? with x gives (a=?) AND (b=?) with arguments 1 and x.
     */
    private static class SqlSelection {

        public StringBuilder mWhereClause = new StringBuilder();
        public List<String> mParameters = new ArrayList<String>();

        @SuppressWarnings("unchecked")
        public <T> void appendClause(String newClause, final T... parameters) {
            if (newClause == null || newClause.length() == 0) {
                return;
            }
            if (mWhereClause.length() != 0) {
                mWhereClause.append(" AND ");
            }
            mWhereClause.append("(");
            mWhereClause.append(newClause);
            mWhereClause.append(")");
            if (parameters != null) {
                for (Object parameter : parameters) {
                    // Each argument's toString is used, so a null argument throws
                    // NullPointerException.
                    mParameters.add(parameter.toString());
                }
            }
        }

        public String getSelection() {
            return mWhereClause.toString();
        }

        public String[] getParameters() {
            String[] array = new String[mParameters.size()];
            return mParameters.toArray(array);
        }
    }
}
