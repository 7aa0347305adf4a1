/*
 * Main screen: a two-page pager (add page, then downloads page) under tab headers, a title bar
 * that swaps with a selection bar, and the entry point for links shared from other apps. Shared
 * text goes through init, handleSendText and checkWebUrl; any link found is posted to the UI
 * thread, the pager moves to page 0, and a DownloadEvent carrying the URL is published through
 * EventBusManager. Other classes drive the selection bar through updateView(boolean) and
 * updateSelectedItems. Delete and share act on that stored selection, then publish an unselect
 * event. Clicks and actions are logged to Firebase Analytics.
 */
package com.leaf.instadownload;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.leaf.downloader.database.DownloadDbManager;
import com.leaf.instadownload.bean.CursorBean;
import com.leaf.instadownload.download.DownloadListFragment;
import com.leaf.instadownload.eventbus.DownloadEvent;
import com.leaf.instadownload.eventbus.EventBusManager;
import com.leaf.instadownload.share.ExecutorUtils;
import com.leaf.instadownload.share.ShareUtil;
import com.leaf.instadownload.utils.CommonUtils;
import com.leaf.instadownload.view.DeleteDialog;
import com.leaf.instadownload.viewpager.CustomViewPager;
import com.leaf.instadownload.viewpager.ViewPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView homeAdd;
    private TextView homeDownload;
    private ImageView mAddImageView;
    private ImageView mDownloadImageView;
    private View mAddDivider;
    private View mDownloadDivider;
    private CustomViewPager mViewPager;
    private View mSelectLayout;
    private ImageView mSelectClose;
    private TextView mSelectText;
    private TextView mTitleText;
    private View mTitleLayout;
    private ImageView mDeleteView;
    private ImageView mShareView;
    private ImageView mTutorialBnt;
    private ImageView mInsBnt;
    /**
     * Selection last passed to updateSelectedItems, used by delete and share; null until that
     * method first runs, which is why showShareDialog checks for null and empty.
     */
    private List<CursorBean> mCursorBeans;

    private FirebaseAnalytics mFirebaseAnalytics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView, so the window opens with the soft keyboard
        // hidden and pans instead of resizing when it does appear.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Order matters: initData and init use the views that initView looks up. init(getIntent())
        // handles a share that started the activity, and onNewIntent handles later ones.
        initView();
        initData();
        init(getIntent());
        // With a null callback nothing is reported here; the system result arrives in
        // onRequestPermissionsResult.
        PermissionUtils.requestPermission(MainActivity.this,null);
    }

    /**
     * Sends the event name to Firebase Analytics with no parameter bundle.
     */
    public void logEvent(String eventName) {
        mFirebaseAnalytics.logEvent(eventName , null);
    }

    public void logEvent(String eventName, Bundle bundle) {
        mFirebaseAnalytics.logEvent(eventName , bundle);
    }

    private void initView() {
        homeAdd = findViewById(R.id.home_add);
        homeDownload = findViewById(R.id.home_download);
        mAddImageView = findViewById(R.id.home_add_image);
        mDownloadImageView = findViewById(R.id.home_download_img);
        mAddDivider = findViewById(R.id.add_divider);
        mDownloadDivider = findViewById(R.id.download_divider);
        // Starts with the add tab marked selected to match page 0; after this, onPageSelected
        // keeps the tabs in step with the pager.
        mAddImageView.setSelected(true);
        mDownloadImageView.setSelected(false);
        mAddDivider.setSelected(true);
        mDownloadDivider.setSelected(false);

        mViewPager = findViewById(R.id.view_pager);
        mSelectLayout = findViewById(R.id.select_layout);
        mSelectClose = findViewById(R.id.select_close);
        mSelectText = findViewById(R.id.select_item);
        mTitleText = findViewById(R.id.title);
        mTitleLayout = findViewById(R.id.title_layout);
        mDeleteView = findViewById(R.id.delete);
        mShareView = findViewById(R.id.share);
        mTutorialBnt = findViewById(R.id.tutorial_bnt);
        mInsBnt = findViewById(R.id.ins_bnt);
        homeAdd.setOnClickListener(this);
        homeDownload.setOnClickListener(this);
        mSelectClose.setOnClickListener(this);
        mShareView.setOnClickListener(this);
        mDeleteView.setOnClickListener(this);
        mTutorialBnt.setOnClickListener(this);
        mInsBnt.setOnClickListener(this);
        logEvent("main_activity");
    }

    private void initData() {
        // List order sets the page indices: 0 is HomeFragment and 1 is DownloadListFragment.
        // onClick, updateView(int), setCurrentItem and the snackbar action all rely on these
        // indices.
        mViewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(),getFragments()));
        mViewPager.setScanScroll(true);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                LogUtils.i("onPageSelected positon" + position);
                // Runs for swipes and for programmatic setCurrentItem calls alike, so the tab
                // styling follows the pager whatever moved it.
                updateView(position);
            }
        });
    }

    /**
     * Builds new fragment instances on each call; it is called once, from initData.
     */
    private List<Fragment> getFragments() {
        List<Fragment> mFragmentList = new ArrayList<>();
        mFragmentList.add(new HomeFragment());
        mFragmentList.add(new DownloadListFragment());
        return mFragmentList;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1000:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; initView registers this activity as the listener for all seven
        // ids handled here.
        switch (v.getId()) {
            case R.id.home_add:
                mViewPager.setCurrentItem(0);
                logEvent("click_add_page");
                break;
            case R.id.home_download:
                mViewPager.setCurrentItem(1);
                logEvent("click_download_page");
                break;
            case R.id.select_close:
                closeSelectBnt();
                break;
            case R.id.delete:
                showDeleteDialog();
                logEvent("delete_video");
                break;
            case R.id.share:
                showShareDialog();
                logEvent("share_video");
                break;
            case R.id.tutorial_bnt:
                startActivity(new Intent(MainActivity.this,TutorialActivity.class));
                logEvent("click_tutorial");
                break;
            case R.id.ins_bnt:
                SkipUtils.openInstagram(MainActivity.this);
                logEvent("click_ins_app");
                break;
            default:
                break;
        }
    }

    /**
     * Can be called from the executor thread in showDeleteDialog, so the event is published
     * through runOnUiThread. isUnselected tells listeners to leave selection mode.
     */
    private void closeSelectBnt() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DownloadEvent downloadEvent = new DownloadEvent();
                downloadEvent.isUnselected = true;
                EventBusManager.getInstance().updateListener(downloadEvent);
            }
        });
    }

    private void showDeleteDialog() {
        DeleteDialog mDeleteDialog = new DeleteDialog(this, new DeleteDialog.DeleteListener() {
            @Override
            public void onDeleted() {
                // The deletes run on the ExecutorUtils executor so that database work stays off
                // the UI thread; the dialog callback only schedules it.
                ExecutorUtils.getInstance().executor(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the UI thread over the list last passed to updateSelectedItems;
                        // each row's status is set to 5 before its database record is deleted.
                        for (CursorBean cursorBean : mCursorBeans) {
                            cursorBean.downloadStatus = 5;
                            DownloadDbManager.getInstance().delete(BaseApplication.getContext(),cursorBean.id);
                        }
                        // Runs after every selected record is deleted: it leaves selection mode,
                        // then confirms with a short snackbar.
                        closeSelectBnt();
                        showSnack(MainActivity.this.getString(R.string.success_delete), false);
                    }
                });
            }
        });
        mDeleteDialog.show();
    }

    /**
     * Snackbars anchor on mTitleText. The action form lasts 5000 ms, and its "Check" button jumps
     * to page 1; the plain form lasts 3000 ms.
     */
    public void showSnack(String text, boolean isAction) {
        if (isAction) {
            Snackbar.make(mTitleText, text, 5000).setAction("Check", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(1);
                    logEvent("snack_click");
                }
            }).show();
        } else {
            Snackbar.make(mTitleText, text, 3000).show();
        }
    }

    /**
     * Switches pages and publishes a moveToTop event only when the index differs. Example: on page
     * 1, setCurrentItem(0) does both; already on page 0, the call does nothing.
     */
    public void setCurrentItem(int index) {
        if (mViewPager.getCurrentItem() != index) {
            mViewPager.setCurrentItem(index);
            DownloadEvent mDownloadEvent = new DownloadEvent();
            mDownloadEvent.moveToTop = true;
            EventBusManager.getInstance().updateListener(mDownloadEvent);
        }
    }

    /**
     * Does nothing when the selection is null or empty. One item is shared as a single file; two
     * or more are shared together as a path list. In both cases selection mode ends afterwards.
     */
    private void showShareDialog() {
        if (mCursorBeans != null && mCursorBeans.size() > 0) {
            List<String> mFilePaths = new ArrayList<>();
            for (CursorBean cursorBean : mCursorBeans) {
                mFilePaths.add(cursorBean.filePath);
            }
            if (mCursorBeans.size() == 1) {
                // Type 0 shares as an image; any other type value shares as a video.
                if (mCursorBeans.get(0).type == 0) {
                    ShareUtil.shareImageBySystem(new File(mCursorBeans.get(0).filePath));
                } else {
                    ShareUtil.shareVideoBySystem(new File(mCursorBeans.get(0).filePath));
                }
            } else {
                ShareUtil.shareImagesAndVideosBySystem(mFilePaths);
            }
            closeSelectBnt();
        }
    }

    /**
     * Position 0 highlights the add tab; any other position highlights the download tab.
     */
    private void updateView(int position) {
        if (position == 0) {
            homeAdd.setTextColor(getResources().getColor(R.color.home_selected));
            homeDownload.setTextColor(getResources().getColor(R.color.white_54));
            mAddImageView.setSelected(true);
            mDownloadImageView.setSelected(false);
            mAddDivider.setSelected(true);
            mDownloadDivider.setSelected(false);
        } else {
            homeAdd.setTextColor(getResources().getColor(R.color.white_54));
            homeDownload.setTextColor(getResources().getColor(R.color.home_selected));
            mAddImageView.setSelected(false);
            mDownloadImageView.setSelected(true);
            mAddDivider.setSelected(false);
            mDownloadDivider.setSelected(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        init(intent);
    }

    /**
     * Only ACTION_SEND with type text/plain or image/png reaches handleSendText. Any other action,
     * a null or empty type, or another MIME type is ignored.
     */
    private void init(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        LogUtils.i("InJavaScriptLocalObj sharedText "+ action + " " + type);
        if (Intent.ACTION_SEND.equals(action) && !TextUtils.isEmpty(type)) {
            if ("text/plain".equals(type)  || "image/png".equals(type)) {
                handleSendText(intent); // 处理发送的文本。
            }
        }
    }

    private void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        LogUtils.i("InJavaScriptLocalObj sharedText "+ sharedText);
        // checkWebUrl returns null when no link is found, and then nothing further happens.
        final String shareUrl = checkWebUrl(sharedText);
        if (!TextUtils.isEmpty(shareUrl)) {
            // View.post queues the work on the UI thread's message queue, so it runs after the
            // current onCreate or onNewIntent call returns.
            homeAdd.post(new Runnable() {
                @Override
                public void run() {
                    DownloadEvent mDownloadEvent = new DownloadEvent();
                    mDownloadEvent.downloadUrl = shareUrl;
                    // When CommonUtils.isFastExcute() returns true, the shared link is dropped
                    // without logging, switching pages or publishing.
                    if (!CommonUtils.isFastExcute()) {
                        logEvent("share_link_enter");
                        // Moves to page 0 first, which also sends moveToTop if another page was
                        // showing; then the download event carrying the URL is published.
                        setCurrentItem(0);
                        EventBusManager.getInstance().updateListener(mDownloadEvent);
                    }
                }
            });
        }
    }

    protected String checkWebUrl(String text) {
        LogUtils.i("InJavaScriptLocalObj text "+ text);
        String url = null;
        if (!TextUtils.isEmpty(text)) {
            url = text;
            // startsWith is case-sensitive, so text beginning "HTTP" in capitals is handled by the
            // regex branch instead.
            if (!text.startsWith("http")) {
                // Text with no link in it gives no url.
                url = null;
                // The pattern has one capturing group, so groupCount() is 1 and the loop takes the
                // first match and stops.
                Pattern matcher = Pattern.compile("([hH][tT]{2}[Pp][sS]{0,1}:\\/\\/[^\\s]+)");
                Matcher m = matcher.matcher(text);
                while (m.find()) {
                    if (m.groupCount() > 0) {
                        url = m.group(1);
                        break;
                    }
                }
            }
        }
        return url;
    }

    /**
     * true shows the selection bar in place of the title bar; false restores the title bar.
     */
    public void updateView(boolean isSelected) {
        if (isSelected) {
            mSelectLayout.setVisibility(View.VISIBLE);
            mTitleLayout.setVisibility(View.GONE);
        } else {
            mSelectLayout.setVisibility(View.GONE);
            mTitleLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The list is stored even when the selection bar is hidden. The count text and the delete and
     * share buttons update only while mSelectText is visible, and an empty list hides both
     * buttons.
     */
    public void updateSelectedItems(List<CursorBean> mCursorBeans) {
        this.mCursorBeans = mCursorBeans;
        if (mSelectText.getVisibility() == View.VISIBLE) {
            mSelectText.setText(getString(R.string.select_item, mCursorBeans.size()));
            if (mCursorBeans.size() > 0) {
                mDeleteView.setVisibility(View.VISIBLE);
                mShareView.setVisibility(View.VISIBLE);
            } else {
                mDeleteView.setVisibility(View.GONE);
                mShareView.setVisibility(View.GONE);
            }
        }
    }
}
