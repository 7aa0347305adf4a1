/*
 * Builds and keeps the list of share targets shown to the user. filterShareActivities asks the
 * PackageManager which activities accept ACTION_SEND for a MIME type and keeps those whose package
 * and activity class match a fixed candidate list. It fills in each kept entry's system label and
 * icon, appends a trailing "more" entry, sorts the list and stores it in the single shared
 * instance, where the getters read it. Callers must run filterShareActivities first, and the list
 * stays null until a run finds between two and eleven matches. A separate static helper builds
 * explicit send intents for a few label-matched targets.
 */
package com.leaf.instadownload.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import com.leaf.instadownload.BaseApplication;
import com.leaf.instadownload.LogUtils;
import com.leaf.instadownload.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareManager {
    /**
     * Upper bound on matched apps for a result to be stored; with 12 or more matches the
     * previously stored list is kept.
     */
    private static final int SHARE_APP_SHOW_NUM = 11;
    private List<ShareActivityBean> shareActivityBeans;
    /**
     * Lazily created sole instance; object below serves only as the lock guarding its creation.
     */
    private static ShareManager mShareManager;
    private final static String TAG = "ShareUtil";
    private static Object object = new Object();

    private ShareManager() {
    }

    public static ShareManager getInstance() {

        // Checks once without the lock and again while holding it, so only a caller that still
        // sees null under the lock constructs the instance, and later calls skip locking.
        if (mShareManager == null) {
            synchronized (object) {
                if (mShareManager == null) {
                    mShareManager = new ShareManager();
                }
            }
        }
        return mShareManager;
    }

    // Only the entries added to mBeans are offered; the first four are configured but not used
    private List<ShareActivityBean> initShareActivities() {
        // New bean objects are built on every call, so names and icons written during one filter
        // run never carry into the next run.
        List<ShareActivityBean> mBeans = new ArrayList<>();
        ShareActivityBean shareActivityBean = new ShareActivityBean();
        shareActivityBean.setPackageName("com.tencent.mm");
        shareActivityBean.setActivityName("com.tencent.mm.ui.tools.ShareImgUI");
        shareActivityBean.setPriority(10);

        ShareActivityBean shareActivityBean2 = new ShareActivityBean();
        shareActivityBean2.setPackageName("com.tencent.mm");
        shareActivityBean2.setActivityName("com.tencent.mm.ui.tools.ShareToTimeLineUI");
        shareActivityBean2.setPriority(9);

        ShareActivityBean shareActivityBean3 = new ShareActivityBean();
        shareActivityBean3.setPackageName("com.tencent.mobileqq");
        shareActivityBean3.setActivityName("com.tencent.mobileqq.activity.JumpActivity");
        shareActivityBean3.setPriority(8);

        ShareActivityBean shareActivityBean4 = new ShareActivityBean();
        shareActivityBean4.setPackageName("com.sina.weibo");
        shareActivityBean4.setActivityName("com.sina.weibo.composerinde.ComposerDispatchActivity");
        shareActivityBean4.setPriority(7);

        ShareActivityBean shareActivityBean5 = new ShareActivityBean();
        shareActivityBean5.setPackageName("com.facebook.katana");
        shareActivityBean5
                .setActivityName("com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
        shareActivityBean5.setPriority(6);
        mBeans.add(shareActivityBean5);

        ShareActivityBean shareActivityBean6 = new ShareActivityBean();
        shareActivityBean6.setPackageName("jp.naver.line.android");
        shareActivityBean6
                .setActivityName("jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity");
        shareActivityBean6.setPriority(5);
        mBeans.add(shareActivityBean6);

        ShareActivityBean shareActivityBean7 = new ShareActivityBean();
        // This name is replaced by the installed app's label whenever the entry matches, because
        // filterShareActivities calls setName on every match.
        shareActivityBean7.setName("Twitter");
        shareActivityBean7.setPackageName("com.twitter.android");
        shareActivityBean7.setActivityName("com.twitter.composer.SelfThreadComposerActivity");
        shareActivityBean7.setPriority(4);
        mBeans.add(shareActivityBean7);

        ShareActivityBean shareActivityBean8 = new ShareActivityBean();
        shareActivityBean8.setPackageName("com.kakao.talk");
        shareActivityBean8.setActivityName("com.kakao.talk.activity.SplashActivity");
        shareActivityBean8.setPriority(3);
        mBeans.add(shareActivityBean8);

        ShareActivityBean shareActivityBean9 = new ShareActivityBean();
        shareActivityBean9.setPackageName("com.whatsapp");
        shareActivityBean9.setActivityName("com.whatsapp.ContactPicker");
        shareActivityBean9.setPriority(2);
        mBeans.add(shareActivityBean9);

        return mBeans;
    }

    /**
     * Compares every resolved activity against every candidate, so the work grows with both list
     * sizes. A candidate with an empty package or activity is never compared. If the system
     * reports the same activity twice, the same candidate is added twice.
     */
    public void filterShareActivities(String shareType) {
        List<ShareActivityBean> mFilterBeans = new ArrayList<>();
        Context mContext = BaseApplication.getContext();
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType(shareType);
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
        List<ShareActivityBean> mShareActivities = initShareActivities();
        for (final ResolveInfo app : activityList) {
            String name = (String) app.loadLabel(pm);
            String packageName = app.activityInfo.packageName;
            String activityName = app.activityInfo.name;
            LogUtils.i(TAG, "name = " + name + " pakagename = " + packageName + " activityName = " + app.activityInfo.name);
            for (ShareActivityBean shareActivityBean : mShareActivities) {
                if (!TextUtils.isEmpty(shareActivityBean.getPackageName())
                        && !TextUtils.isEmpty(shareActivityBean.getActivityName())) {
                    if (shareActivityBean.getPackageName().equals(packageName)
                            && shareActivityBean.getActivityName().equals(activityName)) {
                        LogUtils.i(TAG, "shareActivityBeans 1111name = " + name + " pakagename = " + packageName + " activityName = " + activityName);
                        // The icon and label come from the installed activity, so the list shows
                        // the text in the device's language rather than fixed strings.
                        shareActivityBean.setDrawable(app.activityInfo.loadIcon(pm));
                        shareActivityBean.setName(name);
                        mFilterBeans.add(shareActivityBean);
                    } else {

                        LogUtils.i(TAG, "shareActivityBeans 2222name = " + name + " pakagename = " + packageName + " activityName = " + activityName);
                    }
                }
            }
        }
        // size counts only the matched apps and is taken before the extra entry is added; for
        // example, 3 matches give size 3 and a stored list of 4 entries.
        int size = mFilterBeans.size();
        // With zero or one match nothing is stored, and shareActivityBeans keeps whatever an
        // earlier call left, which is null on first use.
        if (size > 1) {
            ShareActivityBean shareActivityBean1 = new ShareActivityBean();
            shareActivityBean1.setPriority(1);
            shareActivityBean1.setType(1);
            shareActivityBean1.setName(mContext.getString(R.string.copy_link));
            shareActivityBean1.setDrawable(mContext.getResources().getDrawable(R.mipmap.ic_share_link));
            ShareActivityBean shareActivityBean2 = new ShareActivityBean();
            // Priority 0 is below every app priority used here (6 down to 2), and type 2 sets this
            // entry apart from matched app entries, which never get setType.
            shareActivityBean2.setPriority(0);
            shareActivityBean2.setType(2);
            shareActivityBean2.setName(mContext.getString(R.string.more));
            shareActivityBean2.setDrawable(mContext.getResources().getDrawable(R.mipmap.icon_share_more));
            mFilterBeans.add(shareActivityBean2);
             // Ordering relies on ShareActivityBean being Comparable; the priorities assigned
             // above are what distinguish the entries.
             Collections.sort(mFilterBeans);
            // For example, 11 matches are stored as 12 entries, while 12 matches leave the field
            // untouched.
            if (size <= SHARE_APP_SHOW_NUM) {
                shareActivityBeans = mFilterBeans;
            }

        }

    }

    /**
     * Returns the list stored by the last call that stored one, or null; getShareActivityBeans
     * returns the same reference.
     */
    public List<ShareActivityBean> getShareActivityBean() {
        return shareActivityBeans;
    }

    //通过类型获取intent
    public static List<Intent> getShareIntents(String shareType) {
        // Because && binds tighter than ||, an activity qualifies when it is in com.tencent.mm
        // with one of the two exact labels, or in com.sina.weibo with the single exact label.
        // Since labels follow the device language, another language can yield no intents. The
        // intents carry only type and component, so the caller has to add the payload.
        Context mContext = BaseApplication.getContext();
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType(shareType);
        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        for (final ResolveInfo app : activityList) {
            String name = (String) app.loadLabel(pm);
            String packageName = app.activityInfo.packageName;
            Log.i(TAG, "name = " + name + " pakagename = " + packageName + " activityName = " + app.activityInfo.name);
            if ((name.equals("发送给朋友") || name.equals("发送到朋友圈")) && packageName.equals("com.tencent.mm")
                    || packageName.equals("com.sina.weibo") && name.equals("微博")) {
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType(shareType);
                intent.setComponent(new ComponentName(packageName, app.activityInfo.name));
                intents.add(intent);
            }
        }

        return intents;
    }

    public List<ShareActivityBean> getShareActivityBeans() {

        return shareActivityBeans;
    }
}
