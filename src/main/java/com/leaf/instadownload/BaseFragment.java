/*
 * Base fragment that gives subclasses a Handler, created in onCreate, whose messages are passed to
 * the abstract handlerMessage through a weak reference. The handler does not keep the fragment
 * reachable, and pending work is dropped when the view is destroyed.
 */
package com.leaf.instadownload;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

public abstract class BaseFragment extends Fragment {

    protected MyHandler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new MyHandler(this);
    }

    @Override
    public void onDestroyView() {
        // Clears every queued message and callback so none reaches handlerMessage after the view
        // is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();

    }



    protected class MyHandler extends Handler {
        private WeakReference<BaseFragment> mFragment;
        public MyHandler(BaseFragment baseFragment){
            mFragment = new WeakReference<BaseFragment>(baseFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(mFragment == null || mFragment.get() == null){
                return;
            }
            mFragment.get().handlerMessage(msg);
        }
    }

    protected abstract void handlerMessage(Message msg);
}
