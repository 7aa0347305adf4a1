/*
 * Exposes one custom permission name as the constant Manifest.permission.C2D_MESSAGE.
 */
package com.leaf.instadownload;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.leaf.image.video.download.permission.C2D_MESSAGE";
    }
}
