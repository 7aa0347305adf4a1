/*
 * Base screen that inflates a shared toolbar layout, makes the toolbar's back icon close the
 * activity, and swaps fragments into a single content container. openFragment by class reuses a
 * fragment already registered under the tag, and builds a new one only when none exists or the old
 * one is being removed; both forms then replace the container's current fragment.
 */
package com.leaf.instadownload;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

public class BaseActivity extends AppCompatActivity {

    public Toolbar toolBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the toolbar and content_frame views, since initToolBar and
        // openFragment look them up by id.
        setContentView(R.layout.activity_base_layout);
        initToolBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandle = false;
        switch (item.getItemId()) {
            // The toolbar navigation icon reports this id, so tapping it finishes the activity.
            case android.R.id.home:
                finish();
                isHandle = true;
                break;

            default:
                isHandle = super.onOptionsItemSelected(item);
                break;
        }
        return isHandle;
    }

    public void initToolBar() {
        toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setTitleTextColor(getResources().getColor(R.color.white));
        toolBar.setNavigationIcon(R.mipmap.navigation_icon_back);
    }


    public void openFragment(Class<? extends Fragment> clazz, Bundle args, String tag, boolean addToBackStack) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // A reused fragment keeps its earlier arguments, so args only applies when a new instance
        // is built.
        if (fragment == null || fragment.isRemoving()) {
            fragment = Fragment.instantiate(this, clazz.getName(), args);
        }
        openFragment(fragment, tag, addToBackStack);
    }

    public void openFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_frame, fragment, tag);
        if (addToBackStack) {
            // Each back-stack entry is named "F#" plus the current time in milliseconds.
            ft.addToBackStack("F#" + System.currentTimeMillis());
        }
        // Commits even after the activity state is saved instead of throwing, so the change can be
        // lost if the activity is recreated.
        ft.commitAllowingStateLoss();
    }
}
