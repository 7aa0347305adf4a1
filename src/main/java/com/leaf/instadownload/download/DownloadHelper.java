package com.leaf.instadownload.download;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.leaf.instadownload.BaseApplication;

public class DownloadHelper {
    private static volatile DownloadHelper mDownloadHelper = null;
    private static final Object object = new Object();

    private DownloadHelper() {
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the check inside the lock stops two racing threads from each creating one.
     */
    public static DownloadHelper getInstance() {

        if (mDownloadHelper == null) {
            synchronized (object) {
                if (mDownloadHelper == null) {
                    mDownloadHelper = new DownloadHelper();
                }
            }
        }
        return mDownloadHelper;
    }

    public void getVideoList() {

    }

    public void download(String videoUrl, String iconUrl) {
        String fileName = ".mp4";
        download(BaseApplication.getContext(), videoUrl, iconUrl, null, null, fileName, "video/*");
    }

    public void download(Context mContext, String videoUrl, String iconUrl, String userAgent, String title, String fileName, String mimeType) {
        if (!TextUtils.isEmpty(videoUrl)) {
            String url = videoUrl;
            Uri uri = Uri.parse(url);
        }
    }
}
