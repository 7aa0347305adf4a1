/*
 * Two callbacks that report a permission outcome: granted or denied.
 */
package com.leaf.instadownload;

public interface PermissionCallback {
    void onGranted();

    void onDenied();
}
