/*
 * Static helpers that start Android share flows for files, text, images and videos. Some send
 * straight to one app by setting an explicit component taken from a ShareActivityBean. Others wrap
 * the send intent in a system chooser. Most start from the application context with
 * FLAG_ACTIVITY_NEW_TASK and pass files as file URIs through EXTRA_STREAM. Further helpers query
 * ACTION_SEND handlers for a MIME type to split or select them, and shrink a bitmap into a JPEG
 * file under a size limit.
 */
package com.leaf.instadownload.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import com.leaf.instadownload.BaseApplication;
import com.leaf.instadownload.LogUtils;
import com.leaf.instadownload.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShareUtil {
    private static final String TAG = "ShareUtil";

    /**
     * MIME types used both to query matching activities and as the intent type; the wildcards
     * match any image, video or content type.
     */
    public static final String SHARE_TYPE_IMAGE = "image/*";
    public static final String SHARE_TYPE_VIDEO = "video/*";
    public static final String SHARE_TYPE_TEXT = "text/plain";
    public static final String SHARE_TYPE_ALL = "*/*";

    public static void shareSingleFile(final Context context, final String filePath) {

        File file = new File(filePath);
        // A path that does not name an existing regular file, such as a directory or a missing
        // file, ends the call with no chooser shown.
        if (file == null || !file.isFile()) {
            return;
        }
        final String titleName = context.getString(R.string.share);

        LogUtils.i(TAG, "file :" + file.getAbsolutePath() + " size: " + file.length());

        Intent it = new Intent(Intent.ACTION_SEND);
        it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        it.putExtra(Intent.EXTRA_SUBJECT, titleName);
        if (file != null && file.isFile()) {
            String ext = file.toString();
            String sub_ext = ext.substring(ext.lastIndexOf(".") + 1);
            if (sub_ext.equalsIgnoreCase("pdf")) {
                it.setType("application/pdf");
            } else if (sub_ext.equalsIgnoreCase("mp3") || sub_ext.equalsIgnoreCase("wma")
                    || sub_ext.equalsIgnoreCase("m4a") || sub_ext.equalsIgnoreCase("m4p")) {
                it.setType("audio/*");
            } else if (sub_ext.equalsIgnoreCase("png") || sub_ext.equalsIgnoreCase("jpg")
                    || sub_ext.equalsIgnoreCase("jpeg") || sub_ext.equalsIgnoreCase("gif")
                    || sub_ext.equalsIgnoreCase("tiff")) {
                it.setType("image/*");
            } else if (sub_ext.equalsIgnoreCase("zip") || sub_ext.equalsIgnoreCase("gzip")
                    || sub_ext.equalsIgnoreCase("gz")) {
                it.setType("text/plain");
            } else if (sub_ext.equalsIgnoreCase("m4v") || sub_ext.equalsIgnoreCase("wmv")
                    || sub_ext.equalsIgnoreCase("3gp") || sub_ext.equalsIgnoreCase("mp4")) {
                it.setType("video/*");
            } else if (sub_ext.equalsIgnoreCase("doc") || sub_ext.equalsIgnoreCase("docx")) {
                it.setType("text/plain");
            } else if (sub_ext.equalsIgnoreCase("xls") || sub_ext.equalsIgnoreCase("xlsx")) {
                it.setType("text/plain");
            } else if (sub_ext.equalsIgnoreCase("ppt") || sub_ext.equalsIgnoreCase("pptx")) {
                it.setType("text/plain");
            } else if (sub_ext.equalsIgnoreCase("html")) {
                it.setType("text/plain");
            } else if (sub_ext.equalsIgnoreCase("xml")) {
                it.setType("text/plain");
            } else if (sub_ext.equalsIgnoreCase("conf")) {
                it.setType("text/plain");
            } else if (sub_ext.equalsIgnoreCase("apk")) {
                it.setType("*/*");
            } else if (sub_ext.equalsIgnoreCase("jar")) {
                it.setType("text/plain");
            } else {
                it.setType("*/*");
            }
        }

        try {
            Log.i(TAG, "type = " + it.getType());
            // NEW_TASK is required when context is not an Activity. setFlags on the chooser
            // replaces its flags rather than adding to them, leaving NEW_TASK as the chooser's
            // only flag.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooseIntent = Intent.createChooser(it, titleName);
            chooseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooseIntent);

        } catch (Exception e) {
            // Any exception while starting is printed and swallowed, so the caller gets no signal
            // that nothing was shown.
            e.printStackTrace();
        }
    }

    /**
     * Returns false without creating or touching the file when bitmap is null. Otherwise it
     * returns compressBmpToFile's result, which also recycles the bitmap on success.
     */
    public static boolean limitImage(File mOutputFile, Bitmap bitmap, int targetKSize) {

        boolean success = false;
        if (null != bitmap) {
            success = compressBmpToFile(bitmap, mOutputFile, targetKSize);
        }
        return success;
    }

    public static boolean compressBmpToFile(Bitmap bmp, File file, int targetKSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality runs 100, 98, ..., 6, 4. The loop stops once the output fits or quality is no
        // longer above 5, so 4 is the lowest quality tried and a large bitmap can still be written
        // above the target. For example, targetKSize 200 allows 204,800 bytes, with at most 48
        // re-encodings. A targetKSize of 0 or less drives quality straight down to 4.
        int options = 100;

        bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
        // Lower the JPEG quality until the output fits into targetKSize kilobytes
        while (baos.toByteArray().length > targetKSize * 1024 && options > 5) {
            // reset discards the previous attempt, so each check measures only the latest
            // encoding.
            baos.reset();
            options -= 2;
            bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }

        boolean result = false;
        try {
            // The file is created or overwritten with the last encoding, whether or not it met the
            // target.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
            // Recycling happens only after a successful write, so the caller must not draw or
            // reuse bmp after a true result. On an exception the bitmap stays usable and false is
            // returned.
            bmp.recycle();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Splits ACTION_SEND handlers for shareType into a preferred list and the rest, dropping
     * bluetooth and NFC entirely.
     */
    public static List<List<ResolveInfo>> getShareActivities(String shareType) {
        Context mContext = BaseApplication.getContext();
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType(shareType);
        PackageManager pm = mContext.getPackageManager();
        List<List<ResolveInfo>> listArrayList = new ArrayList<List<ResolveInfo>>();
        final List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
        final List<ResolveInfo> newActivityList = new ArrayList<>();
        // An explicit Iterator is used because it.remove() can drop entries from activityList
        // while walking it, whereas removing through the list inside a for-each would throw
        // ConcurrentModificationException.
        for (final Iterator<ResolveInfo> it = activityList.iterator(); it.hasNext();) {
            final ResolveInfo app = it.next();
            String name = (String) app.loadLabel(pm);
            Log.i(TAG, "name = " + name + " pakagename = " + app.activityInfo.packageName);
            // The whatsapp test is a substring match, so any package containing that text is
            // moved; the other packages need an exact match.
            if (app.activityInfo.packageName.equals("com.android.bluetooth")
                    || app.activityInfo.packageName.equals("com.android.nfc")
                    || app.activityInfo.packageName.equals("com.facebook.katana")
                    || app.activityInfo.packageName.equals("com.google.android.apps.plus")
                    || app.activityInfo.packageName.equals("com.facebook.orca")
                    || app.activityInfo.packageName.contains("whatsapp")
                    || app.activityInfo.packageName.equals("com.twitter.android")) {
                if (app.activityInfo.packageName.equals("com.android.bluetooth")
                        || app.activityInfo.packageName.equals("com.android.nfc")) {
                    // ignore bluetooth and NFc
                    it.remove();
                } else {
                    // Move these activities into the first list
                    newActivityList.add(app);

                    it.remove();
                }

            }

        }
        // The null appended after the preferred apps ends the first list even when no preferred
        // app was found, so callers iterating it must handle a null element.
        newActivityList.add(null);
        // The result is always two lists. Index 0 holds the preferred apps in query order plus the
        // null, and index 1 holds the remaining activities.
        listArrayList.add(newActivityList);
        listArrayList.add(activityList);

        return listArrayList;
    }

    // 通过类型获取intent
    public static List<Intent> getShareIntents(String shareType) {
        // Uses the same selection as ShareManager.getShareIntents: exact package and label pairs,
        // with && binding before ||. It returns intents with only type and component set.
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

    /**
     * packages must hold at least one entry, since remove(0) on an empty list throws
     * IndexOutOfBoundsException. Each target is an explicit text/plain send carrying shareText to
     * the resolved activity. No NEW_TASK flag is set, so context needs to be an Activity.
     */
    public static void systemShareDialog(final List<ResolveInfo> packages, final Context context, String title,
            String shareText) {

        List<Intent> targetIntents = new ArrayList<Intent>();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(SHARE_TYPE_TEXT);

        for (ResolveInfo ri : packages) {
            String packagename = ri.activityInfo.packageName;
            Intent target = new Intent(Intent.ACTION_SEND);
            target.setType(SHARE_TYPE_TEXT);
            target.putExtra(Intent.EXTRA_TEXT, shareText);
            target.setComponent(new ComponentName(packagename, ri.activityInfo.name));
            targetIntents.add(target);
        }

        // The first target opens the chooser, the rest are offered as initial intents
        Intent chooserIntent = Intent.createChooser(targetIntents.remove(0), title);
        // Removing the first target before toArray keeps it from being listed twice in the
        // chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[] {}));
        context.startActivity(chooserIntent);
    }

    /**
     * Starts the bean's activity directly, without a chooser. If that activity is not installed,
     * startActivity throws ActivityNotFoundException to the caller. shareFile must be non-null
     * because the log line calls toString on it.
     */
    public static void shareImage(File shareFile, ShareActivityBean shareActivityBean) {
        LogUtils.i(TAG, "shareImage " + shareFile.toString() + " " + shareActivityBean.getActivityName());

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
        intent.putExtra(Intent.EXTRA_SUBJECT, BaseApplication.getContext().getString(R.string.share));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName componentName = new ComponentName(shareActivityBean.getPackageName(),
                shareActivityBean.getActivityName());
        intent.setComponent(componentName);
        BaseApplication.getContext().startActivity(intent);

    }

    /**
     * contentText must not be null, because the log line calls toString on it before anything is
     * sent. The text travels in EXTRA_TEXT and the share string in EXTRA_SUBJECT.
     */
    public static void shareText(String contentText, ShareActivityBean shareActivityBean) {
        LogUtils.i(TAG, "contentText " + contentText.toString() + " " + shareActivityBean.getActivityName());

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(SHARE_TYPE_TEXT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_TEXT, contentText);
        intent.putExtra(Intent.EXTRA_SUBJECT, BaseApplication.getContext().getString(R.string.share));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName componentName = new ComponentName(shareActivityBean.getPackageName(),
                shareActivityBean.getActivityName());
        intent.setComponent(componentName);
        BaseApplication.getContext().startActivity(intent);

    }

    /**
     * Each path becomes a file URI without any existence check, and all are sent in one
     * ACTION_SEND_MULTIPLE to the bean's activity; an empty list still launches it with no
     * streams.
     */
    public static void shareVideosByApp(List<String> shareFiles, ShareActivityBean shareActivityBean) {
        ArrayList<Uri> uriList = new ArrayList<>();
        for (String shareFilePath : shareFiles) {
            uriList.add(Uri.fromFile(new File(shareFilePath)));
        }
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        intent.putExtra(Intent.EXTRA_SUBJECT, BaseApplication.getContext().getString(R.string.share));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName componentName = new ComponentName(shareActivityBean.getPackageName(),
                shareActivityBean.getActivityName());
        intent.setComponent(componentName);
        BaseApplication.getContext().startActivity(intent);
    }

    public static void shareImagesAndVideosBySystem(List<String> shareFiles) {
        ArrayList<Uri> uriList = new ArrayList<>();
        for (String shareFilePath : shareFiles) {
            uriList.add(Uri.fromFile(new File(shareFilePath)));
        }
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        intent.putExtra(Intent.EXTRA_SUBJECT, BaseApplication.getContext().getString(R.string.share));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooseIntent = Intent.createChooser(intent, BaseApplication.getContext().getString(R.string.share_chooser_title));
        // The chooser is started from the application context, so it needs its own NEW_TASK flag;
        // setFlags leaves that as its only flag.
        chooseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getContext().startActivity(chooseIntent);
    }


    /**
     * Offers any text/plain handler through the system chooser, with the text in EXTRA_TEXT.
     */
    public static void shareTextBySystem(String contentText) {
        final Context context = BaseApplication.getContext();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType(SHARE_TYPE_TEXT);
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.putExtra(Intent.EXTRA_TEXT, contentText);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, BaseApplication.getContext().getString(R.string.share));
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooseIntent = Intent.createChooser(sendIntent, context.getString(R.string.share_chooser_title));
        chooseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getContext().startActivity(chooseIntent);
    }

    /**
     * Single image sent as a file URI through the system chooser; unlike shareImage, the user
     * picks the target.
     */
    public static void shareImageBySystem(File shareFile) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
        intent.putExtra(Intent.EXTRA_SUBJECT, BaseApplication.getContext().getString(R.string.share));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooseIntent = Intent.createChooser(intent, BaseApplication.getContext().getString(R.string.share_chooser_title));
        chooseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getContext().startActivity(chooseIntent);

    }

    /**
     * Single video sent as a file URI through the system chooser.
     */
    public static void shareVideoBySystem(File shareFile) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
        intent.putExtra(Intent.EXTRA_SUBJECT, BaseApplication.getContext().getString(R.string.share));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooseIntent = Intent.createChooser(intent, BaseApplication.getContext().getString(R.string.share_chooser_title));
        chooseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getContext().startActivity(chooseIntent);
    }

    public static void shareMultipleVideoBySystem(List<String> shareFiles) {
        ArrayList<Uri> uriList = new ArrayList<>();
        for (String shareFilePath : shareFiles) {
            uriList.add(Uri.fromFile(new File(shareFilePath)));
        }
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        intent.putExtra(Intent.EXTRA_SUBJECT, BaseApplication.getContext().getString(R.string.share));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent chooseIntent = Intent.createChooser(intent, BaseApplication.getContext().getString(R.string.share_chooser_title));
        chooseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getContext().startActivity(chooseIntent);
    }

}
