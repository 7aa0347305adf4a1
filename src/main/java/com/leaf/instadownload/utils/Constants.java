/*
 * Shared int codes and string keys used across the app: codes for list view types and server data
 * types, bundle or intent key strings, codes for where a screen was opened from, result codes for
 * setting and saving a wallpaper, and codes for file and view-item types.
 */
package com.leaf.instadownload.utils;

public class Constants {
    /*静态数据*/
    public static final int TYPE_ITEM_VIEW_COMMON = 0;
    public static final int TYPE_ITEM_VIEW_TOPIC = 1;
    public static final int TYPE_SERVER_DATA_COMMON = 0;
    public static final int TYPE_SERVER_DATA_TOPIC = 1;
    public static final String CATEGORY_NAME = "cat_name";
    public static final String ITEM_TITLE = "item_title";
    public static final String TYPE_TOPIC = "type_topic";
    /**
     * Same string as CATEGORY_NAME, so both constants name one and the same key in any bundle or
     * map.
     */
    public static final String TYPE_CATEGORY = "cat_name";

    public static final String MEDIA_URL = "media_url";
    public static final String MEDIA_TYPE = "media_type";

    /**
     * Source codes span 1 to 5 but are not in declaration order (home is 3), so compare against
     * the constants, not positions.
     */
    public static final int TYPE_SOURCE_FROM_HOME = 3;
    public static final int TYPE_SOURCE_FROM_CATEGORY = 1;
    public static final int TYPE_SOURCE_FROM_TOPIC = 2;
    public static final int TYPE_SOURCE_FROM_GALLERY = 4;
    public static final int TYPE_SOURCE_FROM_LOCAL = 5;


    /**
     * Codes 1 to 4 give a success and a failure code for each of the set and save actions.
     */
    public static final int MSG_TYPE_SET_WALLPAPER_SUC = 1;
    public static final int MSG_TYPE_SET_WALLPAPER_FAILED = 2;
    public static final int MSG_TYPE_SAVE_WALLPAPER_SUC = 3;
    public static final int MSG_TYPE_SAVE_WALLPAPER_FAILED = 4;

    public static final String IMAGE_BUCKET_ID = "IMAGE_BUCKET_ID";
    public static final String IMAGE_POSITION = "IMAGE_POSITION";

    public static final int FILE_TYPE_IMAGE = 0x01;//图片

    public static final int TYPE_TYPE_VIEW_ITEM_GALLERY = 0x02;
    public static final int TYPE_TYPE_VIEW_ITEM_LOCAL = 0x03;
    public static final int TYPE_TYPE_VIEW_ITEM_TEXT = 0x04;
}
