/*
 * The callback that EventBusManager calls with each DownloadEvent posted while this listener is
 * registered.
 */
package com.leaf.instadownload.eventbus;

public interface EventBusListener {
    void onEvent(DownloadEvent mDownloadEvent);
}
