package com.leaf.instadownload;

import android.app.Application;
import android.content.Context;

/**
 * The application; keeps its context for the helpers that have none of their own.
 */
public class BaseApplication extends Application {

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
}
