/*
 * One page of the media viewer, showing a single image or video frame by file path. After the view
 * is built, initData reads the path and type from the arguments, loads the file as a bitmap with
 * Glide and sends it as MSG_LOAD_IMAGE. handlerMessage then puts the bitmap into the PhotoView,
 * and handlerPhoto wires up zoom and tap handling. A single tap is forwarded through
 * DisplayManager to whichever SingleClickListener is registered, which lets the pager fragment
 * toggle its toolbar. zoomType is written both by the zoom listener and by double taps.
 */
package com.leaf.instadownload.display;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.leaf.instadownload.BaseFragment;
import com.leaf.instadownload.LogUtils;
import com.leaf.instadownload.R;
import com.leaf.instadownload.SkipUtils;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class DisplayDetailFragment extends BaseFragment {
    private PhotoView imageView;
    /**
     * Whether the photo is currently zoomed, as last reported by OnZoom or by a double tap.
     */
    private boolean zoomType = false;
    private String mUrl;
    private int mType;
    public static final int MSG_HIDE_BACK = 1;
    public static final int MSG_LOAD_IMAGE = 2;
    private ImageView mPlayImage, mGoBackImage;
    private MyOnZoomTypeListener onZoomTypeListener = new MyOnZoomTypeListener();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_layout, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    private void initView(View root) {
        imageView = root.findViewById(R.id.id_image);
        mPlayImage = root.findViewById(R.id.video_play);
        mGoBackImage = root.findViewById(R.id.go_back);
        mPlayImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens playback for the same path that was loaded as the picture.
                SkipUtils.skip2Play(mUrl);
            }
        });
        mGoBackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity can be null once the fragment is detached, so the finish call is
                // guarded.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }


    private void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mUrl = bundle.getString("media_url");
            mType = bundle.getInt("media_type");
            // media_url is the key ImagePagerAdapter sets; data_url is read only when media_url is
            // missing or empty.
            if (TextUtils.isEmpty(mUrl)) {
                mUrl = bundle.getString("data_url");
            }
            if (!TextUtils.isEmpty(mUrl)) {
                // Glide calls onResourceReady with the decoded bitmap. It is passed on as a
                // message rather than set here, so the view update goes through handlerMessage.
                Glide.with(getActivity()).load(mUrl).asBitmap().into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                        mHandler.obtainMessage(MSG_LOAD_IMAGE, bitmap).sendToTarget();
                    }
                });
                // Type 0 marks an image, matching the share branch in DisplayViewPageFragment, so
                // the play button shows only for other types. A missing media_type reads as 0.
                if (mType == 0) {
                    mPlayImage.setVisibility(View.GONE);
                } else {
                    mPlayImage.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
            case MSG_HIDE_BACK:
                if (mGoBackImage != null) {
                    mGoBackImage.setVisibility(View.GONE);
                }
                break;
            case MSG_LOAD_IMAGE:
                Bitmap bitmap = (Bitmap) msg.obj;
                // A null bitmap leaves the previous picture in place.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    handlerPhoto(imageView, bitmap);
                }
                break;
        }
    }

    private void handlerPhoto(View view, Bitmap bitmap) {
        // The instanceof test also rules out a null view, so the calls below run only on a real
        // PhotoView.
        if (view instanceof PhotoView) {
            PhotoView photoView = (PhotoView) view;
            if (bitmap != null && photoView != null) {
                photoView.setSpecialType(photoView, bitmap);
                photoView.setOnZoomTypeListener(onZoomTypeListener);
                photoView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        // Single taps reach the pager fragment's listener through DisplayManager;
                        // nothing happens if no listener is registered.
                        DisplayManager.getInstance().onSingleClick();
                        return true;
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // The result of the double-tap handling is kept as the new zoom state.
                        zoomType = photoView.specialDoubleTapEvent(photoView);
                        LogUtils.i("onDoubleTap image zoomType : " + zoomType);
                        return true;
                    }
                });
            }
        }
    }

    private class MyOnZoomTypeListener implements PhotoViewAttacher.OnZoomTypeListener {
        @Override
        public void OnZoom(boolean isZoomed) {
            zoomType = isZoomed;
            LogUtils.i("OnZoom flag : " + isZoomed);
        }
    }
}
