/*
 * Hosts the download list screen. It sets the title, then opens DownloadListFragment with the
 * launching intent's extras. When the intent or its extras are missing it passes a new empty
 * Bundle, so the fragment is never handed null arguments.
 */
package com.leaf.instadownload.download;

import android.content.Intent;
import android.os.Bundle;

import com.leaf.instadownload.BaseActivity;
import com.leaf.instadownload.R;

public class DownloadActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extra;
        if (intent != null) {
            extra = intent.getExtras();
            if (extra == null)
                extra = new Bundle();
        } else {
            extra = new Bundle();
        }
        setTitle(getString(com.leaf.instadownload.R.string.download));
        openFragment(DownloadListFragment.class, extra, DownloadListFragment.class.getName(), false);
    }
}
