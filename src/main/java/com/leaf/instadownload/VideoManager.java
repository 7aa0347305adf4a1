/*
 * Process-wide singleton that ties the download screens together. It owns the HttpClient that
 * requestVideo forwards to, a single-thread executor built on first use, the DisplayInfo one
 * screen stores and DisplayViewPageFragment later reads, and at most one WebViewListener.
 * Background code reports progress through updateStarted and the onFire methods. Each of these
 * posts to a Handler on the main looper, so listener callbacks always run on the UI thread
 * whatever thread fired them. getCopyText reads plain text from the system clipboard.
 */
package com.leaf.instadownload;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.leaf.instadownload.bean.DisplayInfo;
import com.leaf.instadownload.bean.VideoBean;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoManager {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile VideoManager mVideoManager = null;
    private HttpClient mHttpClient;
    private WebViewListener mWebViewListener;
    private ExecutorService executorService;
    private static final Object object = new Object();
    /**
     * Shared hand-off slot that holds the object last set, not a copy, so a reader that mutates
     * its list changes it here too.
     */
    private DisplayInfo mDisplay;
    private Handler mMainHandler;

    public DisplayInfo getDisplayInfo() {
        return mDisplay;
    }

    public void setDisplayInfo(DisplayInfo displayInfo) {
        this.mDisplay = displayInfo;
    }

    private VideoManager() {
        mHttpClient = new HttpClient();
        // Bound to the main looper, so every callback posted through it runs on the UI thread.
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The first null check skips locking once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from building two managers.
     */
    public static VideoManager getInstance() {
        if (mVideoManager == null) {
            synchronized (object) {
                if (mVideoManager == null) {
                    mVideoManager = new VideoManager();
                }
            }
        }
        return mVideoManager;
    }

    /**
     * The executor is created on first use and has one thread, so submitted tasks run one at a
     * time in the order given.
     */
    public void execute(Runnable runnable) {
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
        }
        executorService.execute(runnable);
    }

    /**
     * Returns the text of the first clip item only when the primary clip is described as plain
     * text. Otherwise, including when the clipboard is empty, it returns the empty string.
     */
    public String getCopyText(Context ctx) {
        ClipboardManager clipBoard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        String pasteData = "";
        if (clipBoard.hasPrimaryClip()
                && clipBoard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData.Item item = clipBoard.getPrimaryClip().getItemAt(0);
            pasteData = item.getText().toString();
        }
        return pasteData;
    }

    public void setWebViewListener(WebViewListener webViewListener) {
        this.mWebViewListener = webViewListener;
    }

    public void removeWebViewListener() {
        this.mWebViewListener = null;
    }

    public void updateStarted() {
        // With no listener set, or with it removed before the posted call runs, the event is
        // dropped, not queued. The same holds for the three methods below.
        if (mWebViewListener != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mWebViewListener != null) {
                        mWebViewListener.onStarted();
                    }
                }
            });
        }
    }

    public void onFireParseSuccess(final VideoBean videoBean) {
        if (mWebViewListener != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mWebViewListener != null) {
                        mWebViewListener.onParseSuccess(videoBean);
                    }
                }
            });
        }
    }

    public void onFireSuccess(final List<VideoBean> videoBeans) {
        if (mWebViewListener != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mWebViewListener != null) {
                        mWebViewListener.onSuccess(videoBeans);
                    }
                }
            });
        }
    }

    public void onFireFailed(final VideoBean videoBean, final String error) {
        if (mWebViewListener != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mWebViewListener != null) {
                        mWebViewListener.onFailed(videoBean, error);
                    }
                }
            });
        }
    }

    /**
     * Delegates on the caller's thread to the HttpClient made in the constructor.
     */
    public void requestVideo(VideoBean videoBean) {
        if (mHttpClient != null) {
            mHttpClient.requestVideo(videoBean);
        }
    }
}
