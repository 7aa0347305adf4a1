/*
 * Runs `VideoManager.requestVideo` against a local HttpServer serving paged JSON video lists, with
 * https URLs routed to it. The server records each requested `max_cursor`, and the listener turns
 * every callback into one string in `events`, so each test compares the cursor sequence and the
 * event text. Without an override, cursor 0 gets a page with more to come (next cursor 7, video
 * 111), and any other cursor gets a last page (video 222), so a search for 222 takes two pages and
 * a search for any other id fails after two.
 */
package com.leaf.instadownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.leaf.TestWait;
import com.leaf.instadownload.bean.VideoBean;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoManagerTest {
    /**
     * Thread-safe lists, because the server thread and the listener callbacks append while the
     * test thread reads.
     */
    private final List<String> cursors = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /** When set, every page request gets this body. */
    private volatile String answer;

    private static String page(int hasMore, String cursor, String id) {
        return "{\"has_more\":" + hasMore + ",\"max_cursor\":" + cursor + ",\"aweme_list\":[{\"aweme_id\":\"" + id
                + "\",\"duration\":9,\"music\":{\"title\":\"original sound - tune" + id + "\"},\"video\":{\"cover\":{\"uri\":\"c\",\"url_list\":[\"http://cdn/c"
                + id + ".jpg\"]},\"play_addr\":{\"url_list\":[\"http://cdn/" + id + ".mp4\",\"http://cdn/play?video_id=" + id + "\"]}}}]}";
    }

    @Before
    public void setUp() throws Exception {
        // the video list is asked on an https address: its requests go to this 127.0.0.1 server
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Keeps only the `max_cursor` value. If the query has no `max_cursor`, the pattern
            // does not match and the whole query is recorded unchanged.
            String cursor = exchange.getRequestURI().getQuery().replaceAll(".*max_cursor=([^&]*).*", "$1");
            cursors.add(cursor);
            // The override wins. Otherwise cursor "0" gets the first page and every other cursor
            // the last page.
            byte[] body = (answer != null ? answer : cursor.equals("0") ? page(1, "7", "111") : page(0, "9", "222")).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The URL stream handler factory can be set only once per JVM, and later calls throw an
        // Error. The port therefore travels through a system property, which the handler reads on
        // each connection so every test's new server is reached.
        System.setProperty("test.https.port", "" + server.getAddress().getPort());
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws java.io.IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger("test.https.port"), u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier test in this JVM; it reads the port property
        }
        // `onStarted` and `onParseSuccess` are ignored. A failure becomes `failed <awemeId or
        // null> <error>`, and a success becomes `found <count>` followed by the first item's id,
        // title, download URL and icon URL.
        VideoManager.getInstance().setWebViewListener(new WebViewListener() {
            public void onStarted() {}
            public void onParseSuccess(VideoBean videoBean) {}

            public void onFailed(VideoBean videoBean, String error) {
                events.add("failed " + (videoBean == null ? null : videoBean.awemeId) + " " + error);
            }

            public void onSuccess(List<VideoBean> list) {
                VideoBean v = list.get(0);
                events.add("found " + list.size() + " " + v.awemeId + " " + v.title + " " + v.downloadUrl + " " + v.iconUrl);
            }
        });
    }

    @After
    public void tearDown() {
        // Removing the listener keeps the singleton from calling this test's listener during the
        // next test.
        VideoManager.getInstance().removeWebViewListener();
        server.stop(0);
    }

    private String request(String awemeId) {
        VideoBean bean = new VideoBean();
        bean.userId = "42";
        bean.poster = "https://www.example.com/p/xyz";
        bean.awemeId = awemeId;
        // Remembers the event count so the wait and the return value refer only to the event this
        // request produced.
        int before = events.size();
        VideoManager.getInstance().requestVideo(bean);
        TestWait.until("the video list result", () -> events.size() > before);
        return events.get(before);
    }

    @Test
    public void videoOnTheSecondPageIsFound() {
        // Video 222 is not on the cursor 0 page, which has more, so the manager asks again with
        // cursor 7, finds it, and produces exactly one event.
        assertEquals("found 1 222 tune222 http://cdn/play?video_id=222 http://cdn/c222.jpg", request("222"));
        assertEquals("[0, 7]", cursors.toString());
        assertEquals(1, events.size());
    }

    @Test
    public void aPageWithNoVideoListOrNoJsonFailsOnceAndStops() {
        // A page without `aweme_list` fails with the bean's id. A non-JSON page fails with a null
        // bean and a message starting with the JSONException class name. Each failure takes one
        // request at cursor 0, with no paging after it.
        answer = "{\"has_more\":1,\"max_cursor\":7}";
        assertEquals("failed 999 aweme_list is null", request("999"));
        answer = "not json";
        assertTrue(request("999").startsWith("failed null org.json.JSONException"));
        // Waiting for pending queries and idling the looper lets any late extra request or event
        // show up before the counts are checked.
        TestWait.listQueriesDone();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[0, 0]", cursors.toString());
        assertEquals(2, events.size());
    }

    @Test
    public void anEventPostedBeforeItsListenerIsRemovedIsDropped() {
        // The failure is only queued for the main looper. Because the listener is removed before
        // the looper runs, nothing must reach it.
        VideoManager.getInstance().onFireFailed(null, "late");
        VideoManager.getInstance().removeWebViewListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, events.size());
    }

    @Test
    public void videoOnNoPageIsNotFound() {
        // 999 is on neither page, and the cursor 7 page reports no more, so the search stops after
        // two requests with one failure.
        assertEquals("failed 999 not found video", request("999"));
        assertEquals("[0, 7]", cursors.toString());
        assertEquals(1, events.size());
    }
}
