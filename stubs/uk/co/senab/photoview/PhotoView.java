/*
 * Stand-in for the photo view library's PhotoView (the served library lacks the members the viewer
 * calls): an ImageView that fits its bitmap, zooms it on a double tap and hands its taps to a
 * GestureDetector listener.
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private static final float ZOOM_SCALE = 2f;
    private final GestureDetector gestureDetector;
    private PhotoViewAttacher.OnZoomTypeListener onZoomTypeListener;
    private boolean zoomed;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
    }

    /**
     * Fits the bitmap into the view, unzoomed.
     */
    public void setSpecialType(PhotoView view, Bitmap bitmap) {
        view.setScaleType(ScaleType.FIT_CENTER);
        view.setImageBitmap(bitmap);
        view.setZoomed(false);
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestureDetector.setOnDoubleTapListener(listener);
    }

    public void setOnZoomTypeListener(PhotoViewAttacher.OnZoomTypeListener listener) {
        this.onZoomTypeListener = listener;
    }

    /**
     * Toggles between fitted and zoomed; returns whether the view is now zoomed.
     */
    public boolean specialDoubleTapEvent(PhotoView view) {
        view.setZoomed(!view.zoomed);
        return view.zoomed;
    }

    private void setZoomed(boolean isZoomed) {
        zoomed = isZoomed;
        setScaleX(isZoomed ? ZOOM_SCALE : 1f);
        setScaleY(isZoomed ? ZOOM_SCALE : 1f);
        if (onZoomTypeListener != null) {
            onZoomTypeListener.OnZoom(isZoomed);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
