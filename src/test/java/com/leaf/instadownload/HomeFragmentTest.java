/*
 * Robolectric tests drive MainActivity's add page end to end: a link is typed, pasted or shared,
 * the download button loads it into the WebView, the test plays the page-finished callbacks itself
 * and hands a JSON result to the `java_obj` interface, then checks download rows, files on disk,
 * MediaStore inserts, the pager page and the loading and button layouts. `launch` builds the
 * activity fresh for every test, keeps its WebView and edit box, and wraps the WebView provider.
 * Media bodies come from a per-test TestServer that `tearDown` closes. The main looper is paused,
 * so every helper that clicks or finishes a page idles it before anything is checked.
 */
package com.leaf.instadownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.leaf.TestServer;
import com.leaf.TestWait;
import com.leaf.downloader.database.DownloadDbManager;
import com.leaf.downloader.database.DownloadProvider;
import com.leaf.instadownload.parse.ParseUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Used both as the text typed into the box and as the URL passed to `onPageStarted` and
     * `onPageFinished`, so each assertion on the loaded URL compares against this exact string.
     */
    private static final String LINK = "https://www.instagram.com/p/B1xYz/";

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BaseWebview webView;
    private EditText box;

    @Before
    public void launch() throws Exception {
        // Robolectric's FakeMediaProvider (API 29+) rejects the _data column, as scoped storage
        // does; this app targets API 28 (legacy storage), so MediaStore inserts are only recorded.
        ShadowContentResolver.registerProviderInternal("media", null);
        // A new server for each test, so URLs returned by `put` in one test never point at another
        // test's files.
        server = new TestServer();
        Intent intent = Intent.makeMainActivity(new ComponentName(app, MainActivity.class));
        // `setup()` runs create, start, resume and visible, so the views looked up below already
        // exist.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.base_webview);
        box = activity.findViewById(R.id.shareUrl);
        // Robolectric's WebView provider reports progress 0; a finished page reports 100.
        Object provider = ReflectionHelpers.getField(webView, "mProvider");
        // The original provider is captured in the lambda, so every call except `getProgress` is
        // forwarded to it unchanged with the same arguments. This has to happen after `setup()`,
        // once the view and its provider exist.
        Class<?> type = Class.forName("android.webkit.WebViewProvider");
        ReflectionHelpers.setField(webView, "mProvider", Proxy.newProxyInstance(type.getClassLoader(),
                new Class<?>[] {type},
                (p, m, a) -> m.getName().equals("getProgress") ? 100 : m.invoke(provider, a)));
    }

    @After
    public void tearDown() {
        server.close();
        TestWait.listQueriesDone();
    }

    private void idle() {
        // Runs every task already due on the paused main looper without moving the fake clock.
        // Delayed posts need `idleFor` instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private boolean loading() {
        // Both views are checked, so a state where both are visible or both are gone makes this
        // and `buttonsBack` false.
        return activity.findViewById(R.id.loading_layout).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.bnt_layout).getVisibility() == View.GONE;
    }

    private boolean buttonsBack() {
        return activity.findViewById(R.id.loading_layout).getVisibility() == View.GONE
                && activity.findViewById(R.id.bnt_layout).getVisibility() == View.VISIBLE;
    }

    /** Finishes the page load as the WebView would, then hands the script's result to java_obj. */
    private void pageReturns(String json) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, LINK, null);
        client.onPageFinished(webView, LINK);
        // Moving the fake clock 200 ms lets any delayed work started by `onPageFinished` run. The
        // assertion after it then expects the script-injection URL to be the last one loaded, with
        // the actual URL as the failure message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(loaded(), loaded().startsWith("javascript:window.java_obj.getContent(parseResult("));
        ((BaseWebview.InJavaScriptLocalObj) shadowOf(webView).getJavascriptInterface("java_obj")).onResult(json);
    }

    /**
     * Precondition for the result helpers: the box holds LINK, the WebView loaded exactly that
     * URL, and the loading layout has replaced the buttons.
     */
    private void downloadLink() {
        box.setText(LINK);
        click(R.id.download_bnt);
        assertEquals(LINK, loaded());
        assertTrue(loading());
    }

    private static byte[] body(int size, int seed) {
        // Every byte equals `seed`, and each test uses a distinct size, so a saved file can be
        // matched to its body by length alone (the video is 5000 bytes, its poster 100).
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) seed);
        return bytes;
    }

    private List<String> completedFiles() {
        List<String> files = new ArrayList<>();
        // Reads the whole download list on the calling thread and keeps only FILE_PATH of rows
        // whose status is STATUS_COMPLETED. Try-with-resources closes the cursor even when an
        // assertion fails.
        try (Cursor c = DownloadDbManager.getInstance().getDownloadList(app)) {
            while (c.moveToNext()) {
                if (c.getInt(c.getColumnIndex(DownloadProvider.DOWNLOAD_STATUS)) == DownloadProvider.STATUS_COMPLETED) {
                    files.add(c.getString(c.getColumnIndex(DownloadProvider.FILE_PATH)));
                }
            }
        }
        return files;
    }

    private int mediaInserts(android.net.Uri uri) {
        int n = 0;
        // Counting the shadow resolver's recorded inserts works because `launch` registered no
        // real media provider, so each insert is only logged here.
        for (ShadowContentResolver.InsertStatement s : shadowOf(app.getContentResolver()).getInsertStatements()) {
            if (s.getUri().equals(uri)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void downloadWithALinkSavesThePostsPhotosAndVideo() {
        // Four bodies are served, but the result below lists photo1 twice plus photo2 and the
        // video. The assertions expect three completed rows, two `.jpg` and one `.mp4`, so the
        // duplicate source must collapse into one row and the poster must not become a row of its
        // own.
        String photo1 = server.put("/p1.jpg", "image/jpeg", body(3000, 1));
        String photo2 = server.put("/p2.jpg", "image/jpeg", body(4000, 2));
        String video = server.put("/v.mp4", "video/mp4", body(5000, 3));
        String poster = server.put("/poster.jpg", "image/jpeg", body(100, 4));

        downloadLink();
        // Before any result arrives, the WebView must already carry the desktop user agent from
        // ParseUtils.
        assertEquals(ParseUtils.getPcUserAgent(), webView.getSettings().getUserAgentString());

        // Type 0 items are photos and the type 1 item is the video with a poster URL. The title
        // carries typographic quotes, so the title text is not plain ASCII.
        pageReturns("{\"title\":\"Someone on Instagram: \u201cA day out\u201d\",\"datas\":["
                + "{\"src\":\"" + photo1 + "\",\"type\":0},"
                + "{\"src\":\"" + photo2 + "\",\"type\":0},"
                + "{\"src\":\"" + photo1 + "\",\"type\":0},"
                + "{\"src\":\"" + video + "\",\"type\":1,\"poster\":\"" + poster + "\"}]}");

        // The gallery insert is posted for uptime 1000 ms; Robolectric's clock starts below that,
        // so let the fake clock run while waiting.
        TestWait.until("three completed rows and the gallery inserts", () -> {
            // Each poll moves the fake clock 100 ms, so the delayed gallery inserts fire within
            // about ten polls while the download threads finish in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return completedFiles().size() == 3
                    && mediaInserts(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 2
                    && mediaInserts(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) == 1;
        });

        int jpg = 0;
        int mp4 = 0;
        for (String path : completedFiles()) {
            File file = new File(path);
            assertTrue(path, file.isFile());
            if (path.endsWith(".jpg")) {
                jpg++;
            } else if (path.endsWith(".mp4")) {
                mp4++;
                // Only the video's length is checked: 5000 bytes proves the file holds the video
                // body and not the 100-byte poster.
                assertEquals(5000, file.length());
            }
        }
        assertEquals(2, jpg);
        assertEquals(1, mp4);
        try (Cursor rows = DownloadDbManager.getInstance().getDownloadList(app)) {
            assertEquals(3, rows.getCount());
        }
        // A successful result switches the pager to page 1 and restores the buttons.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        assertTrue(buttonsBack());
    }

    @Test
    public void aDownloadThatEndsAfterTheScreenIsGoneStillReachesTheGallery() {
        // A 20 ms delay per chunk keeps the 20000-byte transfer running long enough for the
        // activity to be destroyed while it is in progress.
        server.chunkDelayMillis = 20;
        String photo = server.put("/late.jpg", "image/jpeg", body(20000, 5));
        downloadLink();
        pageReturns("{\"title\":\"t\",\"datas\":[{\"src\":\"" + photo + "\",\"type\":0}]}");
        // Waits until the server has seen a request, so the teardown below is sure to happen after
        // the transfer began.
        TestWait.until("the transfer to start", () -> !server.requests.isEmpty());
        // Takes the activity through pause, stop and destroy. The download and the later gallery
        // insert must not depend on it being alive.
        controller.pause().stop().destroy();
        TestWait.until("the completed row", () -> completedFiles().size() == 1);
        // Two fake seconds cover the delayed gallery insert, which is due at uptime 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, mediaInserts(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void downloadWithAnEmptyBoxOrNoLinkOnlyToasts() {
        // An empty box toasts `link_empty`. Text with no link toasts `check_video_link`. In
        // neither case does the WebView load anything or the button layout change.
        click(R.id.download_bnt);
        assertEquals(activity.getString(R.string.link_empty), ShadowToast.getTextOfLatestToast());
        box.setText("just some words");
        click(R.id.download_bnt);
        assertEquals(activity.getString(R.string.check_video_link), ShadowToast.getTextOfLatestToast());
        assertNull(loaded());
        assertTrue(buttonsBack());
    }

    @Test
    public void aResultWithNoItemsShowsTheFailureSnackbar() {
        failsWith("{\"title\":\"Instagram\",\"datas\":[]}");
    }

    @Test
    public void aResultThatIsNoJsonShowsTheFailureSnackbar() {
        failsWith("<html>not json</html>");
    }

    private void failsWith(String result) {
        // Both an empty `datas` list and a non-JSON result must end in the `add_download_failure`
        // snackbar with the buttons back and the pager left on page 0.
        downloadLink();
        pageReturns(result);
        String failure = activity.getString(R.string.add_download_failure);
        TestWait.until("the failure snackbar", () -> snackbarTexts(activity.getWindow().getDecorView()).contains(failure));
        assertTrue(buttonsBack());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
    }

    private static List<String> snackbarTexts(View view) {
        List<String> texts = new ArrayList<>();
        // Depth-first walk from the decor view collecting the text of every view with the design
        // library's snackbar text id, so the snackbar is found wherever it is attached in the
        // window.
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(snackbarTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void pastePutsTheTrimmedClipboardTextAndClearEmptiesTheBox() {
        View clear = activity.findViewById(R.id.edit_clear);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Leading spaces and a trailing space plus newline check that paste trims the clip to
        // exactly LINK. The clear button shows while the box has text and hides once it is
        // emptied. Neither action loads anything.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "  " + LINK + " \n"));
        click(R.id.paster);
        assertEquals(LINK, box.getText().toString());
        assertEquals(View.VISIBLE, clear.getVisibility());
        click(R.id.edit_clear);
        assertEquals("", box.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        assertNull(loaded());
    }

    @Test
    public void aSharedTextWithALinkShowsTheAddPageAndLoadsTheLink() throws InterruptedException {
        // Moving to page 1 first makes the share's switch back to page 0 observable.
        click(R.id.home_download);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        // CommonUtils.isFastExcute drops a share within 1 s of the previous one. It reads the real
        // clock here (Robolectric does not fake System.currentTimeMillis), so wait out any earlier
        // test's share.
        Thread.sleep(1100);
        // The link sits inside other words. The box must receive only the link, which is then
        // loaded straight away without a button press.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Look at this post " + LINK + " from my friend"));
        idle();
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(LINK, box.getText().toString());
        assertEquals(LINK, loaded());
        assertTrue(loading());
    }
}
