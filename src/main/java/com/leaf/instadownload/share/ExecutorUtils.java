/*
 * A lazily created singleton around one cached thread pool. The pool reuses idle threads and
 * starts new ones when all are busy, so submitted tasks run concurrently and in no fixed order.
 */
package com.leaf.instadownload.share;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs short background tasks (bridge results, deletes) off the UI thread.
 */
public class ExecutorUtils {
    private static volatile ExecutorUtils mExecutorUtils = null;
    private static final Object object = new Object();
    private ExecutorService executorService = Executors.newCachedThreadPool();

    private ExecutorUtils() {
    }

    public static ExecutorUtils getInstance() {
        // Double-checked locking; the volatile field makes the instance built inside the lock
        // visible to other threads.
        if (mExecutorUtils == null) {
            synchronized (object) {
                if (mExecutorUtils == null) {
                    mExecutorUtils = new ExecutorUtils();
                }
            }
        }
        return mExecutorUtils;
    }

    public void executor(Runnable runnable) {
        executorService.execute(runnable);
    }
}
