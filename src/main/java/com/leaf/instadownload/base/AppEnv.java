/*
 * App-wide flags: DEBUG is a compile-time constant and VERCODE is a mutable string.
 */
package com.leaf.instadownload.base;

public class AppEnv {
    public static  final  boolean DEBUG = true;
    public static String VERCODE = "1";
}
