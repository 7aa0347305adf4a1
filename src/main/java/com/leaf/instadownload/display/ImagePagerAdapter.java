/*
 * Pager adapter that builds a DisplayDetailFragment for each CursorBean, passing filePath as
 * media_url and type as media_type. It uses the hosting fragment's child fragment manager, so the
 * page fragments belong to that fragment.
 */
package com.leaf.instadownload.display;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.leaf.instadownload.bean.CursorBean;

import java.util.List;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {
    private Context mContext;
    private List<CursorBean> itemList;
    private int width;
    private int height;

    public ImagePagerAdapter(Fragment mFragment, List<CursorBean> itemList) {
        super(mFragment.getChildFragmentManager());
        mContext = mFragment.getActivity();
        this.itemList = itemList;
    }

    /**
     * Unlike setItems, this accepts null, which makes getCount return 0.
     */
    public void setData(List<CursorBean> list) {
        itemList = list;
        notifyDataSetChanged();
    }

    public void setItems(List<CursorBean> list) {
        if (list != null) {
            itemList = list;
            notifyDataSetChanged();
        }
    }

    @Override
    public Fragment getItem(int pos) {
        DisplayDetailFragment fragment = null;
        // A null list or a position past the end of the list yields a null fragment; a null bean
        // yields a page with empty arguments.
        if (itemList != null && itemList.size() > pos) {
            CursorBean cursorBean = itemList.get(pos);
            Bundle bundle = new Bundle();
            if (cursorBean != null) {
                bundle.putString("media_url", cursorBean.filePath);
                bundle.putInt("media_type", cursorBean.type);
            }
            fragment = (DisplayDetailFragment) Fragment.instantiate(mContext,
                    DisplayDetailFragment.class.getName(), bundle);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return itemList == null ? 0 : itemList.size();
    }
}
