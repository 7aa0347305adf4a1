/*
 * Drives MainActivity's download list under Robolectric against the real download table. Each test
 * inserts rows through DownloadDbManager, then calls launch() to open the list. It waits for the
 * list to match the table before clicking, long-pressing or sharing. List refreshes arrive on the
 * main looper, so waits go through rows() or TestWait.until with the clock advanced, and idle()
 * drains tasks after a click. table() reads statuses back from the database, so tests can check
 * what the screen did to the stored rows.
 */
package com.leaf.instadownload.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.leaf.TestServer;
import com.leaf.TestWait;
import com.leaf.downloader.database.DownloadDbManager;
import com.leaf.downloader.database.DownloadProvider;
import com.leaf.instadownload.MainActivity;
import com.leaf.instadownload.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloadListFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch(); these stay null until a test calls it, so the helpers that read them only
     * work after launch.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;

    /**
     * JUnit runs this after every test, even a failed one, before the next test starts.
     */
    @After
    public void finish() {
        TestWait.listQueriesDone();
    }

    @Test
    public void listsTheThreeRowKindsNewestFirstAndShowsLaterInserts() {
        launch();
        // With no rows the empty view must show first, so the rows inserted below can reach the
        // list only through a later refresh.
        TestWait.until("empty view", () -> activity.findViewById(R.id.empty).isShown());
        // Arguments after the time are column/value pairs; 'v_d' 5000 ms is rendered as 00:05
        // further down.
        insert("http://h/p", 2, 1000, "title", "paused", "v_d", "5000", "type", "1");
        insert("http://h/d", 3, 3000, "title", "done", "v_d", "65000", "t_l", "2048", "type", "1");
        insert("http://h/l", 1, 2000, "c_l", "1024", "t_l", "4096");
        // This status-5 row and the row with a null url (times 4000 and 5000, the newest) are not
        // listed, so five inserts leave three rows.
        insert("http://h/x", 5, 4000);
        insert(null, 3, 5000);
        rows(3);
        assertFalse(activity.findViewById(R.id.empty).isShown());
        // Rows run by d_t descending: 3000, 2000, 1000. 'v_d' 65000 ms is 65 s, shown as 01:05,
        // and 't_l' 2048 bytes divided by 1024 is 2.0 KB.
        assertEquals("done", text(0, R.id.download_title));
        assertEquals("01:05", text(0, R.id.download_duration));
        assertEquals("2.0 KB", text(0, R.id.download_size));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(3000)), text(0, R.id.download_date));
        // The row without a title shows 'c_l' over 't_l'; 1024 of 4096 is 25 percent, which is
        // also the progress bar value.
        assertEquals("1.0 KB / 4.0 KB", text(1, R.id.download_progress_desc));
        assertEquals(25, ((ProgressBar) list.getChildAt(1).findViewById(R.id.download_progress)).getProgress());
        assertEquals("paused", text(2, R.id.download_title));
        assertEquals("00:05", text(2, R.id.download_duration));
        assertTrue(list.getChildAt(2).findViewById(R.id.video_pause).isShown());
    }

    @Test
    public void firstLoadTurnsStuckDownloadsIntoPausedOrFailed() {
        // Both rows are status 1 before the activity starts; the first load rewrites them, as the
        // table read at the end confirms.
        insert("http://h/known", 1, 2000, "t_l", "4096", "title", "known");
        insert("http://h/unknown", 1, 1000, "title", "unknown");
        launch();
        rows(2);
        assertEquals("known", text(0, R.id.download_title));
        assertEquals("unknown", text(1, R.id.download_title));
        assertNotNull(list.getChildAt(0).findViewById(R.id.video_pause));
        assertNotNull(list.getChildAt(1).findViewById(R.id.video_pause));
        Map<String, Integer> table = table();
        // The row with a known 't_l' becomes status 2 (paused), while the one without 't_l'
        // becomes 4; both still carry a video_pause view.
        assertEquals(2, (int) table.get("http://h/known"));
        assertEquals(4, (int) table.get("http://h/unknown"));
    }

    @Test
    public void resumeControlCompletesAPausedRowFromItsOffset() throws Exception {
        // A fixed seed gives the same 5000 bytes on every run, so the finished file can be
        // compared byte for byte.
        byte[] body = new byte[5000];
        new Random(5).nextBytes(body);
        try (TestServer server = new TestServer()) {
            String url = server.put("/a.jpg", "image/jpeg", body);
            File file = new File(app.getFilesDir(), "a.jpg");
            // The file already holds the first 1000 bytes, matching 'c_l' 1000 of 't_l' 5000, so
            // only the rest should be fetched.
            Files.write(file.toPath(), Arrays.copyOf(body, 1000));
            insert(url, 2, 1000, "c_l", "1000", "t_l", "5000", "f_p", file.getPath());
            launch();
            rows(1);
            list.getChildAt(0).findViewById(R.id.video_pause).performClick();
            // Status 3 marks the completed row.
            TestWait.until("completed row", () -> table().get(url) == 3);
            assertEquals(1, server.requests.size());
            // A single request ranged from byte 1000 shows the download resumed rather than
            // restarting; on failure the message argument prints the request actually made.
            assertTrue(server.requests.get(0), server.requests.get(0).startsWith("/a.jpg bytes=1000-"));
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void longPressSelectsTapsToggleAndCloseClearsTheSelection() {
        insertThree();
        launch();
        rows(3);
        // A long press enters selection mode: the select bar replaces the title bar, and the
        // pressed row counts as the one selected row.
        list.getChildAt(0).performLongClick();
        idle();
        assertTrue(activity.findViewById(R.id.select_layout).isShown());
        assertFalse(activity.findViewById(R.id.title_layout).isShown());
        assertEquals("1 selected", text(R.id.select_item));
        // In selection mode an item click toggles that row instead of opening it.
        list.performItemClick(list.getChildAt(1), 1, 0);
        idle();
        assertEquals("2 selected", text(R.id.select_item));
        assertTrue(checked(0) && checked(1) && !checked(2));
        // Clicking the row's own check view deselects it, just as a second item click would.
        list.getChildAt(1).findViewById(R.id.video_check).performClick();
        idle();
        assertEquals("1 selected", text(R.id.select_item));
        assertFalse(checked(1));
        logged("long_click_LIST");

        // Closing hides every check view; the next long press then starts a fresh selection
        // holding only the pressed row.
        activity.findViewById(R.id.select_close).performClick();
        idle();
        assertFalse(activity.findViewById(R.id.select_layout).isShown());
        assertTrue(activity.findViewById(R.id.title_layout).isShown());
        assertFalse(list.getChildAt(0).findViewById(R.id.video_check).isShown());
        list.getChildAt(2).performLongClick();
        idle();
        assertEquals("1 selected", text(R.id.select_item));
        assertTrue(!checked(0) && !checked(1) && checked(2));
    }

    @Test
    public void theSelectionOutlivesARefreshAndANewLongPressStartsItAfresh() {
        insertThree();
        launch();
        rows(3);
        list.getChildAt(0).performLongClick();
        list.performItemClick(list.getChildAt(1), 1, 0);
        // Changing a stored title makes the list refresh; the wait advances the clock 600 ms per
        // poll until row 2 shows the new title.
        ContentValues values = new ContentValues();
        values.put("title", "c2");
        DownloadDbManager.getInstance().update(app, "http://h/c", values);
        TestWait.until("the refresh", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            return text(2, R.id.download_title).equals("c2");
        });
        // Rows 0 and 1 stay selected across the refresh.
        assertTrue(checked(0) && checked(1) && !checked(2));
        list.getChildAt(1).findViewById(R.id.video_check).performClick();
        idle();
        assertEquals("1 selected", text(R.id.select_item));
        // A long press while a selection exists replaces it rather than adding to it.
        list.getChildAt(2).performLongClick();
        idle();
        assertEquals("1 selected", text(R.id.select_item));
        assertTrue(!checked(0) && !checked(1) && checked(2));
    }

    @Test
    public void aDestroyedListStopsWatchingTheTable() {
        launch();
        // After the full pause, stop and destroy sequence, no content observer may remain on the
        // provider's URI.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(DownloadProvider.getURI(app)).isEmpty());
    }

    @Test
    public void deleteRemovesTheSelectedRowsAndShowsTheSnackbar() {
        insertThree();
        launch();
        rows(3);
        // Selects rows a and b, leaving c as the only unselected row.
        list.getChildAt(0).performLongClick();
        list.performItemClick(list.getChildAt(1), 1, 0);
        activity.findViewById(R.id.delete).performClick();
        // Confirming the dialog performs the delete, so only c remains in both the table and the
        // list.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        TestWait.until("snackbar", () -> shows(activity.getWindow().getDecorView(), "Deleted"));
        assertEquals(Collections.singleton("http://h/c"), table().keySet());
        rows(1);
        assertFalse(activity.findViewById(R.id.select_layout).isShown());
        logged("delete_video");
    }

    @Test
    public void shareSendsOneImageOrSeveralFilesToAChooser() {
        insert("http://h/i", 3, 2000, "type", "0", "f_p", "/d/i.jpg");
        insert("http://h/v", 3, 1000, "type", "1", "f_p", "/d/v.mp4");
        launch();
        rows(2);
        list.getChildAt(0).performLongClick();
        // One selected image goes out as ACTION_SEND with its file URI, wrapped in a chooser.
        activity.findViewById(R.id.share).performClick();
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri image = Uri.fromFile(new File("/d/i.jpg"));
        assertEquals(image, send.getParcelableExtra(Intent.EXTRA_STREAM));
        logged("share_video");
        // Sharing ends selection mode once the main looper drains.
        idle();
        assertFalse(activity.findViewById(R.id.select_layout).isShown());

        list.getChildAt(0).performLongClick();
        // Two selected rows of mixed types go out as ACTION_SEND_MULTIPLE, with the URIs in row
        // order.
        list.performItemClick(list.getChildAt(1), 1, 0);
        activity.findViewById(R.id.share).performClick();
        send = chosen();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(Arrays.asList(image, Uri.fromFile(new File("/d/v.mp4"))),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Starts MainActivity from a launcher intent and runs it through create, start, resume and
     * visible. It then clicks home_download to bring up the download list before looking up
     * list_view.
     */
    private void launch() {
        Intent intent = Intent.makeMainActivity(new ComponentName(app, MainActivity.class));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        activity.findViewById(R.id.home_download).performClick();
        list = activity.findViewById(R.id.list_view);
    }

    /**
     * Titles a, b and c get times 25, 24 and 23 ('z' minus the letter), so the list shows them in
     * that order, all with status 3.
     */
    private void insertThree() {
        for (String name : new String[] {"a", "b", "c"}) {
            insert("http://h/" + name, 3, 'z' - name.charAt(0), "title", name);
        }
    }

    /**
     * Pairs alternate column name and value, all stored as strings; an odd count throws
     * ArrayIndexOutOfBoundsException. The url may be null.
     */
    private void insert(String url, int status, long time, String... pairs) {
        ContentValues values = new ContentValues();
        values.put("d_url", url);
        values.put("d_s", status);
        values.put("d_t", time);
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        DownloadDbManager.getInstance().insert(app, values);
    }

    /** d_url to d_s of every row in the table. */
    private Map<String, Integer> table() {
        // Keyed by url, so a repeated url keeps only the status of the last row read.
        Map<String, Integer> rows = new HashMap<>();
        try (Cursor c = DownloadDbManager.getInstance().getDownloadList(app)) {
            while (c.moveToNext()) {
                rows.put(c.getString(c.getColumnIndex("d_url")), c.getInt(c.getColumnIndex("d_s")));
            }
        }
        return rows;
    }

    /** Waits until the list shows n rows; runs the clock on so the trailing refresh can fire. */
    private void rows(int n) {
        TestWait.until(n + " rows", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            // Both counts must match, because the adapter can hold n rows before the ListView has
            // laid out n children, and the tests read children via getChildAt.
            return list.getAdapter().getCount() == n && list.getChildCount() == n;
        });
    }

    /**
     * Runs only the main-looper tasks already due, without moving the clock, so delayed refreshes
     * do not fire here.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * A hidden check view counts as unchecked even if it is selected.
     */
    private boolean checked(int row) {
        View check = list.getChildAt(row).findViewById(R.id.video_check);
        return check.isShown() && check.isSelected();
    }

    /**
     * Consumes the next started activity, which must be a chooser, and returns the intent it
     * wraps.
     */
    private Intent chosen() {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Matches the stub's log line exactly, so only an event logged with a null bundle passes,
     * because a bundle is appended after the name.
     */
    private void logged(String event) {
        assertTrue(event, ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.equals("logEvent " + event)));
    }

    /**
     * Depth-first search for a visible TextView with exactly this text; a hidden match returns
     * false for that branch only, so its siblings are still searched.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
