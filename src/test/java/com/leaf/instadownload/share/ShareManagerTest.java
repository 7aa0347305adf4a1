/*
 * Checks the share helpers against activities registered in Robolectric's package manager. It
 * covers which installed targets ShareManager offers for a MIME type and in what order, and that a
 * chosen target gets an explicit ACTION_SEND. It also checks that ShareUtil's system shares open a
 * chooser of the right type, and that PermissionUtils reports ungranted permissions. ShareManager
 * comes from getInstance, and its stored list carries over between filter calls, which the first
 * test relies on.
 */
package com.leaf.instadownload.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.leaf.instadownload.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());

    /**
     * Registers an installed activity with the given label and an ACTION_SEND filter for the type.
     * The DEFAULT category is what lets implicit send intents resolve to it.
     */
    private void target(String type, String label, String pkg, String activity) throws Exception {
        ComponentName name = new ComponentName(pkg, activity);
        pm.addActivityIfNotPresent(name).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, type);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(name, filter);
    }

    @Test
    public void installedWhitelistedTargetsPlusMoreByPriorityThenShareToOne() throws Exception {
        // Only the Facebook, LINE and WhatsApp components make the list, in that order rather than
        // registration order. 'Other' and the Twitter package's activity are left out, and a
        // trailing 'More' entry of type 2 is added.
        target("image/*", "WhatsApp", "com.whatsapp", "com.whatsapp.ContactPicker");
        target("image/*", "Other", "com.other", "com.other.Share");
        target("image/*", "Facebook", "com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
        target("image/*", "Tweet", "com.twitter.android", "com.twitter.android.OtherActivity");
        target("image/*", "LINE", "jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity");
        ShareManager manager = ShareManager.getInstance();
        manager.filterShareActivities("image/*");
        List<ShareActivityBean> beans = manager.getShareActivityBeans();
        StringBuilder names = new StringBuilder();
        // Each bean prints as its name followed by its type, for example 'Facebook0'.
        for (ShareActivityBean bean : beans) {
            names.append(bean.getName()).append(bean.getType()).append(' ');
        }
        assertEquals("Facebook0 LINE0 WhatsApp0 More2 ", names.toString());

        // fewer than two matches: the stored list stays
        target("video/*", "WhatsApp", "com.whatsapp", "com.whatsapp.ContactPicker");
        manager.filterShareActivities("video/*");
        assertSame(beans, manager.getShareActivityBeans());

        File file = new File(app.getFilesDir(), "a.jpg");
        // beans.get(1) is the LINE entry, so the sent intent names that component explicitly
        // instead of going through a chooser.
        ShareUtil.shareImage(file, beans.get(1));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity"), sent.getComponent());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/*", sent.getType());
        assertEquals(Uri.fromFile(file), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Consumes the next started activity, which must be a chooser, and returns the intent it
     * wraps.
     */
    private Intent chosen() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void systemSharesOfTextVideosAndAPdfOpenAChooserOfTheirType() throws Exception {
        ShareUtil.shareTextBySystem("see this");
        Intent text = chosen();
        assertEquals("text/plain", text.getType());
        assertEquals("see this", text.getStringExtra(Intent.EXTRA_TEXT));
        // Two paths become two stream URIs in the chooser's inner intent.
        ShareUtil.shareMultipleVideoBySystem(Arrays.asList("/d/a.mp4", "/d/b.mp4"));
        assertEquals(2, chosen().getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        File pdf = new File(app.getFilesDir(), "a.pdf");
        // The file is created before sharing, and the true result shows nothing was there
        // beforehand.
        assertTrue(pdf.createNewFile());
        ShareUtil.shareSingleFile(app, pdf.getPath());
        // The inner intent for this .pdf file carries application/pdf.
        assertEquals("application/pdf", chosen().getType());
    }

    @Test
    public void deniedPermissionsAreTheUngrantedOnes() {
        // Only storage is granted, so CAMERA alone comes back, in input order.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        assertArrayEquals(new String[]{"android.permission.CAMERA"}, PermissionUtils.getDeniedPermissions(app,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"}));
    }
}
