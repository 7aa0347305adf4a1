/*
 * VideoView that hands every touch event to an optional VideoTouchEvent callback after VideoView's
 * own handling. It returns VideoView's original result, so touch behaviour is unchanged. Trackball
 * events are only logged.
 */
package com.leaf.instadownload.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.leaf.instadownload.LogUtils;

public class EasyVideoView extends VideoView {

    public interface VideoTouchEvent {
        void onTouchEvent(MotionEvent ev);
    }

    /**
     * Public and replaceable at any time. When null, touches are handled by VideoView alone.
     */
    public VideoTouchEvent mVideoTouchEvent;

    public EasyVideoView(Context context) {
        this(context, null);
    }

    public EasyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The super call runs first, so the callback sees state as left by VideoView's default
        // handling.
        boolean isTouch = super.onTouchEvent(ev);
        LogUtils.i("EasyVideoView onTouchEvent " );
        if (mVideoTouchEvent != null) {
            mVideoTouchEvent.onTouchEvent(ev);
        }
        return isTouch;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        boolean isTrackballEvent = super.onTrackballEvent(ev);
        LogUtils.i("EasyVideoView onTrackballEvent");
        return isTrackballEvent;
    }

    public void setVideoTouchEvent(VideoTouchEvent videoTouchEvent) {
        this.mVideoTouchEvent = videoTouchEvent;
    }
}
