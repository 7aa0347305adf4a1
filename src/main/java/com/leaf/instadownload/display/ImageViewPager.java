/*
 * Subclasses ViewPager without changing any behaviour; the two constructors let it be built in
 * code or inflated from layout XML with attributes.
 */
package com.leaf.instadownload.display;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The viewer's pager, one DisplayDetailFragment a page.
 */
public class ImageViewPager extends ViewPager {

    public ImageViewPager(Context context) {
        super(context);
    }

    public ImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
