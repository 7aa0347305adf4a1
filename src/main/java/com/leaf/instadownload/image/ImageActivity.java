/*
 * Passes the image URL to a DisplayDetailFragment under Constants.MEDIA_URL and opens that
 * fragment, tagged with its class name.
 */
package com.leaf.instadownload.image;

import android.os.Bundle;

import com.leaf.instadownload.display.DisplayDetailFragment;
import com.leaf.instadownload.utils.Constants;
import com.leaf.instadownload.video.BaseNoActionActivity;

/**
 * Shows one image, given by the "image_url" extra that SkipUtils.skip2Image sends.
 */
public class ImageActivity extends BaseNoActionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = new Bundle();
        // getStringExtra returns null when the extra is absent, and the null is then put into the
        // bundle as it is.
        args.putString(Constants.MEDIA_URL, getIntent().getStringExtra("image_url"));
        openFragment(DisplayDetailFragment.class, args, DisplayDetailFragment.class.getName(), false);
    }
}
