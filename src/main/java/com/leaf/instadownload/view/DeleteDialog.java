/*
 * Confirmation dialog built on AbstractCustomDialog. Its inflated layout has a cancel view that
 * only dismisses and an OK view that calls the DeleteListener, if one was given, before
 * dismissing.
 */
package com.leaf.instadownload.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.leaf.instadownload.R;

public class DeleteDialog extends AbstractCustomDialog {
    private Context context;
    private DeleteListener mDeleteListener;

    public DeleteDialog(Context context, DeleteListener deleteListener) {
        super(context);
        // Keeps the application context, which getCustomView then uses to inflate the layout.
        this.context = context.getApplicationContext();
        this.mDeleteListener = deleteListener;
    }

    @Override
    protected View getCustomView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent. AbstractCustomDialog adds it to its own RelativeLayout with
        // match-parent width and wrap-content height.
        View layout = inflater.inflate(R.layout.dialog_delete_layout, null);
        TextView cancelView = layout.findViewById(R.id.dialog_cancel);
        TextView okView = layout.findViewById(R.id.dialog_ok);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDeleteListener != null) {
                    // The listener runs before the dialog closes. With a null listener, OK behaves
                    // the same as cancel.
                    mDeleteListener.onDeleted();
                }
                dismiss();
            }
        });
        return layout;
    }

    public interface DeleteListener {
        public void onDeleted();
    }
}
