/*
 * Process-wide entry point that queues downloads on a lazily created fixed thread pool, one
 * DownloadRunnable per request. init and setThreadNum affect only later requests: the directory is
 * copied into each new runnable, and the thread count is read once, when the first request creates
 * the pool. pause and resume mark the table row by id. pause also changes the shared bean's
 * status, which stops a running copy, and resume queues a new runnable that continues from the
 * bean's saved lengths.
 */
package com.leaf.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.leaf.downloader.database.DownloadDbManager;
import com.leaf.downloader.database.DownloadProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EasyDownloader {

    /**
     * Double-checked locking; volatile lets other threads see a fully built instance.
     */
    private static volatile EasyDownloader mEasyDownloader = null;

    private static final Object object = new Object();

    private ExecutorService executorService;

    private int nThreads = 5;

    private String downloadDir = null;

    private EasyDownloader() {
    }

    public static EasyDownloader getInstance() {
        if (null == mEasyDownloader) {
            synchronized (object) {
                if (null == mEasyDownloader) {
                    mEasyDownloader = new EasyDownloader();
                }
            }
        }
        return mEasyDownloader;
    }

    public void init(String downloadDir) {
        this.downloadDir = downloadDir;
    }

    /**
     * Has no effect once the pool has been created.
     */
    public void setThreadNum(int nThreads) {
        this.nThreads = nThreads;
    }

    private void execute(Runnable runnable) {
        if (null == executorService) {
            executorService = Executors.newFixedThreadPool(nThreads);
        }
        executorService.execute(runnable);
    }

    /**
     * A null context is logged and dropped, and the listener gets no callback.
     */
    public void request(Context context, DownloadBean mDownloadBean, IDownloadListener mDownloadListener) {
        if (null == context) {
            Log.e("EasyDownloader", "context is null");
            return;
        }
        execute(new DownloadRunnable(context, mDownloadBean, mDownloadListener, downloadDir));
    }

    public void resume(Context context, DownloadBean mDownloadBean, IDownloadListener mDownloadListener) {
        ContentValues mContentValue = new ContentValues();
        mContentValue.put(DownloadProvider.DOWNLOAD_STATUS, DownloadProvider.STATUS_DOWNLOADING);
        DownloadDbManager.getInstance().update(context, mDownloadBean.id, mContentValue);
        request(context, mDownloadBean, mDownloadListener);
    }

    /**
     * Sets the bean's status, which stops its running copy loop, and updates the row, matched by id.
     */
    public int pause(Context context, DownloadBean mDownloadBean) {
        mDownloadBean.downloadStatus = DownloadProvider.STATUS_PAUSED;
        ContentValues mPauseContentValue = new ContentValues();
        mPauseContentValue.put(DownloadProvider.DOWNLOAD_STATUS, DownloadProvider.STATUS_PAUSED);
        return DownloadDbManager.getInstance().update(context, mDownloadBean.id, mPauseContentValue);
    }
}
