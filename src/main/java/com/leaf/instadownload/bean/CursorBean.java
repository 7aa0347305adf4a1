/*
 * A DownloadBean that also carries a list-selection flag, false by default.
 */
package com.leaf.instadownload.bean;

import com.leaf.downloader.DownloadBean;

public class CursorBean extends DownloadBean {

    public boolean isSelected = false;

}
