/*
 * Full-screen host for DisplayViewPageFragment: it sets the window to full screen, sets the title,
 * and opens the pager fragment with the launching intent's extras.
 */
package com.leaf.instadownload.display;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.leaf.instadownload.R;
import com.leaf.instadownload.video.BaseNoActionActivity;

public class DisplayActivity extends BaseNoActionActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Bundle mBundle;
        Intent intent = this.getIntent();
        // Falls back to an empty Bundle when there is no intent or no extras, so the fragment
        // never gets null arguments. The pager reads its items from VideoManager, not from this
        // bundle.
        if (intent != null) {
            mBundle = intent.getExtras();
            if (mBundle == null) {
                mBundle = new Bundle();
            }
        } else {
            mBundle = new Bundle();
        }
        setTitle(getString(R.string.display));
        openFragment(DisplayViewPageFragment.class, mBundle, DisplayViewPageFragment.class.getName(), false);
    }


}
