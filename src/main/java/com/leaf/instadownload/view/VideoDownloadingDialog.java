/*
 * Dialog built on AbstractCustomDialog that shows the dialog_layout view, whose cancel view
 * dismisses it.
 */
package com.leaf.instadownload.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.leaf.instadownload.R;

public class VideoDownloadingDialog extends AbstractCustomDialog {
    private Context context;

    public VideoDownloadingDialog(Context context) {
        super(context);
        // Unlike DeleteDialog, the context is kept exactly as passed and is used for inflation.
        this.context = context;
    }

    @Override
    protected View getCustomView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.dialog_layout, null);
        TextView closeBnt = viewGroup.findViewById(R.id.cancel);
        closeBnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return viewGroup;
    }

    /**
     * Dismisses only when a context was stored. With a null context the call does nothing.
     */
    public void dismisss() {
        if (context != null) {
            dismiss();
        }
    }
}
