/*
 * Callbacks that DownloadRunnable invokes on its pool thread as a download starts, progresses,
 * pauses, fails or completes.
 */
package com.leaf.downloader;

public interface IDownloadListener {

    void onStarted();

    void onProgress(long currentBytes, long totalBytes);

    void onPaused();

    void onFailed(String error);

    void onStopped();

    void onCompleted(DownloadBean mDownloadBean);
}
