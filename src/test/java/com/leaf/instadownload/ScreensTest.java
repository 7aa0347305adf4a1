/*
 * Covers screens reached from MainActivity and a few standalone ones: the tutorial and its image
 * sizing on a fixed-size screen, the Instagram button with and without that package installed,
 * DownloadActivity's title, empty list and back button, and VideoDownloadingDialog's cancel
 * button. `tap` launches MainActivity, clears the intents it started, then clicks one button, so
 * the next started activity comes from that click alone. Analytics events are found as `logEvent
 * <name>` lines under the `FirebaseAnalytics` log tag.
 */
package com.leaf.instadownload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.leaf.TestWait;
import com.leaf.instadownload.download.DownloadActivity;
import com.leaf.instadownload.view.VideoDownloadingDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void finish() {
        TestWait.listQueriesDone();
    }

    private MainActivity tap(int button) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                Intent.makeMainActivity(new ComponentName(app, MainActivity.class))).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ; // the storage permission request
        // No looper idle follows. The tests read the started activity or toast directly after the
        // click.
        main.findViewById(button).performClick();
        return main;
    }

    private static boolean logged(String event) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("logEvent " + event));
    }

    // 1024 px wide at density 1: images 1000 px wide
    @Test
    @Config(qualifiers = "w1024dp-h2000dp-mdpi")
    public void tutorialShowsThreeScreenWideStepsAndCloses() {
        Intent next = shadowOf(tap(R.id.tutorial_bnt)).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(logged("click_tutorial"));
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
        // Each pair is an image id and the height expected at the 1000 px width; all three images
        // share that width.
        int[][] sizes = {{R.id.step1_image, 492}, {R.id.step2_image, 766}, {R.id.step4_image, 508}};
        for (int[] size : sizes) {
            ViewGroup.LayoutParams p = tutorial.findViewById(size[0]).getLayoutParams();
            assertEquals(1000, p.width);
            assertEquals(size[1], p.height);
        }
        tutorial.findViewById(R.id.close).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void instagramButtonOpensInstagramOrAsksToInstallIt() {
        // With no Instagram package installed, the button only toasts, starts nothing and still
        // logs its event.
        MainActivity main = tap(R.id.ins_bnt);
        assertEquals("Instagram is not installed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(logged("click_ins_app"));

        PackageInfo ins = new PackageInfo();
        ins.packageName = "com.instagram.android";
        // Installing a package with that name makes the same button start ACTION_MAIN for the
        // explicit Instagram component.
        shadowOf(app.getPackageManager()).installPackage(ins);
        main.findViewById(R.id.ins_bnt).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertEquals(new ComponentName("com.instagram.android", "com.instagram.android.activity.MainTabActivity"), next.getComponent());
    }

    @Test
    public void downloadActivityShowsTitleAndListAndBackFinishes() {
        // Built without an intent. With an empty download table, the empty view becomes visible
        // once the list load completes, hence the wait.
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        DownloadActivity activity = controller.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Downloads", toolbar.getTitle().toString());
        View empty = activity.findViewById(R.id.empty);
        TestWait.until("the empty list", () -> empty.getVisibility() == View.VISIBLE);
        assertNotNull(activity.findViewById(R.id.list_view));
        // Clicks every ImageButton in the toolbar, which includes its navigation button. The
        // activity must be finishing afterwards.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
        // destroyed, its list leaves the event bus, whose selection events only MainActivity's list takes
        controller.destroy();
    }

    @Test
    public void videoDownloadingDialogCancelCloses() {
        // The dialog is hosted by a TutorialActivity set up by Robolectric. Cancel must dismiss
        // it.
        new VideoDownloadingDialog(Robolectric.setupActivity(TutorialActivity.class)).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
    }
}
