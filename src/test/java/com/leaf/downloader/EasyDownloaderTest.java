/*
 * Robolectric tests that drive EasyDownloader against a local TestServer. Each test requests or
 * resumes a download, idles the main looper until the listener has recorded enough "completed" or
 * "paused" events, then checks the bytes on disk, the listener's event order and the row in
 * DownloadProvider. The listener appends to copy-on-write lists because callbacks may arrive from
 * the transfer thread while the test reads the lists. tearDown stops the server and calls
 * init(null) after every test, so the directory one test sets does not carry into the next.
 */
package com.leaf.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;

import com.leaf.TestServer;
import com.leaf.TestWait;
import com.leaf.downloader.database.DownloadDataHelper;
import com.leaf.downloader.database.DownloadDbManager;
import com.leaf.downloader.database.DownloadProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class EasyDownloaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final TestServer server;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<Long> progress = new CopyOnWriteArrayList<>();
    private final IDownloadListener listener = new IDownloadListener() {
        public void onStarted() { events.add("started"); }
        public void onProgress(long currentBytes, long totalBytes) { events.add("progress"); progress.add(currentBytes); }
        public void onPaused() { events.add("paused"); }
        public void onFailed(String error) { events.add("failed"); }
        public void onStopped() { events.add("stopped"); }
        public void onCompleted(DownloadBean bean) { events.add("completed"); }
    };

    /**
     * JUnit creates a new instance for each test, so every test gets its own server on a fresh
     * port.
     */
    public EasyDownloaderTest() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        // Clears the directory set through init in the first test.
        EasyDownloader.getInstance().init(null);
        server.close();
    }

    private static byte[] body(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // i * 31 cast to byte gives a varying pattern, so a misplaced, repeated or missing
            // range changes the bytes and fails the array comparisons.
            bytes[i] = (byte) (i * 31);
        }
        return bytes;
    }

    private DownloadBean request(String url) {
        DownloadBean bean = new DownloadBean();
        bean.downloadUrl = url;
        EasyDownloader.getInstance().request(context, bean, listener);
        return bean;
    }

    private void awaitEnd(int ends) {
        // Ends are counted over the whole test, so awaitEnd(2) waits for the second completion or
        // pause, not for two more.
        TestWait.until("the end of the transfer", () -> events.stream().filter(e -> e.equals("completed") || e.equals("paused")).count() >= ends);
    }

    /** The one row of url: status, total, type, file path, duration. */
    private Object[] row(String url) {
        try (Cursor c = context.getContentResolver().query(DownloadProvider.getURI(context), null,
                DownloadProvider.DOWNLOAD_URL + "=?", new String[] {url}, null)) {
            // Exactly one row must match the URL, so a duplicate insert for the same URL fails
            // here.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return new Object[] {c.getInt(c.getColumnIndexOrThrow(DownloadProvider.DOWNLOAD_STATUS)),
                    c.getLong(c.getColumnIndexOrThrow(DownloadProvider.TOTAL_LENGTH)),
                    c.getInt(c.getColumnIndexOrThrow(DownloadProvider.TYPE)),
                    c.getString(c.getColumnIndexOrThrow(DownloadProvider.FILE_PATH)),
                    c.getLong(c.getColumnIndexOrThrow(DownloadProvider.VIDEO_DURATION))};
        }
    }

    @Test
    public void requestNamesFilesByUrlMd5AndCompletesTheRowOnce() throws Exception {
        // the progress report needs 500 ms since the clock's start
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // 20000 bytes is 19 full 1 KB server chunks plus 544 bytes, so the last short write is
        // exercised too.
        byte[] image = body(20000);
        byte[] video = body(30000);
        String imageUrl = server.put("/a.jpg", "image/jpeg", image);
        String videoUrl = server.put("/v", "video/mp4", video);
        // Registers a 5000 ms duration under the same URL-plus-empty-headers data source that
        // DownloaderUtils.getVideoDuration opens, so the row's duration can be checked.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(videoUrl, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        File dir = context.getExternalFilesDir(null);

        request(imageUrl);
        awaitEnd(1);
        assertEquals("[started, progress, completed]", events.toString());
        // No directory has been set yet, so the file is expected under the external files
        // directory, named by the URL's MD5 plus the .jpg extension.
        File imageFile = new File(dir, DownloaderUtils.md5(imageUrl) + ".jpg");
        assertArrayEquals(image, Files.readAllBytes(imageFile.toPath()));
        // The row reads: status 3, 20000 bytes, type 0, the file's path and duration 0; the video
        // below gives type 1 and the 5000 ms registered above.
        assertArrayEquals(new Object[] {3, 20000L, 0, imageFile.getAbsolutePath(), 0L}, row(imageUrl));

        File initDir = new File(context.getFilesDir(), "init");
        initDir.mkdirs();
        // From here on new files go under initDir, which the video's expected path checks.
        EasyDownloader.getInstance().init(initDir.getAbsolutePath());
        request(videoUrl);
        awaitEnd(2);
        File videoFile = new File(initDir, DownloaderUtils.md5(videoUrl) + ".mp4");
        assertArrayEquals(video, Files.readAllBytes(videoFile.toPath()));
        assertArrayEquals(new Object[] {3, 30000L, 1, videoFile.getAbsolutePath(), 5000L}, row(videoUrl));

        // Requesting a URL that has already finished must still end with completed or paused, and
        // row() then asserts that the image still has exactly one row.
        request(imageUrl);
        awaitEnd(3);
        row(imageUrl);
    }

    /** A paused row of a 40000-byte video at url whose first 16000 bytes are in file. */
    private DownloadBean pausedAt16000(String url, byte[] video, File file) throws Exception {
        // The file holds exactly the first 16000 bytes, matching CURRENT_LENGTH, so appending from
        // offset 16000 rebuilds the whole body.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(video, 0, 16000);
        }
        ContentValues values = new ContentValues();
        values.put(DownloadProvider.DOWNLOAD_URL, url);
        values.put(DownloadProvider.FILE_PATH, file.getAbsolutePath());
        values.put(DownloadProvider.CURRENT_LENGTH, 16000);
        values.put(DownloadProvider.TOTAL_LENGTH, 40000);
        values.put(DownloadProvider.TYPE, 1);
        values.put(DownloadProvider.VIDEO_DURATION, 7000);
        values.put(DownloadProvider.DOWNLOAD_STATUS, DownloadProvider.STATUS_PAUSED);
        DownloadBean bean = new DownloadBean();
        // The new row's id is the last path segment of the URI that insert returns.
        bean.id = (int) Long.parseLong(DownloadDbManager.getInstance().insert(context, values).getLastPathSegment());
        bean.downloadUrl = url;
        bean.filePath = file.getAbsolutePath();
        bean.currentLength = 16000;
        bean.totalLength = 40000;
        bean.type = 1;
        bean.duration = 7000;
        return bean;
    }

    @Test
    public void resumeSendsRangeFromTheSavedOffsetAndCompletesTheFile() throws Exception {
        byte[] video = body(40000);
        String url = server.put("/half", "video/mp4", video);
        File file = new File(context.getFilesDir(), "half.mp4");
        EasyDownloader.getInstance().resume(context, pausedAt16000(url, video, file), listener);
        awaitEnd(1);
        // Only one request is made, and its Range starts at the saved 16000. Its end of 40000 is
        // one past the last index, 39999, and TestServer clamps it to body.length - 1.
        assertEquals("[/half bytes=16000-40000]", server.requests.toString());
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
        assertArrayEquals(new Object[] {3, 40000L, 1, file.getAbsolutePath(), 7000L}, row(url));
    }

    @Test
    public void resumeAnsweredWithTheWholeFileWritesItFromTheStart() throws Exception {
        // The server now answers the Range request with a 200 and all 40000 bytes.
        server.ignoreRange = true;
        byte[] video = body(40000);
        String url = server.put("/whole", "video/mp4", video);
        File file = new File(context.getFilesDir(), "whole.mp4");
        EasyDownloader.getInstance().resume(context, pausedAt16000(url, video, file), listener);
        awaitEnd(1);
        // The file must equal the body exactly, so the downloader has to start writing at offset 0
        // instead of appending after the 16000 saved bytes.
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
        assertArrayEquals(new Object[] {3, 40000L, 1, file.getAbsolutePath(), 7000L}, row(url));
    }

    @Test
    public void withNoContentLengthProgressCountsTheBytesRead() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Content-Length is sent as 0, which HttpServer treats as a chunked response of unknown
        // length.
        server.noLength = true;
        request(server.put("/n.jpg", "image/jpeg", body(20000)));
        awaitEnd(1);
        // The first reported position must count bytes actually read, at least 8192 of the 20000;
        // the failure message prints every reported position.
        assertTrue(progress.toString(), progress.get(0) >= 8 * 1024);
    }

    @Test
    public void anUpgradeRecreatesTheEmptyTable() {
        // Opening through the helper creates the table at its current version and stores one row
        // in it.
        SQLiteDatabase db = new DownloadDataHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DownloadProvider.DOWNLOAD_URL, "http://h/a");
        db.insert(DownloadProvider.DB_TABLE, null, values);
        // Lowering the stored version to 1 makes the next open through the helper run its upgrade.
        db.setVersion(1);
        db.close();
        db = new DownloadDataHelper(context).getWritableDatabase();
        try (Cursor c = db.query(DownloadProvider.DB_TABLE, null, null, null, null, null, null)) {
            // The row inserted before the upgrade is gone, yet the query still finds the table.
            assertEquals(0, c.getCount());
        }
        db.close();
    }

    @Test
    public void pauseStopsARunningTransfer() throws Exception {
        // With 50 ms between 1 KB chunks, the 100 KB body takes at least 5 s, which leaves time to
        // pause mid-transfer.
        server.chunkDelayMillis = 50;
        String url = server.put("/slow.jpg", "image/jpeg", body(100 * 1024));
        File file = new File(context.getExternalFilesDir(null), DownloaderUtils.md5(url) + ".jpg");
        DownloadBean bean = request(url);
        // Waiting for the first bytes on disk makes sure the pause hits a running transfer.
        TestWait.until("the first bytes", () -> file.length() > 0);
        EasyDownloader.getInstance().pause(context, bean);
        awaitEnd(1);
        assertEquals("paused", events.get(events.size() - 1));
        assertEquals(DownloadProvider.STATUS_PAUSED, row(url)[0]);
        // A file shorter than the body shows that the transfer stopped early.
        assertTrue(file.length() < 100 * 1024);
    }

    @Test
    public void notFoundAndRefusedConnectionsLeaveThePausedRow() throws Exception {
        // This path is never registered, so the server answers 404.
        String missing = server.url("/missing.jpg");
        request(missing);
        awaitEnd(1);
        assertEquals("[started, paused]", events.toString());
        assertEquals(DownloadProvider.STATUS_PAUSED, row(missing)[0]);

        int port;
        // Binding port 0 and closing the socket at once gives a local port with nothing listening,
        // so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Clearing the list lets awaitEnd(1) and the order check below see only the second
        // request's events.
        events.clear();
        request("http://127.0.0.1:" + port + "/x.jpg");
        awaitEnd(1);
        // Unlike the 404, a refused connection reports failed before the pause.
        assertEquals("[started, failed, paused]", events.toString());
    }
}
