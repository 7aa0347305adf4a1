/*
 * Tuning values that DownloadRunnable picks by response size. Read buffers and progress steps are
 * in bytes, and the minimum gap between progress reports is in milliseconds.
 */
package com.leaf.downloader.database;

public class DownloaderConstant {

    public static final int BUFFER_SIZE = 4 * 1024; //4K,default

    public static final int BUFFER_SIZE_LARGE = 8 * 1024; //8K

    public static final int MIN_PROGRESS_STEP = 8 * 1024; //8K,default

    public static final int MIN_PROGRESS_STEP_SMALL = 16 * 1024; //16K

    public static final int MIN_PROGRESS_STEP_MIDDLE = 32 * 1024; //32K

    public static final int MIN_PROGRESS_STEP_LARGE = 64 * 1024; //64K

    public static final int MIN_PROGRESS_TIME = 500; //default

    public static final int MIN_PROGRESS_TIME_LARGE = 1000;
}
