package com.leaf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.leaf.instadownload.VideoManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until a condition holds, for work that comes back from background threads.
 */
public class TestWait {

    public static void until(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets the tasks queued on VideoManager's one thread (the download list's queries) run before a
     * test ends. A query left behind runs on into the next test, where it can make that test's
     * download provider with the ended test's application and database.
     */
    public static void listQueriesDone() {
        CountDownLatch done = new CountDownLatch(1);
        VideoManager.getInstance().execute(done::countDown);
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                fail("timed out waiting for the list's queries");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
