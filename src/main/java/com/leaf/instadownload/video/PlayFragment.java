/*
 * Plays a video from a URL found in the fragment's arguments and offers a back button that closes
 * the host activity. initView runs in onCreateView and initData in onActivityCreated, so the views
 * exist before playback is set up. A touch on the video shows the back button while the media
 * controller is visible. The touch also queues a delayed MSG_HIDE_BACK on mHandler, which
 * handlerMessage turns into hiding the button.
 */
package com.leaf.instadownload.video;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;

import com.leaf.instadownload.BaseFragment;
import com.leaf.instadownload.LogUtils;
import com.leaf.instadownload.R;
import com.leaf.instadownload.view.EasyVideoView;

public class PlayFragment extends BaseFragment {
    private EasyVideoView videoView;
    /**
     * Message code queued on mHandler to hide the back button.
     */
    public static final int MSG_HIDE_BACK = 1;
    private ImageView mGoBackImage;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_play_layout, container, false);
        initView(v);
        return v;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    private void initView(View root) {
        videoView = root.findViewById(R.id.video_view);
        mGoBackImage = root.findViewById(R.id.go_back);
        mGoBackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // Finishing the host activity ends playback. The null check covers a fragment
                    // that is no longer attached.
                    getActivity().finish();
                }
            }
        });
    }


    private void initData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String url = bundle.getString(PlayActivity.VIDEO_URL);
            // VIDEO_URL wins. The intent data string stored under DATA_URL is used only when
            // VIDEO_URL is missing or empty.
            if (TextUtils.isEmpty(url)) {
                url = bundle.getString(PlayActivity.DATA_URL);
            }
            // With no URL the video is never started and no touch callback is attached.
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                final MediaController mMediaController = new MediaController(getActivity());
                // The touch callback below captures this controller and checks whether it is
                // showing.
                videoView.setMediaController(mMediaController);
                videoView.setVideoURI(uri);
                videoView.start();
                videoView.requestFocus();
                videoView.setVideoTouchEvent(new EasyVideoView.VideoTouchEvent() {
                    @Override
                    public void onTouchEvent(MotionEvent ev) {
                        // EasyVideoView calls this after VideoView's own touch handling, so
                        // isShowing reflects the controller state after that handling. When the
                        // controller is hidden, the touch is only logged.
                        if (mMediaController.isShowing()) {
                            if (mHandler != null) {
                                mGoBackImage.setVisibility(View.VISIBLE);
                                // Hides the back button 3000 ms after the latest touch; an earlier
                                // queued hide is cancelled.
                                mHandler.removeMessages(MSG_HIDE_BACK);
                                mHandler.sendEmptyMessageDelayed(MSG_HIDE_BACK, 3000);
                            }
                            LogUtils.i("EasyVideoView mMediaController isShowing");
                        } else {
                            LogUtils.i("EasyVideoView mMediaController hide");
                        }
                    }
                });
                // Logged right after start(), before the video is prepared, so the duration may
                // not be known yet.
                LogUtils.i("video_duration" + videoView.getDuration());
            }

        }
    }


    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
            case MSG_HIDE_BACK:
                // Reached when no newer touch has replaced the queued hide within 3000 ms.
                if (mGoBackImage != null) {
                    mGoBackImage.setVisibility(View.GONE);
                }
                break;
        }
    }
}
