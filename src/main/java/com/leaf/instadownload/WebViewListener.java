/*
 * Callbacks for video parsing progress; VideoManager delivers each one on the main thread.
 */
package com.leaf.instadownload;

import com.leaf.instadownload.bean.VideoBean;

import java.util.List;

public interface WebViewListener {
    void onStarted();
    void onFailed(VideoBean videoBean, String error);
    void onSuccess(List<VideoBean> videoList);
    void onParseSuccess(VideoBean videoBean);
}
