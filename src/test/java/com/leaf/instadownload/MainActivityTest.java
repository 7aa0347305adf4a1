/*
 * Launches MainActivity with a main-launcher intent in each test and checks the two-page pager and
 * its start page, the storage permission request, the tab restyling and the analytics log line for
 * the download tab, and `updateView` swapping the selection bar with the title bar.
 */
package com.leaf.instadownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.leaf.TestWait;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void finish() {
        TestWait.listQueriesDone();
    }

    private MainActivity launch() {
        Intent intent = Intent.makeMainActivity(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
        // `setup()` brings the activity to resumed, so the permission request and the initial
        // pager page are already in place when the test looks.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void startsOnTheAddPageAndAsksForStorage() {
        MainActivity activity = launch();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Two pages, starting on page 0, whose link box is on screen.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.shareUrl).isShown());
        // Only the first permission of the most recent request is checked.
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void downloadTabShowsPageOneAndRestylesTheTabs() {
        MainActivity activity = launch();
        TextView add = activity.findViewById(R.id.home_add);
        TextView download = activity.findViewById(R.id.home_download);
        download.performClick();
        // Idling lets work posted by the tab click run before the pager and styles are read.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        // The download tab's text gets `home_selected` and the add tab's text `white_54`. The icon
        // and divider of the chosen tab are selected and the other tab's are not.
        int selected = activity.getResources().getColor(R.color.home_selected);
        int unselected = activity.getResources().getColor(R.color.white_54);
        assertEquals(selected, download.getCurrentTextColor());
        assertEquals(unselected, add.getCurrentTextColor());
        assertTrue(activity.findViewById(R.id.home_download_img).isSelected());
        assertTrue(activity.findViewById(R.id.download_divider).isSelected());
        assertFalse(activity.findViewById(R.id.home_add_image).isSelected());
        assertFalse(activity.findViewById(R.id.add_divider).isSelected());
        // Analytics events are checked through log lines under the `FirebaseAnalytics` tag in the
        // form `logEvent <name>`.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("logEvent click_download_page")));
    }

    @Test
    public void selectionModeSwapsTheTitleBar() {
        MainActivity activity = launch();
        // `true` shows the selection bar in place of the title bar. `false` switches them back.
        activity.updateView(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.title_layout).getVisibility());
        activity.updateView(false);
        assertEquals(View.GONE, activity.findViewById(R.id.select_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_layout).getVisibility());
    }
}
