/*
 * Singleton relay for single taps. A detail page calls onSingleClick, which forwards to the one
 * registered SingleClickListener or does nothing when none is set. Setting a listener replaces the
 * previous one, and cancelSingleClickListener clears it.
 */
package com.leaf.instadownload.display;

public class DisplayManager {
    private SingleClickListener mSingleClickListener;
    private static DisplayManager mDisplayManager;
    private static Object object = new Object();

    private DisplayManager() {
    }

    public static DisplayManager getInstance() {
        if (mDisplayManager == null) {
            synchronized (object) {
                if (mDisplayManager == null) {
                    mDisplayManager = new DisplayManager();
                }
            }
        }
        return mDisplayManager;
    }

    public void setSingleClickListener(SingleClickListener mSingleClickListener) {
        this.mSingleClickListener = mSingleClickListener;
    }

    public void onSingleClick() {
        if (mSingleClickListener != null) {
            mSingleClickListener.singleClick();
        }
    }

    public void cancelSingleClickListener() {
        mSingleClickListener = null;
    }
}
