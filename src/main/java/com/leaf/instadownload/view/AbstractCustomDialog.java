package com.leaf.instadownload.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.leaf.instadownload.R;

/**
 * Dialog that wraps a subclass view in a full-width RelativeLayout. getCustomView runs in
 * onCreate, not in the constructor, so fields a subclass sets after super() are ready by then.
 */
public abstract class AbstractCustomDialog extends Dialog {
    /**
     * Default theme, used by the one-argument constructor.
     */
    private static int thisTheme = R.style.DialogNoTitle;

    public AbstractCustomDialog(Context context) {
        this(context, thisTheme);
    }

    public AbstractCustomDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);

        RelativeLayout v = new RelativeLayout(getContext());

        View vv = getCustomView();
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // getGravity positions the custom view inside the wrapper. Subclasses can override it.
        v.setGravity(getGravity());
        v.addView(vv, p);
        // A transparent window background, so only the custom view's own drawing is visible.
        getWindow().setBackgroundDrawable(
                new ColorDrawable(getContext().getResources().getColor(
                        R.color.transparent)));

        setContentView(v, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show(), once the window exists and has its attributes.
        setLayoutParams();
    }

    protected void setLayoutParams() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER; // 显示的位置
        getWindow().setAttributes(params);
    }

    /**
     * Specifies the gravity for this custom alert dialog.
     *
     * @return The gravity to be applied.
     */
    public int getGravity() {
        return Gravity.CENTER;
    }

    /**
     * Must returns a custom view to be displayed on the inside of this custom
     * alert dialog.
     *
     * @return A custom view to be shown on the inside of this dialog.
     */
    protected abstract View getCustomView();
}
