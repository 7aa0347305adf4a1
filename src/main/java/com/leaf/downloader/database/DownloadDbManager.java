/*
 * Stateless singleton that sends every table read and write through the app's ContentResolver to
 * DownloadProvider's URI. Downloads are found either by URL, as DownloadRunnable does, or by _id,
 * as the pause and resume paths do. An update by URL touches every row holding that URL.
 */
package com.leaf.downloader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class DownloadDbManager {

    private static volatile DownloadDbManager mDownloadDbManager = null;

    private static final Object object = new Object();

    private DownloadDbManager() {
    }

    public static DownloadDbManager getInstance() {
        if (null == mDownloadDbManager) {
            synchronized (object) {
                if (null == mDownloadDbManager) {
                    mDownloadDbManager = new DownloadDbManager();
                }
            }
        }
        return mDownloadDbManager;
    }

    public Uri insert(Context context, ContentValues contentValues) {
        return context.getContentResolver().insert(DownloadProvider.getURI(context), contentValues);
    }

    /**
     * Returns every row, newest DOWNLOAD_TIME first, or null when context is null or the
     * provider's query fails; the caller must close the cursor.
     */
    public Cursor getDownloadList(Context context) {
        Cursor mCursor = null;
        if (context != null) {
            String where = null;
            String whereArgs[] = null;
            String sortOrder = DownloadProvider.DOWNLOAD_TIME + " DESC";
            mCursor = context.getContentResolver().query(DownloadProvider.getURI(context), null, where, whereArgs, sortOrder);
        }
        return mCursor;
    }

    /**
     * Synchronized on this manager, so concurrent checks run one at a time. The cursor is closed
     * before returning, and a null context or cursor counts as not found.
     */
    public synchronized boolean isExistDownloadUrl(Context context, String url) {
        boolean result = false;
        if (context != null) {
            String sortOrder = DownloadProvider.DOWNLOAD_TIME + " DESC";
            String where = DownloadProvider.DOWNLOAD_URL + "= ?";
            Cursor mCursor = context.getContentResolver()
                    .query(DownloadProvider.getURI(context), null, where, new String[] { url }, sortOrder);
            result = null != mCursor && mCursor.getCount() > 0;
            if (null != mCursor) {
                mCursor.close();
            }
        }
        return result;
    }

    public int update(Context context, String url, ContentValues contentValues) {
        String where = DownloadProvider.DOWNLOAD_URL + "= ?";
        return context.getContentResolver().update(DownloadProvider.getURI(context), contentValues, where, new String[] { url });
    }

    /**
     * id is bound as a string argument for _id. Returns the provider's updated count, which is 0
     * if its update threw.
     */
    public int update(Context context, long id, ContentValues contentValues) {
        String where = DownloadProvider.ID + "= ?";
        return context.getContentResolver()
                .update(DownloadProvider.getURI(context), contentValues, where, new String[] { String.valueOf(id) });
    }

    /**
     * The deleted-row count is discarded.
     */
    public void delete(Context context, int id) {
        String where = DownloadProvider.ID + "= ?";
        context.getContentResolver().delete(DownloadProvider.getURI(context), where, new String[] { String.valueOf(id) });
    }
}
