/*
 * Logging entry points whose tag-taking method is empty, so nothing is written.
 */
package com.leaf.instadownload;

public class LogUtils {

    public static final String TAG = "instadownloader";

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
    }
}
