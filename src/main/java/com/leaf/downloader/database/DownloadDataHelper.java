/*
 * Creates and upgrades the SQLite table that DownloadProvider serves, one row per download with
 * its URL, file path, status, lengths, type, duration and time. Any version change drops the table
 * and builds it again, so all stored rows are lost on upgrade.
 */
package com.leaf.downloader.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDataHelper extends SQLiteOpenHelper {

    public DownloadDataHelper(Context context) {
        // Raising DB_VERSION makes the next open run onUpgrade.
        super(context, DownloadProvider.DB_TABLE, null, DownloadProvider.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTable(db);
        createTable(db);
    }

    private void createTable(SQLiteDatabase db) {
        try {
            // AUTOINCREMENT keeps _id values from being reused after deletes. LONG is not a SQLite
            // type name, so those columns get numeric affinity.
            db.execSQL("CREATE TABLE " + DownloadProvider.DB_TABLE + "(" + DownloadProvider.ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", " + DownloadProvider.USER_ID + " TEXT"
                    + ", " + DownloadProvider.VIDEO_ID + " TEXT"
                    + ", " + DownloadProvider.DOWNLOAD_URL + " TEXT"
                    + ", " + DownloadProvider.FILE_PATH + " TEXT"
                    + ", " + DownloadProvider.TITLE + " TEXT"
                    + ", " + DownloadProvider.ICON_URL + " TEXT"
                    + ", " + DownloadProvider.DOWNLOAD_STATUS + " INTEGER"
                    + ", " + DownloadProvider.CURRENT_LENGTH + " LONG"
                    + "," + DownloadProvider.TYPE + " INTEGER"
                    + "," + DownloadProvider.VIDEO_DURATION + " LONG"
                    + "," + DownloadProvider.TOTAL_LENGTH + " LONG"
                    + "," + DownloadProvider.DOWNLOAD_TIME + " LONG"
                    + ");");
        } catch (SQLException ex) {
            throw ex;
        }
    }

    private void dropTable(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + DownloadProvider.DB_TABLE);
        } catch (SQLException ex) {
            throw ex;
        }
    }
}
