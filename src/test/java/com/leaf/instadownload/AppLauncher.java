/*
 * Builds MainActivity from either a launcher intent or an ACTION_SEND text intent. It lets queued
 * work settle by alternately idling the main looper and sleeping, then prints the pager's page,
 * the link box, the web view's last URL and the download list, or the list's empty text. Last, it
 * draws the decor view into a bitmap and saves it as a PNG. main runs only the start method
 * through JUnitCore, so Robolectric's runner sets up the Android environment, and the process
 * exits with 0 or 1 depending on the result.
 */
package com.leaf.instadownload;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (not a test): runs MainActivity under Robolectric as Android's launcher starts it, or,
 * with -Dlink=..., as a link shared into the app; prints what the screen shows and saves a PNG of
 * the window to target/screen.png. Run it with: mvn test-compile exec:exec [-Dlink=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    public static void main(String[] args) {
        // Request.method runs start through its @RunWith runner, which is what sets up the
        // Robolectric application.
        Result result = new JUnitCore().run(Request.method(AppLauncher.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // A nonzero exit code lets a shell or Maven see that the run failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // An empty default means no link was given, so the launcher path is taken.
        String link = System.getProperty("link", "");
        Intent intent;
        if (link.isEmpty()) {
            intent = Intent.makeMainActivity(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
        } else {
            // Mimics a share from another app: plain text with the link in EXTRA_TEXT.
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        }
        // setup drives the activity through creation, start and resume to a visible window.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Twenty rounds of roughly 50 ms let background threads post their results, and each idle
        // runs whatever they have posted so far.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle runs anything posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = activity.findViewById(R.id.view_pager);
        System.out.println("page: " + pager.getCurrentItem() + " of " + pager.getAdapter().getCount());
        System.out.println("box: \"" + ((EditText) activity.findViewById(R.id.shareUrl)).getText() + "\"");
        // getLastLoadedUrl is null when nothing has been loaded, and then the line is skipped.
        String loading = shadowOf((android.webkit.WebView) activity.findViewById(R.id.base_webview)).getLastLoadedUrl();
        if (loading != null) {
            System.out.println("web view loads: " + loading);
        }
        ListView list = activity.findViewById(R.id.list_view);
        if (activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE) {
            System.out.println("download list: " + ((TextView) activity.findViewById(R.id.empty)).getText());
        } else {
            System.out.println("download list: " + list.getAdapter().getCount() + " rows");
            // getChildCount counts only the rows that are laid out, which can be fewer than the
            // adapter's count.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  row: " + texts(list.getChildAt(i)));
            }
        }

        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out, because createBitmap throws when the width or height
        // is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which is the project root under the Maven
        // command above.
        File png = new File("target", "screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // The quality argument of 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth-first and joins visible, non-empty TextView texts in brackets, so
     * a row with a shown title and a hidden size gives "[title]".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // TextView is tested first, so subclasses such as EditText and Button print their own
            // text.
            return view.getVisibility() == View.VISIBLE && text.length() > 0 ? "[" + text + "]" : "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
