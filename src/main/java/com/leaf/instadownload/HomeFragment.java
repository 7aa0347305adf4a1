/*
 * Screen where a link is typed, pasted or received from the event bus, loaded into the shared web
 * view for parsing, and each parsed video is then queued with EasyDownloader. startDownload marks
 * the parse as started in VideoManager and loads the link; the WebViewListener registered with
 * VideoManager then reports back. On start it shows the loading bar, on a parsed share it passes
 * the bean to VideoManager.requestVideo, and on the final list it downloads each video and
 * switches MainActivity to item 1. isParsingDownloadUrl records whether a parse this screen
 * started is still pending, so failure feedback and the clear button act only then. Both listeners
 * are removed in onDestroy.
 */
package com.leaf.instadownload;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.leaf.downloader.DownloadBean;
import com.leaf.downloader.DownloaderLog;
import com.leaf.downloader.EasyDownloader;
import com.leaf.downloader.IDownloadListener;
import com.leaf.instadownload.bean.VideoBean;
import com.leaf.instadownload.eventbus.DownloadEvent;
import com.leaf.instadownload.eventbus.EventBusListener;
import com.leaf.instadownload.eventbus.EventBusManager;
import com.leaf.instadownload.utils.AlbumNotifyHelper;
import com.leaf.instadownload.utils.CommonUtils;

import java.io.File;
import java.util.List;

public class HomeFragment extends BaseFragment implements View.OnClickListener {

    private BaseWebview mWebView;

    private EditText mEditText;

    private Button downloadBnt;

    private LinearLayout bntLayout;

    private ImageView mClearBnt;

    private LinearLayout mLoadingLayout;

    /**
     * Posts to the main looper, so every view change made from parser or downloader callbacks runs
     * on the UI thread whatever thread the callback came from.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    private ProgressBar mProgBar;

    /**
     * Set only when the parse-start post runs on the main thread; cleared on success, on failure
     * and by the clear button, and read to decide whether a failure snackbar or a clear event is
     * due.
     */
    private boolean isParsingDownloadUrl = false;

    private EventBusListener mEventBusListener = new EventBusListener() {
        @Override
        public void onEvent(DownloadEvent mDownloadEvent) {
            // Events without a link are dropped; for others the text field is updated through the
            // BaseFragment handler while startDownload runs directly on the thread that delivered
            // the event.
            if (mDownloadEvent != null && !TextUtils.isEmpty(mDownloadEvent.downloadUrl)) {
                LogUtils.i("mEventBusListener " + mDownloadEvent.downloadUrl);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mEditText.setText(mDownloadEvent.downloadUrl);
                    }
                });
                startDownload(mDownloadEvent.downloadUrl);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home_layout, container, false);
        // Views must be bound before initListener, because the listener callbacks post work that
        // touches mEditText and the layouts.
        initView(v);
        initListener();
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    private void initView(View root) {
        mWebView = root.findViewById(R.id.base_webview);
        mEditText = root.findViewById(R.id.shareUrl);
        mClearBnt = root.findViewById(R.id.edit_clear);
        Button mPasterBnt = root.findViewById(R.id.paster);
        downloadBnt = root.findViewById(R.id.download_bnt);
        bntLayout = root.findViewById(R.id.bnt_layout);
        mProgBar = root.findViewById(R.id.download_progress);
        mLoadingLayout = root.findViewById(R.id.loading_layout);

        // Only afterTextChanged does work; the clear icon follows whether the field has any text,
        // so setText("") from the clear button hides it again.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                LogUtils.i("afterTextChanged= " + s.toString() + " length=" + length);
                if (length <= 0) {
                    mClearBnt.setVisibility(View.GONE);
                } else {
                    mClearBnt.setVisibility(View.VISIBLE);
                }
            }
        });

        mPasterBnt.setOnClickListener(this);
        downloadBnt.setOnClickListener(this);
        mClearBnt.setOnClickListener(this);

        // Starting state: buttons shown, loading layout hidden; the second argument is ignored
        // when progress is not shown.
        updateView(false, true);
    }

    private void initData() {
    }

    /**
     * Messages sent to the BaseFragment handler are ignored on this screen; it only uses that
     * handler for posted runnables.
     */
    @Override
    protected void handlerMessage(Message msg) {
    }

    private void initListener() {
        // Registered while the view is created and unregistered in onDestroy, so bus events and
        // parse callbacks reach this fragment only in between.
        EventBusManager.getInstance().registerEvent(mEventBusListener);
        VideoManager.getInstance().setWebViewListener(new WebViewListener() {
            @Override
            public void onStarted() {
                LogUtils.i("processdownload parsing onStarted");
                // Clearing this handler first drops any still-queued updateView or callback
                // runnables, so an older update cannot hide the loading bar that this start is
                // about to show.
                mMainHandler.removeCallbacksAndMessages(null);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        isParsingDownloadUrl = true;
                        LogUtils.i("updateView initListener");
                        updateView(true, true);
                    }
                });
            }

            @Override
            public void onParseSuccess(final VideoBean videoBean) {
                LogUtils.i("processdownload parsing onParseSuccess");
                // Pending posts are dropped again; the loading bar stays up while VideoManager
                // fetches the video list for the parsed bean.
                mMainHandler.removeCallbacksAndMessages(null);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.i("解析分享链接成功onSuccess userId=" + videoBean.userId + " poster=" + videoBean.poster);
                        VideoManager.getInstance().requestVideo(videoBean);
                    }
                });

            }

            @Override
            public void onFailed(final VideoBean videoBean, final String error) {
                LogUtils.i("processdownload parsing onFailed");
                // Unlike the other callbacks, this one does not clear pending posts. The buttons
                // always come back, but the snackbar and parse_failure event happen only if a
                // parse is pending, so a second failure for the same link stays silent.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.i("updateView onFailed error " + error);
                        updateView(false, true);
                        if (isParsingDownloadUrl) {
                            isParsingDownloadUrl = false;
                            ((MainActivity) getActivity()).showSnack(getString(R.string.add_download_failure), false);
                            logEvent("parse_failure");
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final List<VideoBean> videoBeans) {
                LogUtils.i("processdownload parsing onSuccess");
                // Cleared on the calling thread before posting, so a failure that arrives after
                // this point finds the flag false and shows no snackbar.
                isParsingDownloadUrl = false;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty list starts no download and leaves the page unchanged,
                        // but the buttons are still restored below.
                        if (videoBeans != null && videoBeans.size() > 0) {
                            for (final VideoBean videoBean : videoBeans) {
                                download(videoBean);
                            }
                            // The page switch goes through the BaseFragment handler after all
                            // download requests have been made.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity) getActivity()).setCurrentItem(1);
                                }
                            });
                            logEvent("parse_success");
                        }
                        updateView(false, false);
                    }
                });
            }
        });

    }

    /**
     * Copies the parsed fields into a DownloadBean (awemeId becomes videoId) and stamps
     * downloadTime with the current time, which is later passed to the media-store insert. A null
     * bean is ignored.
     */
    public void download(VideoBean videoBean) {
        if (videoBean != null) {
            DownloaderLog.i("download downloadUrl=" + videoBean.downloadUrl);
            final DownloadBean mDownloadBean = new DownloadBean();
            mDownloadBean.videoId = videoBean.awemeId;
            mDownloadBean.downloadUrl = videoBean.downloadUrl;
            mDownloadBean.iconUrl = videoBean.iconUrl;
            mDownloadBean.userId = videoBean.userId;
            mDownloadBean.title = videoBean.title;
            mDownloadBean.duration = videoBean.duration;
            mDownloadBean.downloadTime = System.currentTimeMillis();

            EasyDownloader.getInstance().request(getContext(), mDownloadBean, new IDownloadListener() {
                @Override
                public void onStarted() {
                    LogUtils.i("processdownload download onStarted");
                }

                @Override
                public void onPaused() {
                    DownloaderLog.i("onPaused ");
                }

                @Override
                public void onStopped() {

                }

                @Override
                public void onCompleted(final DownloadBean mDownloadBean) {
                    LogUtils.i("processdownload download onCompleted");
                    // Only a non-empty path that names an existing regular file is handled;
                    // otherwise completion logs nothing more.
                    if (!TextUtils.isEmpty(mDownloadBean.filePath)) {
                        File mFile = new File(mDownloadBean.filePath);
                        if (mFile != null && mFile.isFile()) {
                            // One second later, download_success is logged and the file is added
                            // to the media store by type. A type other than 0 or 1 gets only the
                            // generic event, with no media-store insert.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    logEvent("download_success");
                                    // type 0 is an image, type 1 a video
                                    if (mDownloadBean.type == 0) {
                                        logEvent("download_success_image");
                                        AlbumNotifyHelper.insertImageToMediaStore(BaseApplication.getContext(), mDownloadBean.filePath, mDownloadBean.downloadTime);
                                    } else if (mDownloadBean.type == 1) {
                                        logEvent("download_success_video");
                                        AlbumNotifyHelper.insertVideoToMediaStore(BaseApplication.getContext(), mDownloadBean.filePath, mDownloadBean.downloadTime, mDownloadBean.duration);
                                    }
                                }
                            }, 1000L);
                        }
                    }
                }

                @Override
                public void onFailed(String error) {
                    // The error text goes under the key "reason" so the failure event carries why
                    // it failed.
                    Bundle bundle = new Bundle();
                    bundle.putString("reason", error);
                    logEvent("download_failure", bundle);
                }

                @Override
                public void onProgress(long current, long total) {

                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both registrations end here so no bus event or parse callback reaches this fragment
        // after it is destroyed.
        EventBusManager.getInstance().unregister(mEventBusListener);
        VideoManager.getInstance().removeWebViewListener();
    }

    /**
     * Safe to call from any thread because the change is posted. For example, (true, true) hides
     * the buttons and shows a spinning bar, while (false, x) shows the buttons, hides the loading
     * layout and ignores x.
     */
    private void updateView(final boolean isShowProgress, final boolean isIndeterminate) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isShowProgress) {
                    bntLayout.setVisibility(View.GONE);
                    mLoadingLayout.setVisibility(View.VISIBLE);
                    mProgBar.setIndeterminate(isIndeterminate);
                } else {
                    bntLayout.setVisibility(View.VISIBLE);
                    mLoadingLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private void startDownload(String downloadUrl) {
        LogUtils.i("－－－－－－InJavaScriptLocalObj startDownload= " + downloadUrl);
        // VideoManager is told a parse has begun before the web view starts loading the link.
        VideoManager.getInstance().updateStarted();
        mWebView.loadUrl(downloadUrl, true);
    }

    /**
     * Logs through the MainActivity the fragment is attached to; a download that ends after the
     * fragment is detached logs nothing.
     */
    private void logEvent(String eventName) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).logEvent(eventName);
        }
    }

    /**
     * Same attached-activity check as the one-argument form, with extra event parameters.
     */
    private void logEvent(String eventName, Bundle bundle) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).logEvent(eventName, bundle);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download_bnt:
                String editString = mEditText.getText().toString();
                if (!TextUtils.isEmpty(editString)) {
                    if (editString.startsWith("http") || editString.contains("instagram")) {
                        String url = editString.trim();
                        startDownload(url);
                        CommonUtils.hideKeyboard(mEditText);
                        logEvent("add_download");
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.check_video_link), Toast.LENGTH_LONG).show();
                        CommonUtils.hideKeyboard(mEditText);
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.link_empty), Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.edit_clear:
                // If a parse is pending, clearing also drops the flag and restores the buttons, so
                // a later failure for that link shows no snackbar.
                mEditText.setText("");
                if (isParsingDownloadUrl) {
                    isParsingDownloadUrl = false;
                    updateView(false, false);
                    logEvent("click_clear");
                }
                break;
            case R.id.paster:
                // Clipboard text from VideoManager is trimmed into the field only when non-empty;
                // the keyboard is hidden either way.
                String pasterString = VideoManager.getInstance().getCopyText(getContext());
                if (!TextUtils.isEmpty(pasterString)) {
                    mEditText.setText(pasterString.trim());
                    logEvent("click_paster");
                }
                CommonUtils.hideKeyboard(mEditText);
                break;
        }
    }
}
