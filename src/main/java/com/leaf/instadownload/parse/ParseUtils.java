package com.leaf.instadownload.parse;

public class ParseUtils {

    /**
     * A desktop browser's user agent, so the post page is served in the desktop layout that the
     * parse script reads.
     */
    public static String getPcUserAgent() {
        return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.110 Safari/537.36";
    }
}
