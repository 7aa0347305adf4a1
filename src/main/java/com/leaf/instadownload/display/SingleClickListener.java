/*
 * Callback that DisplayManager invokes when a detail page reports a single tap.
 */
package com.leaf.instadownload.display;

public interface SingleClickListener {
    void singleClick();
}
