/*
 * Shows the download database as a list with three row layouts (finished, downloading, paused or
 * failed) and a long-press selection mode whose picks are reported to MainActivity. fetchData
 * reads every row through DownloadDbManager, is run through VideoManager.execute, and sends the
 * new list back through mHandler as MSG_UPDATE, which swaps the adapter's list. A ContentObserver
 * on the download provider triggers further fetches, and event-bus events leave selection mode or
 * scroll to the top. initData uses the views found by initView, so it must run after onCreateView.
 */
package com.leaf.instadownload.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.leaf.downloader.DownloadBean;
import com.leaf.downloader.EasyDownloader;
import com.leaf.downloader.database.DownloadDbManager;
import com.leaf.downloader.database.DownloadProvider;
import com.leaf.instadownload.BaseFragment;
import com.leaf.instadownload.LogUtils;
import com.leaf.instadownload.MainActivity;
import com.leaf.instadownload.R;
import com.leaf.instadownload.SkipUtils;
import com.leaf.instadownload.VideoManager;
import com.leaf.instadownload.bean.CursorBean;
import com.leaf.instadownload.bean.DisplayInfo;
import com.leaf.instadownload.eventbus.DownloadEvent;
import com.leaf.instadownload.eventbus.EventBusListener;
import com.leaf.instadownload.eventbus.EventBusManager;
import com.leaf.instadownload.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadListFragment extends BaseFragment {

    /**
     * Handler message codes: MSG_UPDATE carries a freshly read row list to the adapter.
     * MSG_CHANGE_UPDATE and MSG_FETCH_UPDATE both start a refetch and differ only in how
     * DownloadObserver schedules them.
     */
    private static final int MSG_UPDATE = 1;
    private static final int MSG_CHANGE_UPDATE = 2;
    private static final int MSG_FETCH_UPDATE = 3;
    /**
     * Row layout kinds returned by getItemViewType; ListView requires them to lie between 0 and
     * TYPE_COUNT - 1, so adding a kind means raising TYPE_COUNT as well.
     */
    public static final int TYPE_COUNT = 3;
    public static final int TYPE_DOWNLOADED = 0;
    public static final int TYPE_DOWNLOADING = 1;
    public static final int TYPE_PAUSED = 2;
    private ListView mListView;
    private TextView mEmptyView;
    private DownloadAdapter mAdapter;
    /**
     * Selection-mode flag, set by a long press and cleared by an unselect event. While it is true,
     * item taps toggle selection instead of playing, and every layout shows its checkbox.
     */
    private boolean isShowCheckbox = false;
    /**
     * Current selection, handed to MainActivity through updateSelectedItems. It is cleared at the
     * start of each long-press selection.
     */
    private CopyOnWriteArrayList<CursorBean> mCursorBeanList = new CopyOnWriteArrayList<>();
    /**
     * Set when DownloadObserver queues an immediate fetch and cleared by fetchData. Further
     * changes then only reschedule the delayed fetch until the pending one finishes; it is
     * volatile because fetchData and onChange may run on different threads.
     */
    private volatile boolean isFetchingData = false;
    /**
     * Kept so onDestroy can unregister the same instance that initData registered.
     */
    private DownloadObserver mDownloadObserver;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_download_list_layout, container, false);
        initView(rootView);
        EventBusManager.getInstance().registerEvent(mEventBusListener);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusManager.getInstance().unregister(mEventBusListener);
        if (mDownloadObserver != null) {
            // The observer is created only in initData, so the null check covers a fragment
            // destroyed before its activity was created.
            getActivity().getContentResolver().unregisterContentObserver(mDownloadObserver);
        }
    }

    private void initView(View rootView) {
        mListView = rootView.findViewById(R.id.list_view);
        mEmptyView = rootView.findViewById(R.id.empty);
    }

    private void initData() {
        // Starts with an empty list so getCount and getItem work before the first fetch posts its
        // MSG_UPDATE.
        mAdapter = new DownloadAdapter(getActivity(), Collections.emptyList());
        mListView.setAdapter(mAdapter);
        VideoManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Only this first fetch passes true; the observer-driven refetches pass false, so
                // the reset of rows stuck in downloading runs once per initData.
                fetchData(true);
            }
        });

        // Watches the provider URI and its descendants. Callbacks are delivered through mHandler,
        // where they are coalesced into refreshes. It is unregistered in onDestroy.
        mDownloadObserver = new DownloadObserver(mHandler);
        getActivity().getContentResolver().registerContentObserver(DownloadProvider.getURI(getActivity()), true, mDownloadObserver);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                CursorBean itemBean = (CursorBean) mAdapter.getItem(i);
                // In selection mode a tap toggles the row instead of opening it, and
                // notifyDataSetChanged redraws the checkboxes.
                if (isShowCheckbox) {
                    updateSelected(itemBean);
                    mAdapter.notifyDataSetChanged();
                } else {
                    DisplayInfo displayInfo = new DisplayInfo();
                    displayInfo.position = i;
                    // The adapter's own list object is handed over, not a copy, so the position
                    // indexes the same rows the user sees.
                    displayInfo.cursorList = mAdapter.mData;
                    VideoManager.getInstance().setDisplayInfo(displayInfo);
                    logEvent("play_click");
                    // A finished download plays the local file
                    if (!TextUtils.isEmpty(itemBean.filePath) && itemBean.downloadStatus == DownloadProvider.STATUS_COMPLETED) {
                        SkipUtils.skip2Media(itemBean.type, itemBean.filePath);
                    } else if (!TextUtils.isEmpty(itemBean.downloadUrl)) {
                        // Any other row with a URL, including unfinished ones, opens the remote
                        // download URL instead of a partial local file.
                        SkipUtils.skip2Media(itemBean.type, itemBean.downloadUrl);
                    }
                }
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // A long press always starts a fresh selection holding only the pressed row, so rows
            // picked before it are unmarked. Returning true consumes the press, so the item click
            // does not also fire.
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                ((MainActivity) getActivity()).updateView(true);
                for (CursorBean selectedBean : mCursorBeanList) {
                    selectedBean.isSelected = false;
                }
                // Unmarking the old beans before clearing keeps stale checkmarks from showing on
                // rows still in the adapter.
                mCursorBeanList.clear();
                isShowCheckbox = true;
                CursorBean itemBean = (CursorBean) mAdapter.getItem(i);
                itemBean.isSelected = true;
                mCursorBeanList.add(itemBean);
                ((MainActivity) getActivity()).updateSelectedItems(mCursorBeanList);
                mAdapter.notifyDataSetChanged();
                logEvent("long_click_LIST");
                return true;
            }
        });
    }

    /**
     * Reads every download row into a new list and posts it as MSG_UPDATE. Rows with an empty
     * download URL or status 5 are left out. Paused and failed rows are shown with the paused
     * layout.
     */
    private void fetchData(boolean isInitial) {

        Cursor cursor = DownloadDbManager.getInstance().getDownloadList(getContext());
        if (cursor != null) {
            // A new list is built per fetch, so the list the adapter is showing is never changed
            // while on screen.
            List<CursorBean> cursorBeanList = new ArrayList<>();
            LogUtils.i("getCount =" + cursor.getCount());
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks any
                    // of these columns, so every listed column must exist.
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    String iconUrl = cursor.getString(cursor.getColumnIndexOrThrow("i_url"));
                    String downloadUrl = cursor.getString(cursor.getColumnIndexOrThrow("d_url"));
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow("f_p"));
                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    String userId = cursor.getString(cursor.getColumnIndexOrThrow("u_id"));
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow("d_s"));
                    long currentLength = cursor.getLong(cursor.getColumnIndexOrThrow("c_l"));
                    long totalLength = cursor.getLong(cursor.getColumnIndexOrThrow("t_l"));
                    long duration = cursor.getLong(cursor.getColumnIndexOrThrow("v_d"));

                    int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                    long downloadTime = cursor.getLong(cursor.getColumnIndexOrThrow("d_t"));
                    // on first load, entries still marked as downloading are reset
                    if (isInitial && status == DownloadProvider.STATUS_DOWNLOADING) {
                        // With a known total length the row becomes paused, otherwise failed; both
                        // use the paused layout. The change is written back, keyed by download URL,
                        // so the database agrees with the list.
                        if (totalLength > 0) {
                            status = DownloadProvider.STATUS_PAUSED;
                        } else {
                            status = DownloadProvider.STATUS_FAILED;
                        }
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("d_s", status);
                        DownloadDbManager.getInstance().update(getContext(), downloadUrl, contentValues);
                    }
                    LogUtils.i("itemInfo type =" + type + " status=" + status + " title=" + title + " currentLength=" + currentLength + " totalLength=" + totalLength);
                    CursorBean cursorBean = new CursorBean();
                    cursorBean.id = id;
                    cursorBean.iconUrl = iconUrl;
                    cursorBean.downloadUrl = downloadUrl;
                    cursorBean.filePath = filePath;
                    cursorBean.title = title;
                    cursorBean.userId = userId;
                    cursorBean.type = type;
                    cursorBean.downloadStatus = status;
                    cursorBean.currentLength = currentLength;
                    cursorBean.totalLength = totalLength;
                    cursorBean.downloadTime = downloadTime;
                    // Date and size text are formatted once per fetch here, instead of on every
                    // getView call.
                    cursorBean.downloadDate = CommonUtils.getDate(downloadTime);
                    cursorBean.sizeTotal = CommonUtils.getSize(totalLength);
                    cursorBean.duration = duration;
                    // A selected row stays selected, and the selection takes the new bean in place
                    // of the old one, so it matches the rows shown.
                    if (this.mCursorBeanList.size() > 0) {
                        // Iterating a CopyOnWriteArrayList walks a snapshot, so removing and
                        // adding inside the loop does not throw; old and new beans are matched by
                        // database id, not by object.
                        for (CursorBean cursorItem : this.mCursorBeanList) {
                            if (cursorItem.id == id) {
                                cursorBean.isSelected = true;
                                this.mCursorBeanList.remove(cursorItem);
                                this.mCursorBeanList.add(cursorBean);
                            }
                        }
                    }
                    // The status reset and the selection swap above run before this filter, so
                    // they also apply to rows that are never shown.
                    if (!TextUtils.isEmpty(downloadUrl) && status != 5)
                        cursorBeanList.add(cursorBean);
                } while (cursor.moveToNext());
            }
            cursor.close();
            // Cleared before posting, so a change arriving while the list is delivered can queue a
            // new immediate fetch.
            isFetchingData = false;
            if (mHandler != null) {
                // A null cursor skips this block entirely, so no MSG_UPDATE is sent and the list
                // keeps its previous rows.
                mHandler.obtainMessage(MSG_UPDATE, cursorBeanList).sendToTarget();
            }
        }
    }

    @Override
    protected void handlerMessage(Message msg) {
        switch (msg.what) {
            case MSG_UPDATE:
                // Only fetchData sends MSG_UPDATE, and it always attaches an ArrayList, so the
                // unchecked cast holds.
                List<CursorBean> cursorBeanList = (List<CursorBean>) msg.obj;
                LogUtils.i("mCursorBeanList =" + cursorBeanList.size());
                // The empty view follows the filtered list, so a database holding only
                // filtered-out rows still shows it.
                if (cursorBeanList.size() <= 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                }
                // setData replaces the adapter's list reference and redraws; the previous list is
                // simply dropped.
                mAdapter.setData(cursorBeanList);
                break;
            // MSG_CHANGE_UPDATE is the debounced fetch sent 500 ms after the latest change, and
            // MSG_FETCH_UPDATE is the immediate one; both pass isInitial false.
            case MSG_CHANGE_UPDATE:
                VideoManager.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        fetchData(false);
                    }
                });
                break;
            case MSG_FETCH_UPDATE:
                VideoManager.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        fetchData(false);
                    }
                });
                break;
        }
    }

    /**
     * Holds the list from the latest MSG_UPDATE. The item click handler and the unselect event
     * read mData directly, so they see whatever setData last stored.
     */
    private class DownloadAdapter extends BaseAdapter implements View.OnClickListener {

        private Context context;
        private List<CursorBean> mData;

        public DownloadAdapter(Context context, List<CursorBean> mData) {
            this.context = context;
            this.mData = mData;
        }

        public void setData(List<CursorBean> mData) {
            this.mData = mData;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return null != mData ? mData.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            // A position at or past the end yields null, which getItemViewType maps to
            // TYPE_DOWNLOADED.
            return null != mData && i < mData.size() ? mData.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; BaseAdapter's hasStableIds stays false, so ListView does not
            // rely on these ids.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            CursorBean item = (CursorBean) getItem(position);
            if (null == item)
                return TYPE_DOWNLOADED;

            // Paused and failed share TYPE_PAUSED, so both show the resume control; any other
            // status, including completed, uses the finished layout.
            if (item.downloadStatus == DownloadProvider.STATUS_DOWNLOADING) {
                return TYPE_DOWNLOADING;
            } else if (item.downloadStatus == DownloadProvider.STATUS_PAUSED ||
                    item.downloadStatus == DownloadProvider.STATUS_FAILED) {
                return TYPE_PAUSED;
            }
            return TYPE_DOWNLOADED;
        }

        /**
         * ListView recycles views per getItemViewType, so each case can trust that a non-null
         * convertView carries a ViewHolder filled for its own layout.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            CursorBean item = (CursorBean) getItem(position);
            int type = getItemViewType(position);
            LogUtils.i("position " + position + " type=" + type);

            ViewHolder viewHolder = null;
            switch (type) {
                case TYPE_DOWNLOADED:
                    if (convertView == null) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.list_item_downloaded_layout, viewGroup, false);

                        viewHolder = new ViewHolder();
                        viewHolder.mSizeView = convertView.findViewById(R.id.download_size);
                        viewHolder.mDownloadDateView = convertView.findViewById(R.id.download_date);
                        viewHolder.mTitleView = convertView.findViewById(R.id.download_title);
                        viewHolder.mDurationView = convertView.findViewById(R.id.download_duration);
                        viewHolder.mIconView = convertView.findViewById(R.id.download_icon);
                        viewHolder.mPlayView = convertView.findViewById(R.id.video_play);
                        viewHolder.mCheckbox = convertView.findViewById(R.id.video_check);
                        viewHolder.mCheckbox.setOnClickListener(this);
                        convertView.setTag(viewHolder);
                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }
                    // Tags are set on every bind, because a recycled row still carries the
                    // previous item and onClick reads the item from the tag.
                    viewHolder.mCheckbox.setTag(item);
                    if (!TextUtils.isEmpty(item.sizeTotal)) {
                        viewHolder.mSizeView.setText(item.sizeTotal);
                    } else {
                        viewHolder.mSizeView.setText("");
                    }
                    // The local file is preferred, then the remote icon, then a color resource.
                    // Each branch starts a load, so a recycled row never keeps the previous row's
                    // image.
                    if (!TextUtils.isEmpty(item.filePath)) {
                        Glide.with(getContext()).load(item.filePath).into(viewHolder.mIconView);
                    } else if (!TextUtils.isEmpty(item.iconUrl)) {
                        Glide.with(getContext()).load(item.iconUrl).into(viewHolder.mIconView);
                    } else {
                        Glide.with(getContext()).load(R.color.color_ce).into(viewHolder.mIconView);
                    }
                    if (!TextUtils.isEmpty(item.downloadDate)) {
                        viewHolder.mDownloadDateView.setText(item.downloadDate);
                    } else {
                        viewHolder.mDownloadDateView.setText("");
                    }
                    if (!TextUtils.isEmpty(item.title)) {
                        viewHolder.mTitleView.setText(item.title);
                    } else {
                        viewHolder.mTitleView.setText("");
                    }
                    if (item.duration > 0) {
                        viewHolder.mDurationView.setText(CommonUtils.getDuration(item.duration));
                    } else {
                        viewHolder.mDurationView.setText("");
                    }
                    // Every branch sets visibility explicitly, because a recycled row keeps
                    // whatever state its last item left.
                    if (isShowCheckbox) {
                        viewHolder.mCheckbox.setVisibility(View.VISIBLE);
                        viewHolder.mCheckbox.setSelected(item.isSelected);
                    } else {
                        viewHolder.mCheckbox.setVisibility(View.GONE);
                    }
                    // Type 0 hides the play badge and type 1 shows it; any other type leaves the
                    // visibility the recycled view already had.
                    if (item.type == 0) {
                        viewHolder.mPlayView.setVisibility(View.GONE);
                    } else if (item.type == 1) {
                        viewHolder.mPlayView.setVisibility(View.VISIBLE);
                    }
                    break;
                case TYPE_DOWNLOADING:
                    if (convertView == null) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.list_item_downloading_layout, viewGroup, false);

                        viewHolder = new ViewHolder();
                        viewHolder.mSizeView = convertView.findViewById(R.id.download_progress_desc);
                        viewHolder.mCheckbox = convertView.findViewById(R.id.video_check);
                        viewHolder.mIconView = convertView.findViewById(R.id.download_icon);
                        viewHolder.mProgressView = convertView.findViewById(R.id.download_progress);
                        convertView.setTag(viewHolder);
                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }
                    viewHolder.mCheckbox.setTag(item);
                    if (!TextUtils.isEmpty(item.iconUrl)) {
                        Glide.with(getContext()).load(item.iconUrl).into(viewHolder.mIconView);
                    } else {
                        Glide.with(getContext()).load(R.color.color_ce).into(viewHolder.mIconView);
                    }

                    long currentLength = item.currentLength;
                    long totalLength = item.totalLength;
                    // A zero total, meaning the length is unknown, skips the division and shows no
                    // text with an empty bar.
                    if (totalLength > 0) {
                        String progressDesc = getString(R.string.download_progress,
                                CommonUtils.getSize(currentLength), CommonUtils.getSize(totalLength));
                        viewHolder.mSizeView.setText(progressDesc);
                        // For example, 512 of 2048 bytes gives 100 * 512 / 2048 = 25. The multiply
                        // is done in long before the cast, so large byte counts do not overflow
                        // int.
                        viewHolder.mProgressView.setProgress((int) (100 * currentLength / totalLength));
                    } else {
                        viewHolder.mSizeView.setText("");
                        viewHolder.mProgressView.setProgress(0);
                    }
                    if (isShowCheckbox) {
                        viewHolder.mCheckbox.setVisibility(View.VISIBLE);
                        viewHolder.mCheckbox.setSelected(item.isSelected);
                    } else {
                        viewHolder.mCheckbox.setVisibility(View.GONE);
                    }
                    break;
                case TYPE_PAUSED:
                    if (convertView == null) {
                        convertView = LayoutInflater.from(context).inflate(R.layout.list_item_paused_layout, viewGroup, false);
                        viewHolder = new ViewHolder();
                        viewHolder.mTitleView = convertView.findViewById(R.id.download_title);
                        viewHolder.mDurationView = convertView.findViewById(R.id.download_duration);
                        viewHolder.mIconView = convertView.findViewById(R.id.download_icon);
                        viewHolder.mPlayView = convertView.findViewById(R.id.video_play);
                        viewHolder.mPauseView = convertView.findViewById(R.id.video_pause);
                        viewHolder.mCheckbox = convertView.findViewById(R.id.video_check);
                        viewHolder.mCheckbox.setOnClickListener(this);
                        viewHolder.mPauseView.setOnClickListener(this);
                        convertView.setTag(viewHolder);
                    } else {
                        viewHolder = (ViewHolder) convertView.getTag();
                    }
                    // The resume control carries its item in the tag, and onClick turns that into
                    // a DownloadBean.
                    viewHolder.mPauseView.setTag(item);
                    viewHolder.mCheckbox.setTag(item);
                    if (!TextUtils.isEmpty(item.iconUrl)) {
                        Glide.with(getContext()).load(item.iconUrl).into(viewHolder.mIconView);
                    } else {
                        Glide.with(getContext()).load(R.color.color_ce).into(viewHolder.mIconView);
                    }
                    if (!TextUtils.isEmpty(item.title)) {
                        viewHolder.mTitleView.setText(item.title);
                    } else {
                        viewHolder.mTitleView.setText("");
                    }
                    if (item.duration > 0) {
                        viewHolder.mDurationView.setText(CommonUtils.getDuration(item.duration));
                    } else {
                        viewHolder.mDurationView.setText("");
                    }
                    if (isShowCheckbox) {
                        viewHolder.mCheckbox.setVisibility(View.VISIBLE);
                        viewHolder.mCheckbox.setSelected(item.isSelected);
                    } else {
                        viewHolder.mCheckbox.setVisibility(View.GONE);
                    }
                    if (item.type == 0) {
                        viewHolder.mPlayView.setVisibility(View.GONE);
                    } else if (item.type == 1) {
                        viewHolder.mPlayView.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            return convertView;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.video_check:
                    // The checkbox and the resume control share this listener; each reads the bean
                    // that getView last tagged onto it.
                    CursorBean cursorBean = (CursorBean) view.getTag();
                    updateSelected(cursorBean);
                    notifyDataSetChanged();
                    break;
                case R.id.video_pause:
                    CursorBean item = (CursorBean) view.getTag();
                    LogUtils.i("video_pause title=" + item.title);
                    // A row without a download URL cannot be resumed, so the tap does nothing.
                    if (!TextUtils.isEmpty(item.downloadUrl)) {
                        DownloadBean mDownloadBean = new DownloadBean();
                        mDownloadBean.id = item.id;
                        mDownloadBean.downloadUrl = item.downloadUrl;
                        mDownloadBean.iconUrl = item.iconUrl;
                        mDownloadBean.title = item.title;
                        mDownloadBean.duration = item.duration;
                        mDownloadBean.currentLength = item.currentLength;
                        mDownloadBean.totalLength = item.totalLength;
                        // The download time is set to now rather than copied from the row.
                        mDownloadBean.downloadTime = System.currentTimeMillis();
                        mDownloadBean.filePath = item.filePath;
                        mDownloadBean.type = item.type;
                        // The list itself is not changed here; it refreshes only if the provider
                        // reports a change to the observer.
                        EasyDownloader.getInstance().resume(getActivity(), mDownloadBean, null);
                    }
                    break;
            }
        }
    }

    /**
     * One holder type serves all three layouts. Each layout fills only the fields it has, so
     * fields it lacks stay null for its rows.
     */
    public static class ViewHolder {
        ImageView mIconView;
        ImageView mPlayView;
        ImageView mCheckbox;
        TextView mTitleView;
        TextView mDurationView;
        TextView mSizeView;
        TextView mPauseView;
        TextView mDownloadDateView;
        ProgressBar mProgressView;
    }

    /**
     * Toggles one row and sends the whole selection to MainActivity after each change. The
     * contains check keeps the same bean from being added twice.
     */
    private void updateSelected(CursorBean cursorBean) {
        if (cursorBean.isSelected) {
            cursorBean.isSelected = false;
            mCursorBeanList.remove(cursorBean);
        } else {
            cursorBean.isSelected = true;
            if (!mCursorBeanList.contains(cursorBean))
                mCursorBeanList.add(cursorBean);
        }
        LogUtils.i("checkbox position " + cursorBean.title);
        ((MainActivity) getActivity()).updateSelectedItems(mCursorBeanList);
    }

    /**
     * Each change restarts a 500 ms timer, so a burst ends with one fetch once it goes quiet. It
     * also sends an immediate fetch unless one is pending. With changes at 0, 200 and 400 ms, one
     * immediate fetch starts at 0 and a delayed one at 900 ms.
     */
    private class DownloadObserver extends ContentObserver {

        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            LogUtils.i("hong", "onChange selfChange" + selfChange);
            if (mHandler != null) {
                // Removing the pending delayed message before resending is what makes the 500 ms
                // fetch wait for the last change.
                mHandler.removeMessages(MSG_CHANGE_UPDATE);
                mHandler.sendEmptyMessageDelayed(MSG_CHANGE_UPDATE, 500);
                if (!isFetchingData) {
                    isFetchingData = true;
                    mHandler.sendEmptyMessage(MSG_FETCH_UPDATE);
                }
            }
        }
    }

    /**
     * An unselect event leaves selection mode and clears the flag on every shown row.
     * mCursorBeanList is left as it is until the next long press empties it.
     */
    private EventBusListener mEventBusListener = new EventBusListener() {
        @Override
        public void onEvent(DownloadEvent mDownloadEvent) {
            if (mDownloadEvent.isUnselected) {//取消选中
                isShowCheckbox = false;
                if (mAdapter != null && mAdapter.mData != null) {
                    List<CursorBean> mData = mAdapter.mData;
                    for (CursorBean bean : mData) {
                        bean.isSelected = false;
                    }
                }
                mAdapter.notifyDataSetChanged();
                ((MainActivity) getActivity()).updateView(false);
            }
            // Checked separately from isUnselected, so one event can both end selection and scroll
            // to the top.
            if (mDownloadEvent.moveToTop) {
                mListView.smoothScrollToPosition(0);
            }
        }
    };

    /**
     * Analytics keys go through the host activity, which must be a MainActivity or the cast throws
     * ClassCastException.
     */
    private void logEvent(String key) {
        ((MainActivity) getActivity()).logEvent(key);
    }
}
