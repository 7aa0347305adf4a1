/*
 * Downloads one URL on a pool thread into a local file, resuming from the bean's saved offset with
 * an HTTP Range request when its totalLength is already known. clientRequest records the download
 * in the provider table keyed by downloadUrl, then picks the file and buffer sizes from the
 * response. It copies the body while updateProgress sends throttled progress to both the table and
 * the listener. The copy stops early when another thread changes the shared bean's downloadStatus,
 * as EasyDownloader.pause does, and the finally block chooses completed or paused from the bean's
 * lengths.
 */
package com.leaf.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.leaf.downloader.database.DownloadDbManager;
import com.leaf.downloader.database.DownloadProvider;
import com.leaf.downloader.database.DownloaderConstant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRunnable implements Runnable {

    private Context context;
    private DownloadBean mDownloadBean;
    private IDownloadListener mDownloadListener;
    private String downloadDir = null;
    /**
     * These start at the defaults, and clientRequest raises them for response bodies over 2 MB.
     */
    private int bufferSize = DownloaderConstant.BUFFER_SIZE;
    private int progressStep = DownloaderConstant.MIN_PROGRESS_STEP;
    private int progressTime = DownloaderConstant.MIN_PROGRESS_TIME;

    /**
     * Byte count and elapsedRealtime at the last progress report. Both start at 0, so the first
     * time test always passes and the first report waits only on the byte step.
     */
    private long mLastUpdateBytes;
    private long mLastUpdateTime;

    /**
     * Keeps a reference to the caller's bean, not a copy, so progress and pause go through that
     * same object.
     */
    DownloadRunnable(Context context, DownloadBean mDownloadBean, IDownloadListener mDownloadListener, String downloadDir) {
        this.context = context;
        this.mDownloadBean = mDownloadBean;
        this.mDownloadListener = mDownloadListener;
        this.downloadDir = downloadDir;
    }

    @Override public void run() {
        clientRequest(context, mDownloadBean, mDownloadListener);
    }

    /**
     * Runs the whole download synchronously on the calling thread. Results reach the caller only
     * through the bean's fields, the table and the listener.
     */
    private void clientRequest(Context context, DownloadBean mDownloadBean, IDownloadListener mDownloadListener) {
        // The copy loop stops as soon as this field holds any other value, so it must be set
        // before the loop starts.
        mDownloadBean.downloadStatus = DownloadProvider.STATUS_DOWNLOADING;
        String mUrl = mDownloadBean.downloadUrl;
        DownloaderLog.i("clientRequest start to request mUrl=" + mDownloadBean.toString());
        InputStream in = null;
        RandomAccessFile raf = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(mUrl).openConnection();
            conn.setRequestMethod("GET");
            // Times are in milliseconds: 20 s to connect and 18 s between reads. A timeout ends up
            // in the catch block.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(18000);

            // This derived name is used only when no stored filePath names an existing file.
            String fileName = DownloaderUtils.md5(mUrl);

            if (null != mDownloadListener) {
                mDownloadListener.onStarted();
            }
            // A totalLength of 0 or less means no earlier response was recorded. The request then
            // asks for the whole body, and a row is inserted unless one with this URL already
            // exists.
            if (mDownloadBean.totalLength <= 0) {
                if (!DownloadDbManager.getInstance().isExistDownloadUrl(context, mDownloadBean.downloadUrl)) {
                    ContentValues mInsertContentValue = new ContentValues();
                    mInsertContentValue.put(DownloadProvider.USER_ID, mDownloadBean.userId);
                    mInsertContentValue.put(DownloadProvider.VIDEO_ID, mDownloadBean.videoId);
                    mInsertContentValue.put(DownloadProvider.TITLE, mDownloadBean.title);
                    mInsertContentValue.put(DownloadProvider.DOWNLOAD_URL, mDownloadBean.downloadUrl);
                    mInsertContentValue.put(DownloadProvider.DOWNLOAD_TIME, System.currentTimeMillis());
                    mInsertContentValue.put(DownloadProvider.ICON_URL, mDownloadBean.iconUrl);
                    mInsertContentValue.put(DownloadProvider.DOWNLOAD_STATUS, DownloadProvider.STATUS_DOWNLOADING);
                    DownloadDbManager.getInstance().insert(context, mInsertContentValue);
                }
            } else {
                // Asks for the bytes from the saved offset on; for example, currentLength 1000 and
                // totalLength 5000 send bytes=1000-5000.
                conn.setRequestProperty("Range", "bytes=" + mDownloadBean.currentLength + "-" + mDownloadBean.totalLength);
            }

            int responseCode = conn.getResponseCode();
            DownloaderLog.i("clientRequest responseCode=" + responseCode);
            // Any other status code skips the copy without throwing, so only the finally block
            // runs.
            if (responseCode == 200 || responseCode == 206) {
                String mimeType = conn.getContentType();
                int length = conn.getContentLength();
                // A 200 carries the whole file, even when a Range was asked for, so it is written
                // again from the start.
                if (responseCode == 200) {
                    mDownloadBean.currentLength = 0;
                }
                // A 206 carries only the bytes after the saved offset, so the total adds them to it.
                mDownloadBean.totalLength = responseCode == 206 ? mDownloadBean.currentLength + length : length;
                DownloaderLog.i("clientRequest getContentType=" + mimeType + " length=" + length + " " + mDownloadBean.type
                        + " fileName=" + fileName);
                // Without a directory from EasyDownloader.init, the app-specific external files
                // directory is used.
                if (TextUtils.isEmpty(downloadDir)) {
                    downloadDir = context.getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
                }
                // length is the size of this response's body, so on a resumed 206 the tier depends
                // on the bytes still to fetch, not the whole file. Bodies of 2 MB or less, or an
                // unknown length of -1, keep the defaults: 4 KB buffer, 8 KB step, 500 ms.
                if (length > 50 * 1024 * 1024) { //50M
                    bufferSize = DownloaderConstant.BUFFER_SIZE_LARGE;
                    progressStep = DownloaderConstant.MIN_PROGRESS_STEP_LARGE;
                    progressTime = DownloaderConstant.MIN_PROGRESS_TIME_LARGE;
                } else if (length > 20 * 1024 * 1024) { //20M
                    bufferSize = DownloaderConstant.BUFFER_SIZE_LARGE;
                    progressStep = DownloaderConstant.MIN_PROGRESS_STEP_MIDDLE;
                    progressTime = DownloaderConstant.MIN_PROGRESS_TIME;
                } else if (length > 2 * 1024 * 1024) {
                    bufferSize = DownloaderConstant.BUFFER_SIZE_LARGE;
                    progressStep = DownloaderConstant.MIN_PROGRESS_STEP_SMALL;
                    progressTime = DownloaderConstant.MIN_PROGRESS_TIME;
                }
                in = conn.getInputStream();
                File file = null;
                if (!TextUtils.isEmpty(mDownloadBean.filePath)) {
                    file = new File(mDownloadBean.filePath);
                }
                // The stored path is kept only if it is an existing regular file. Otherwise a name
                // in downloadDir gets an extension by MIME type: video gives .mp4 and type 1,
                // image gives .jpg and type 0, and anything else gets no extension and leaves type
                // unchanged.
                if (TextUtils.isEmpty(mDownloadBean.filePath) || (!file.isFile())) {
                    if (!TextUtils.isEmpty(mimeType)) {
                        if (mimeType.contains("video")) {
                            mDownloadBean.type = 1;
                            fileName = fileName + ".mp4";
                        } else if (mimeType.contains("image")) {
                            mDownloadBean.type = 0;
                            fileName = fileName + ".jpg";
                        }
                    }
                    file = new File(downloadDir, fileName);
                    mDownloadBean.filePath = file.getAbsolutePath();
                }
                // In rwd mode each change to the file's content is written synchronously to
                // storage.
                raf = new RandomAccessFile(file, "rwd");
                // A local copy of the offset; the bean's currentLength is set from it only if the
                // loop ends without an exception.
                long currentLength = mDownloadBean.currentLength;
                // Before any bytes are copied, the row matched by URL gets the new total, type,
                // path and status.
                ContentValues mUpdateValue = new ContentValues();
                mUpdateValue.put(DownloadProvider.CURRENT_LENGTH, mDownloadBean.currentLength);
                mUpdateValue.put(DownloadProvider.TOTAL_LENGTH, mDownloadBean.totalLength);
                mUpdateValue.put(DownloadProvider.TYPE, mDownloadBean.type);
                mUpdateValue.put(DownloadProvider.FILE_PATH, mDownloadBean.filePath);
                mUpdateValue.put(DownloadProvider.DOWNLOAD_STATUS, DownloadProvider.STATUS_DOWNLOADING);
                DownloaderLog.i("clientRequest currentLength=" + currentLength);
                // Duration is looked up only for videos and only while it is 0. If the lookup
                // throws, it stays 0 and the download goes on.
                if (mDownloadBean.type == 1) {
                    if (mDownloadBean.duration == 0) {
                        DownloaderLog.i("clientRequest getVideoDuration start");
                        try {
                            mDownloadBean.duration = DownloaderUtils.getVideoDuration(mDownloadBean.downloadUrl);
                        } catch (Exception e) {
                            DownloaderLog.i("clientRequest getVideoDuration Exception=" + e.toString());
                        }
                        DownloaderLog.i("clientRequest getVideoDuration end");
                    }
                    mUpdateValue.put(DownloadProvider.VIDEO_DURATION, mDownloadBean.duration);
                }
                DownloadDbManager.getInstance().update(context, mDownloadBean.downloadUrl, mUpdateValue);
                // Writing starts at the saved offset, or at 0 after a 200, so a resumed body lands
                // right after the bytes already on disk.
                raf.seek(currentLength);
                int len = -1;
                byte[] buffer = new byte[bufferSize];
                while ((len = in.read(buffer)) != -1) {
                    raf.write(buffer, 0, len);
                    currentLength += len;
                    DownloaderLog.i("clientRequest download len=" + len + " currentLength=" + currentLength);
                    updateProgress(context, currentLength, mDownloadBean, mDownloadListener);
                    // Checked after every buffer, so a pause takes effect once the current read
                    // returns.
                    if (mDownloadBean.downloadStatus != DownloadProvider.STATUS_DOWNLOADING) {
                        break;
                    }
                }
                mDownloadBean.currentLength = currentLength;
            }
        } catch (Exception e) {
            DownloaderLog.i("clientRequest Exception=" + e.toString());
            if (null != mDownloadListener) {
                mDownloadListener.onFailed(e.toString());
            }
        } finally {
            DownloaderLog.i("clientRequest final");
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    DownloaderLog.i("clientRequest e1=" + e.toString());
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    DownloaderLog.i("clientRequest e2=" + e.toString());
                }
            }
            // Complete only when the recorded length reached a total above 10 bytes; for example,
            // 5000 of 5000 completes. A fresh request that never got a 200 or 206 keeps
            // totalLength at 0 or below and is marked paused.
            if (mDownloadBean.currentLength >= mDownloadBean.totalLength && mDownloadBean.totalLength > 10) {
                updateStatus(context, mDownloadBean, DownloadProvider.STATUS_COMPLETED);
                if (null != mDownloadListener) {
                    mDownloadListener.onCompleted(mDownloadBean);
                }
            } else {
                updateStatus(context, mDownloadBean, DownloadProvider.STATUS_PAUSED);
                if (null != mDownloadListener) {
                    mDownloadListener.onPaused();
                }
            }

            // Disconnects last, after both streams are closed and the final status is written.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Writes the paused status to the row matched by id and returns the count of updated rows.
     * Unlike EasyDownloader.pause, it leaves the bean's downloadStatus unchanged.
     */
    public int pause(Context context, DownloadBean mDownloadBean) {
        ContentValues mPauseContentValue = new ContentValues();
        mPauseContentValue.put(DownloadProvider.DOWNLOAD_STATUS, DownloadProvider.STATUS_PAUSED);
        return DownloadDbManager.getInstance().update(context, mDownloadBean.id, mPauseContentValue);
    }

    /**
     * Rows are matched by downloadUrl, so every row holding that URL gets the status.
     */
    private void updateStatus(Context context, DownloadBean mDownloadBean, int status) {
        ContentValues mContentValue = new ContentValues();
        mContentValue.put(DownloadProvider.DOWNLOAD_STATUS, status);
        DownloadDbManager.getInstance().update(context, mDownloadBean.downloadUrl, mContentValue);
    }

    /**
     * Reports only after both progressStep bytes and progressTime ms have passed since the last
     * report. With the defaults, 4 KB reads first report at 8192 bytes, then again only after 8192
     * more bytes and 500 ms. currentBytes includes the resume offset while mLastUpdateBytes starts
     * at 0, so a resumed run reports on its first read when the offset is at least one step.
     */
    private void updateProgress(Context context, long currentBytes, DownloadBean mDownloadBean, IDownloadListener mDownloadListener) {
        final long now = SystemClock.elapsedRealtime();
        final long bytesDelta = currentBytes - mLastUpdateBytes;
        final long timeDelta = now - mLastUpdateTime;
        DownloaderLog.i("bytesDelta", " bytesDelta=" + bytesDelta + " timeDelta=" + timeDelta);
        if (bytesDelta >= progressStep && timeDelta >= progressTime) {
            DownloaderLog.i("bytesDelta", " ----- bytesDelta udpate");
            ContentValues updateContentValues = new ContentValues();
            // Clamped so stored and reported progress never exceed a known totalLength.
            if (mDownloadBean.totalLength > 0 && currentBytes >= mDownloadBean.totalLength) {
                currentBytes = mDownloadBean.totalLength;
            }
            updateContentValues.put(DownloadProvider.CURRENT_LENGTH, currentBytes);
            DownloadDbManager.getInstance().update(context, mDownloadBean.downloadUrl, updateContentValues);
            if (null != mDownloadListener) {
                mDownloadListener.onProgress(currentBytes, mDownloadBean.totalLength);
            }
            // The clamped value is saved, so the next byte delta is measured from it.
            mLastUpdateBytes = currentBytes;
            mLastUpdateTime = now;
        }
    }
}
