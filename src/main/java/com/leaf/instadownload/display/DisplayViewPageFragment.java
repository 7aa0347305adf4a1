/*
 * Swipeable viewer over the downloaded items held in VideoManager's DisplayInfo, with delete and
 * share actions for the current page. initData takes the list and start index, and fetchData
 * builds a fresh ImagePagerAdapter and jumps to that index. Deleting shows a confirm dialog,
 * removes the database row in an ExecutorUtils task, then posts MSG_UPDATE. handlerMessage then
 * drops the item from the list and rebuilds the pager, or closes the activity when nothing is
 * left. Single taps on a page arrive through DisplayManager and toggle the operation bar.
 */
package com.leaf.instadownload.display;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.leaf.downloader.database.DownloadDbManager;
import com.leaf.instadownload.BaseApplication;
import com.leaf.instadownload.BaseFragment;
import com.leaf.instadownload.R;
import com.leaf.instadownload.VideoManager;
import com.leaf.instadownload.bean.CursorBean;
import com.leaf.instadownload.bean.DisplayInfo;
import com.leaf.instadownload.share.ExecutorUtils;
import com.leaf.instadownload.share.ShareUtil;
import com.leaf.instadownload.view.DeleteDialog;

import java.io.File;
import java.util.List;

public class DisplayViewPageFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "ImagesViewPageFragment";
    private static final boolean DEBUG = true;
    private ImageViewPager mPager;
    public static final String TYPE_SOURCE_FROM = "type_source_from";
    private ImagePagerAdapter mAdapter;
    private static final int MSG_UPDATE = 1;
    /**
     * Page count and 1-based current page, used for the title text "imagePosition/imageAllCount".
     */
    private int imageAllCount = 1;
    private int imagePosition = 0;
    private int currentPosition = 0;
    private LinearLayout operationLayout;
    /**
     * The same list object as DisplayInfo.cursorList, so removals here also change the list
     * VideoManager holds.
     */
    private List<CursorBean> mCursorList = null;

    /**
     * Registered with DisplayManager in initView and cleared in onDestroy. When it hides the bar
     * it sets the title, for example "3/5" on the third of five pages.
     */
    SingleClickListener mSingleClickListener = new SingleClickListener() {
        @Override
        public void singleClick() {
            // Ignores taps that arrive after the fragment is detached or before its views exist.
            if (!isAdded() || operationLayout == null) {
                return;
            }
            if (operationLayout.getVisibility() == View.VISIBLE) {
                operationLayout.setVisibility(View.GONE);
                getActivity().setTitle(imagePosition + "/" + imageAllCount);
            } else {
                operationLayout.setVisibility(View.VISIBLE);
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_images_viewpage, container, false);
        initView(v);
        return v;
    }

    private void initView(View view) {
        mPager = view.findViewById(R.id.image_viewpager);
        operationLayout = view.findViewById(R.id.operation_layout);
        view.findViewById(R.id.operation_delete).setOnClickListener(this);
        view.findViewById(R.id.operation_share).setOnClickListener(this);
        DisplayManager.getInstance().setSingleClickListener(mSingleClickListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    private void initData() {
        DisplayInfo displayInfo = VideoManager.getInstance().getDisplayInfo();
        if (displayInfo != null) {
            mCursorList = displayInfo.cursorList;
            currentPosition = displayInfo.position;
            fetchData();
        }
    }

    private void fetchData() {
        mAdapter = new ImagePagerAdapter(this, mCursorList);
        mPager.setAdapter(mAdapter);
        // Keeps up to three pages on each side of the current one alive.
        mPager.setOffscreenPageLimit(3);

        imageAllCount = mAdapter.getCount();
        // The previous build's listener is removed, so one listener follows the pages.
        mPager.clearOnPageChangeListeners();
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pos, float fPos, int pixL) {
                if (isAdded() || pos >= 0) {
                    // Stores the page index plus one, so the first page shows as 1.
                    imagePosition = pos + 1;
                }
            }

            @Override
            public void onPageScrollStateChanged(int pos) {
            }

            @Override
            public void onPageSelected(int position) {
                if (DEBUG) {
                    Log.d(TAG, "onPageSelected  imagePosition:" + imagePosition);
                }
            }
        });

        // currentPosition is the DisplayInfo index on the first build and the adjusted index after
        // a delete.
        mPager.setCurrentItem(currentPosition);
    }

    @Override
    public void onClick(View v) {
        // With no DisplayInfo there is no list to delete from or share.
        if (mCursorList == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.operation_delete:
                // The pager's current item indexes mCursorList directly, since the adapter built
                // page i from element i.
                int currentPosition = mPager.getCurrentItem();
                CursorBean cursorBean = mCursorList.get(currentPosition);
                if (cursorBean != null) {
                    showDeleteDialog(cursorBean, currentPosition);
                }
                break;
            case R.id.operation_share:
                CursorBean shareBean = mCursorList.get(mPager.getCurrentItem());
                if (shareBean != null) {
                    // Type 0 is shared as an image and any other type as a video, using the file
                    // at filePath.
                    if (shareBean.type == 0) {
                        ShareUtil.shareImageBySystem(new File(shareBean.filePath));
                    } else {
                        ShareUtil.shareVideoBySystem(new File(shareBean.filePath));
                    }
                }
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the DisplayManager singleton's reference to this fragment's listener.
        DisplayManager.getInstance().cancelSingleClickListener();
    }

    @Override
    protected void handlerMessage(Message msg) {
        if (getActivity() != null) {
            switch (msg.what) {
                case MSG_UPDATE:
                    // arg1 carries the position captured when the delete was confirmed.
                    currentPosition = msg.arg1;
                    mCursorList.remove(currentPosition);
                    if (mCursorList.size() == 0) {
                        getActivity().finish();
                    } else {
                        // Steps back one so the pager lands on the preceding item: deleting index
                        // 2 of 5 leaves 4 items and reopens at index 1.
                        currentPosition -= 1;
                        fetchData();
                    }
                    break;
            }
        }
    }

    private void showDeleteDialog(final CursorBean cursorBean, final int currentPosition) {
        DeleteDialog mDeleteDialog = new DeleteDialog(getActivity(), new DeleteDialog.DeleteListener() {
            @Override
            public void onDeleted() {
                ExecutorUtils.getInstance().executor(new Runnable() {
                    @Override
                    public void run() {
                        // Marks the bean with status 5 and deletes its row by id inside the
                        // ExecutorUtils task. The list itself is changed later, in handlerMessage,
                        // through MSG_UPDATE.
                        cursorBean.downloadStatus = 5;
                        DownloadDbManager.getInstance().delete(BaseApplication.getContext(), cursorBean.id);
                        if (mHandler != null) {
                            mHandler.obtainMessage(MSG_UPDATE, currentPosition, 0).sendToTarget();
                        }
                    }
                });
            }
        });
        mDeleteDialog.show();
    }

}
