/*
 * Holds the icon and label views of one share-target row in a RecyclerView, found by id once when
 * the holder is created so binding can set them directly.
 */
package com.leaf.instadownload.share;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.leaf.instadownload.R;

public class ShareViewHodler extends RecyclerView.ViewHolder {

    public ShareViewHodler(View itemView) {
        super(itemView);
        shareIcon = itemView.findViewById(R.id.share_icon);
        nameView = itemView.findViewById(R.id.share_name);
    }

    public ImageView shareIcon;
    public TextView nameView;

}
