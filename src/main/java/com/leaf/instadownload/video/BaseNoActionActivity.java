/*
 * Base activity that hosts one fragment at a time in R.id.content_frame, closes itself on the
 * Up/home item, and passes Handler messages to an overridable hook. Subclasses call super.onCreate
 * first so the layout and mHandler exist, then open a fragment by class or by instance. The class
 * variant reuses a fragment already registered under the tag unless that fragment is being
 * removed. Messages sent to mHandler reach handleMessage on the thread that ran onCreate, while
 * the activity is still reachable.
 */
package com.leaf.instadownload.video;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.leaf.instadownload.R;

import java.lang.ref.WeakReference;

public class BaseNoActionActivity extends AppCompatActivity {
    /**
     * Created in onCreate and null before it, so subclasses must call super.onCreate before
     * posting to it.
     */
    protected ViewHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain R.id.content_frame, the container that openFragment replaces
        // into.
        setContentView(R.layout.activity_base_noaction_layout);
        mHandler = new ViewHandler(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            // Up/home just finishes the activity. Other items fall through to the default
            // handling.
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Empty hook. Subclasses override it to react to messages sent through mHandler.
     */
    protected void handleMessage(android.os.Message msg) {

    }


    /**
     * Static, so it holds no implicit reference to the activity. The WeakReference lets the
     * activity be collected while delayed messages are still queued.
     */
    protected static final class ViewHandler extends Handler {
        private final WeakReference<BaseNoActionActivity> mWeakReference;

        public ViewHandler(BaseNoActionActivity holder) {
            mWeakReference = new WeakReference<>(holder);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages arriving after the activity has been collected are dropped.
            if (mWeakReference != null && mWeakReference.get() != null && msg != null) {
                mWeakReference.get().handleMessage(msg);
            }
        }
    }

    /**
     * open fragment
     */
    public void openFragment(Class<? extends Fragment> targetFragment, Bundle params, String tag, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // A fragment that is being removed cannot be reused, so a fresh one is built from the
        // class with params. A live fragment found by tag is reused as is, and params are not
        // applied to it.
        if (fragment == null || fragment.isRemoving()) {
            fragment = Fragment.instantiate(this, targetFragment.getName(), params);
        }
        openFragment(fragment, tag, addToBackStack);
    }

    /**
     * open fragment
     */
    public void openFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_frame, fragment, tag);
        if (addToBackStack) {
            // The name includes the current time, so each back-stack entry gets its own name.
            ft.addToBackStack("F#" + System.currentTimeMillis());
        }
        // This commit does not throw if it runs after onSaveInstanceState, but the transaction may
        // then be lost when state is restored.
        ft.commitAllowingStateLoss();
    }

}
