/*
 * Plain holder for one video's metadata and links, passed through VideoManager to HttpClient and
 * to the WebViewListener callbacks.
 */
package com.leaf.instadownload.bean;

//视频的实体类
public class VideoBean {
    public String title;
    public String poster;
    public String awemeId;
    public String options;
    public long duration;
    public String downloadUrl;
    public String directDownloadUrl;
    public String dynamicCover;
    public String originCover;
    public String userId;
    public String iconUrl;
    public int type;

    /**
     * Joins most fields into one line, leaving out options, iconUrl and type; null fields print as
     * "null".
     */
    @Override
    public String toString() {
        return "userId=" + userId + " poster=" + poster + " awemeId=" + awemeId + " title=" + title + " duration=" + duration + " downloadUrl=" + downloadUrl + " directDownloadUrl=" + directDownloadUrl + " dynamicCover=" + dynamicCover + " originCover=" + originCover;
    }
}
