/*
 * Static helpers: hiding the keyboard, debouncing repeated actions, checking whether a package is
 * installed, converting dp to pixels, reading the screen width, and formatting dates, byte sizes
 * and durations. The only shared state is lastExcuteTime, which isFastExcute reads and overwrites
 * on every call.
 */
package com.leaf.instadownload.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.leaf.instadownload.BaseApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {
    /**
     * Calls closer together than this count as a repeat.
     */
    private static final long FAST_EXCUTE_INTERVAL = 1000L;
    /**
     * Starts at 0, so the first call compares against a time far in the past and is not counted as
     * fast.
     */
    private static long lastExcuteTime;

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, so the call is skipped rather than throwing.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * True when the previous call was less than FAST_EXCUTE_INTERVAL ago.
     */
    public static boolean isFastExcute() {
        long now = System.currentTimeMillis();
        boolean isFast = now - lastExcuteTime < FAST_EXCUTE_INTERVAL;
        // The time is stored on every call, fast or not, so calls at 0, 600 and 1200 ms return
        // false, true and true: each call is measured against the one before it.
        lastExcuteTime = now;
        return isFast;
    }

    /**
     * NameNotFoundException means the package is absent and leaves the result false.
     */
    public static boolean isAppInstalled(String packageName) {
        boolean isInstall = false;
        try {
            // Relies on BaseApplication.onCreate having already stored the context.
            PackageInfo packageInfo = BaseApplication.getContext().getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null){
                isInstall = true;
            }
        } catch (PackageManager.NameNotFoundException e){
        }
        return isInstall;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dp at
        // density 2.75 is 27.5 + 0.5, which becomes 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The screen width in pixels.
     */
    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static String getDate(long millis) {
        // A new formatter per call means no SimpleDateFormat instance, which is not thread-safe,
        // is shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * A readable size, e.g. 1572864 gives "1.5 MB".
     */
    public static String getSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024f);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024));
        }
        // GB is the largest unit, so 2 TB prints as "2048.0 GB".
        return String.format(Locale.US, "%.1f GB", bytes / (1024f * 1024 * 1024));
    }

    /**
     * Minutes and seconds, e.g. 65000 ms gives "01:05".
     */
    public static String getDuration(long millis) {
        long seconds = millis / 1000;
        // Minutes do not roll over into hours and sub-second parts are truncated: 3725000 ms gives
        // "62:05" and 1999 ms gives "00:01".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
