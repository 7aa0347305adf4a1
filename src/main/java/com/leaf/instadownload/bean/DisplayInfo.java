/*
 * Hand-off for the viewer: the items to page through and the starting index.
 */
package com.leaf.instadownload.bean;

import java.util.List;

public class DisplayInfo {
    public List<CursorBean> cursorList;
    public int position;
}
