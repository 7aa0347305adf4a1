/*
 * Seeds the download table with rows whose files are small JPEGs of distinct widths, opens
 * MainActivity's download tab, taps a list row, and builds the DisplayActivity that tap started.
 * `page` finds a viewer page by its `media_url` argument, and `shows` identifies the image loaded
 * on it by its width, so each test can tell which file is displayed. The tests cover the opened
 * page and play buttons, tap toggling of the bar, deletion, sharing, playback, and
 * `SkipUtils.skip2Image`.
 */
package com.leaf.instadownload.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.leaf.TestWait;
import com.leaf.downloader.database.DownloadDbManager;
import com.leaf.downloader.database.DownloadProvider;
import com.leaf.instadownload.MainActivity;
import com.leaf.instadownload.R;
import com.leaf.instadownload.SkipUtils;
import com.leaf.instadownload.image.ImageActivity;
import com.leaf.instadownload.video.PlayActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DisplayActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Paths in creation order. In `open`, index i is the file 10+i pixels wide, which is how
     * `page` matches a viewer page to a row.
     */
    private final List<String> paths = new ArrayList<>();

    @After
    public void finish() {
        TestWait.listQueriesDone();
    }

    /** A JPEG file w pixels wide in the app's files dir. */
    private String jpeg(int w) throws Exception {
        // Named by width, so two files of the same width share one path. Each file is 8 pixels
        // tall, and only its width is checked later.
        File f = new File(app.getFilesDir(), w + ".jpg");
        try (OutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        paths.add(f.getPath());
        return f.getPath();
    }

    /** Finished rows of these types (newest first, file i is 10+i wide), then a tap on row `tap` of the list. */
    private DisplayActivity open(int tap, int... types) throws Exception {
        for (int i = 0; i < types.length; i++) {
            ContentValues v = new ContentValues();
            // Row i gets URL "u"+i and time 100-i, so row 0 is the newest and list position i
            // shows row i.
            v.put(DownloadProvider.DOWNLOAD_URL, "u" + i);
            v.put(DownloadProvider.FILE_PATH, jpeg(10 + i));
            v.put(DownloadProvider.DOWNLOAD_STATUS, 3);
            v.put(DownloadProvider.TYPE, types[i]);
            v.put(DownloadProvider.DOWNLOAD_TIME, 100 - i);
            DownloadDbManager.getInstance().insert(app, v);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                Intent.makeMainActivity(new ComponentName(app, MainActivity.class))).setup().get();
        main.findViewById(R.id.home_download).performClick();
        ListView list = main.findViewById(R.id.list_view);
        // Waits until the list has one child view per seeded row, because the rows load
        // asynchronously.
        TestWait.until("rows", () -> list.getChildCount() == types.length);
        list.performItemClick(list.getChildAt(tap), tap, 0);
        return follow(DisplayActivity.class);
    }

    private <T extends Activity> T follow(Class<T> c) {
        // Takes the next activity start recorded by the application shadow, checks its class, and
        // sets up that activity with the same intent.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** The viewer's page of file i. */
    private View page(DisplayActivity a, int i) {
        // The pager fragment is found by the class-name tag, and its pages are its child
        // fragments. A file whose page fragment has not been created fails with an AssertionError.
        Fragment pager = a.getSupportFragmentManager().findFragmentByTag(DisplayViewPageFragment.class.getName());
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (paths.get(i).equals(f.getArguments().getString("media_url"))) {
                return f.getView();
            }
        }
        throw new AssertionError("no page for file " + i);
    }

    /** Waits for the page's image, checks it is the file w pixels wide and returns its view. */
    private static View shows(View page, int w) {
        ImageView img = page.findViewById(R.id.id_image);
        // The image loads asynchronously. An intrinsic width equal to `w` proves the page shows
        // the file of that width.
        TestWait.until("image", () -> img.getDrawable() != null);
        assertEquals(w, img.getDrawable().getIntrinsicWidth());
        return img;
    }

    @Test
    public void tappedRowOpensItsPageWithPlayButtonOnVideosOnly() throws Exception {
        // Rows of types 1, 0, 1 with position 1 tapped: the viewer opens on page 1 of 3 showing
        // the 11-pixel file. The type 0 page hides the play button and the type 1 page shows it.
        DisplayActivity a = open(1, 1, 0, 1);
        ViewPager pager = a.findViewById(R.id.image_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        shows(page(a, 1), 11);
        assertEquals(View.GONE, page(a, 1).findViewById(R.id.video_play).getVisibility());
        assertEquals(View.VISIBLE, page(a, 0).findViewById(R.id.video_play).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("logEvent play_click")));
    }

    private static void tap(View v) {
        // Down and up 20 ms apart at (5, 5), then one fake second, so a single-tap action delayed
        // past the double-tap window runs before the checks.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void singleTapTogglesBarAndTitle() throws Exception {
        DisplayActivity a = open(1, 0, 0, 0);
        View img = shows(page(a, 1), 11);
        View bar = a.findViewById(R.id.operation_layout);
        tap(img);
        assertEquals(View.GONE, bar.getVisibility());
        // The first tap hides the operation bar and sets the title to position plus one over the
        // count, so page 1 of 3 reads "2/3". The second tap shows the bar again.
        assertEquals("2/3", a.getTitle().toString());
        tap(img);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    private static void delete(Activity a) {
        a.findViewById(R.id.operation_delete).performClick();
        // Deletion needs confirmation through `dialog_ok` in the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
    }

    @Test
    public void deleteRemovesRowAndPageAndLastOneCloses() throws Exception {
        DisplayActivity a = open(1, 0, 0);
        ViewPager pager = a.findViewById(R.id.image_viewpager);
        // Deleting file 1 leaves a one-page viewer and only row "u0" in the table. Deleting that
        // last page closes the viewer.
        delete(a);
        TestWait.until("page removed", () -> pager.getAdapter().getCount() == 1);
        try (Cursor c = DownloadDbManager.getInstance().getDownloadList(app)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getCount());
            assertEquals("u0", c.getString(c.getColumnIndex(DownloadProvider.DOWNLOAD_URL)));
        }
        delete(a);
        TestWait.until("viewer closed", a::isFinishing);
    }

    private Intent shared(Activity a) {
        a.findViewById(R.id.operation_share).performClick();
        // Share starts a chooser, and the intent wrapped in it carries the type and the stream.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareSendsCurrentFileAndPlayPlaysIt() throws Exception {
        DisplayActivity a = open(1, 1, 0);
        Intent send = shared(a);
        // The current page is file 1 (type 0): an image type with a file URI of its path. After
        // moving to file 0 (type 1), the type becomes video, and its play button starts
        // PlayActivity with that path, already started.
        assertEquals("image/*", send.getType());
        assertEquals(Uri.fromFile(new File(paths.get(1))), send.getParcelableExtra(Intent.EXTRA_STREAM));
        ((ViewPager) a.findViewById(R.id.image_viewpager)).setCurrentItem(0);
        assertEquals("video/*", shared(a).getType());
        page(a, 0).findViewById(R.id.video_play).performClick();
        ShadowVideoView video = shadowOf((VideoView) follow(PlayActivity.class).findViewById(R.id.video_view));
        assertEquals(paths.get(0), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void skip2ImageShowsThatImage() throws Exception {
        // Skips the download list: the helper starts ImageActivity directly, and its content view
        // must show the 20-pixel file.
        SkipUtils.skip2Image(jpeg(20));
        shows(follow(ImageActivity.class).findViewById(android.R.id.content), 20);
    }
}
