/*
 * A mutable holder with only getters and setters; compareTo is its one piece of logic.
 */
package com.leaf.instadownload.share;

import android.graphics.drawable.Drawable;

/**
 * One share target: an app's share activity, or the "copy link" (type 1) and "more" (type 2)
 * entries. Sorted by priority, highest first.
 */
public class ShareActivityBean implements Comparable<ShareActivityBean> {
    private String name;
    private String packageName;
    private String activityName;
    private int priority;
    private int type;
    /**
     * The icon stays null until setDrawable is called.
     */
    private Drawable drawable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public int compareTo(ShareActivityBean other) {
        // The arguments are swapped to give a descending order: for priorities 5 and 2, compare(2,
        // 5) is negative, so 5 sorts first. Integer.compare also avoids the overflow that
        // subtracting two ints can cause.
        return Integer.compare(other.priority, priority);
    }
}
