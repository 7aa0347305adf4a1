/*
 * Static launchers for the app's screens and for Instagram. The skip2 methods start activities
 * from the application context, and skip2Play and skip2Image pass the media URL under the key
 * "image_url". openInstagram starts Instagram's main activity by explicit component when the
 * package is installed and otherwise shows a toast.
 */
package com.leaf.instadownload;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.leaf.instadownload.display.DisplayActivity;
import com.leaf.instadownload.image.ImageActivity;
import com.leaf.instadownload.utils.CommonUtils;
import com.leaf.instadownload.video.PlayActivity;

public class SkipUtils {
    /**
     * Package and activity class names that form the explicit ComponentName in openInstagram;
     * isInstallIns checks the same package.
     */
    private static final String INS_PKG_NAME = "com.instagram.android";
    private static final String INS_APP_ACTIVITY = "com.instagram.android.activity.MainTabActivity";

    public static final void skip2Media(int type,String mediaUrl) {
        Context mContext = BaseApplication.getContext();
        Intent intent = new Intent();
        intent.setClass(mContext,DisplayActivity.class);
        // The application context is not an Activity, so NEW_TASK is needed for startActivity.
        // CLEAR_TOP reuses an existing instance in the task and removes the activities above it.
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }

    public static final void skip2Play(String videoUrl) {
        Context mContext = BaseApplication.getContext();
        Intent intent = new Intent();
        intent.setClass(mContext,PlayActivity.class);
        Bundle bundle = new Bundle();
        // The video URL goes under "image_url", the same key skip2Image uses, so the player reads
        // it under that key.
        bundle.putString("image_url",videoUrl);
        intent.putExtras(bundle);
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }

    public static final void skip2Image(String imageUrl) {
        Context mContext = BaseApplication.getContext();
        Intent intent = new Intent();
        intent.setClass(mContext,ImageActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("image_url",imageUrl);
		intent.putExtras(bundle);
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }

    /**
     * Starts from the given activity, so no NEW_TASK flag is needed here, unlike the skip2
     * methods.
     */
    public static void openInstagram(Activity activity){
        if(CommonUtils.isAppInstalled(INS_PKG_NAME)) {
            Intent intent = new Intent("android.intent.action.MAIN");
            ComponentName cn = new ComponentName(INS_PKG_NAME, INS_APP_ACTIVITY);
            intent.setComponent(cn);
            activity.startActivity(intent);
        }else {
            Toast.makeText(BaseApplication.getContext(),BaseApplication.getContext().getString(R.string.install_instagram),Toast.LENGTH_LONG).show();
        }
    }

    public static boolean isInstallIns(){
        return CommonUtils.isAppInstalled(INS_PKG_NAME);
    }
}
