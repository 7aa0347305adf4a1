/*
 * Both public methods build the same columns through getValues and differ in MIME type and target
 * table; the video path also stores the duration. Each insert runs on the caller's thread through
 * the context's ContentResolver.
 */
package com.leaf.instadownload.utils;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import java.io.File;

/**
 * Inserts a downloaded file into MediaStore, so the gallery shows it.
 */
public class AlbumNotifyHelper {

    public static void insertImageToMediaStore(Context context, String filePath, long createTime) {
        ContentValues values = getValues(filePath, createTime, "image/jpeg");
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static void insertVideoToMediaStore(Context context, String filePath, long createTime, long duration) {
        ContentValues values = getValues(filePath, createTime, "video/mp4");
        values.put(MediaStore.Video.VideoColumns.DURATION, duration);
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static ContentValues getValues(String filePath, long createTime, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, filePath);
        // The display name is the last path segment, so "/x/ab.jpg" gives "ab.jpg".
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(filePath).getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // DATE_ADDED is in seconds while createTime is in milliseconds, so 5500 ms is stored as 5.
        values.put(MediaStore.MediaColumns.DATE_ADDED, createTime / 1000);
        // DATE_TAKEN is in milliseconds, so createTime goes in undivided.
        values.put(MediaStore.MediaColumns.DATE_TAKEN, createTime);
        return values;
    }
}
