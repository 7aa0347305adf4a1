/*
 * String labels for counted user actions and outcomes, grouped by the inline comments: screen
 * opens and clicks, clipboard actions, parse and download results, tutorial clicks, playback,
 * sharing, deleting and share-link entry. Each value is a plain string, so anything matching on it
 * must use the exact text shown.
 */
package com.leaf.instadownload.utils;

public class StatisticsUtils {
    public static final String MAIN_ACTIVITY = "main_activity";
    public static final String SNACK_CLICK = "snack_click";
    /**
     * The value ends in an uppercase LIST, unlike the other all-lowercase values; a match on the
     * string must use that exact case.
     */
    public static final String LONG_CLICK_LIST = "long_click_LIST";
    public static final String CLICK_INS_APP = "click_ins_app";
    
    public static final String CLICK_ADD_PAGE = "click_add_page";

    /*剪切板监听*/
    public static final String CLICK_PASTER = "click_paster";
    /**
     * This belongs to the clipboard group under the comment above, next to CLICK_PASTER.
     */
    public static final String CLICK_CLEAR = "click_clear";


    /*解析统计*/
    public static final String PARSE_SUCCESS = "parse_success";//解析成功
    public static final String PARSE_FAILURE = "parse_failure";//解析失败

    /*下载统计*/
    public static final String DOWNLOAD_SUCCESS = "download_success";//下载成功
    /**
     * Paired with DOWNLOAD_SUCCESS as the two general download outcomes.
     */
    public static final String DOWNLOAD_FAILURE = "download_failure";//下载失败

    /*教程点击统计*/
    public static final String CLICK_TUTORIAL = "click_tutorial";
    public static final String CLICK_DOWNLOAD_PAGE = "click_download_page";
    /*下载成功图片/视频*/
    public static final String DOWNLOAD_SUCCESS_IMAGE = "download_success_image";
    /**
     * Together with the image label, this splits successful downloads by media kind, alongside the
     * general DOWNLOAD_SUCCESS.
     */
    public static final String DOWNLOAD_SUCCESS_VIDEO = "download_success_video";
    /*播放点击次数*/
    public static final String PLAY_CLICK = "play_click";
    /*分享次数*/
    public static final String SHARE_VIDEO = "share_video";
    /*增加下载管道*/
    public static final String ADD_DOWNLOAD = "add_download";
    /*删除视频次数*/
    public static final String DELETE_VIDEO = "delete_video";
    /*分享链接入口*/
    public static final String SHARE_LINKER_ENTER = "share_link_enter";

}
