package com.leaf.instadownload.eventbus;

/**
 * Sent through EventBusManager: a link to parse, the end of selection mode, or a scroll to the top.
 */
public class DownloadEvent {
    public String downloadUrl;
    public boolean isUnselected;
    public boolean moveToTop;
}
