/*
 * Logging entry points; the one-argument form passes its message under TAG.
 */
package com.leaf.downloader;

public class DownloaderLog {

    public static final String TAG = "instadownloader";

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
    }
}
