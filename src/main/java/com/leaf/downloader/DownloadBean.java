/*
 * Mutable record of one download, held by reference by both the caller and DownloadRunnable. The
 * runnable writes the lengths, filePath, type, duration and downloadStatus as it works, and
 * EasyDownloader.pause sets downloadStatus to stop it.
 */
package com.leaf.downloader;

public class DownloadBean {

    /**
     * Must hold the row's _id, because pause and resume match rows by id while DownloadRunnable
     * matches them by downloadUrl.
     */
    public int id;
    public String userId;
    public String videoId;
    public long downloadTime;
    public String downloadDate;
    public String sizeTotal;
    public String downloadUrl;
    public String filePath;
    public String iconUrl;
    public String title;

    public long currentLength;
    public long totalLength;
    public long duration;
    public int downloadStatus;
    public int type;

    @Override public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("currentLength=").append(currentLength);
        sb.append(" totalLength=").append(totalLength);
        sb.append(" downloadStatus=").append(downloadStatus);
        sb.append(" title=").append(title);
        sb.append(" filePath=").append(filePath);
        sb.append(" downloadUrl=").append(downloadUrl);
        return sb.toString();
    }
}
