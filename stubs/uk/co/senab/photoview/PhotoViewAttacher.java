/*
 * Stand-in for the photo view library's attacher (the served library lacks the members the viewer
 * calls): only the zoom listener type that the viewer implements.
 */
package uk.co.senab.photoview;

public class PhotoViewAttacher {

    public interface OnZoomTypeListener {
        void OnZoom(boolean isZoomed);
    }
}
