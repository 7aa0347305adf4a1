/*
 * Full-screen activity that copies its launch intent's extras, adds the intent's data string under
 * DATA_URL, and hands them to a single PlayFragment.
 */
package com.leaf.instadownload.video;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.leaf.instadownload.R;

public class PlayActivity extends BaseNoActionActivity {
    /**
     * The value is image_url despite the name. PlayFragment reads this key first and falls back to
     * DATA_URL.
     */
    public static final String VIDEO_URL = "image_url";
    public static final String DATA_URL = "data_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();
        String dataUrl = intent.getDataString();
        Bundle args;
        if (intent != null) {
            args = intent.getExtras();
            if (args == null) {
                args = new Bundle();
            }
            // A null data string is still stored, so the fragment sees an empty value and moves on
            // to its own checks.
            args.putString(DATA_URL, dataUrl);
        } else {
            args = new Bundle();
        }
        setTitle(getString(R.string.play));
        // Tagged with the class name and kept off the back stack, so Back leaves the activity.
        openFragment(PlayFragment.class, args, PlayFragment.class.getName(), false);
    }
}
