/*
 * A lazily created singleton that holds the listener list. registerEvent adds a listener,
 * unregister removes it, and updateListener walks the list calling onEvent synchronously, so every
 * listener has run before updateListener returns.
 */
package com.leaf.instadownload.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event to every registered listener, on the caller's thread.
 */
public class EventBusManager {
    private static volatile EventBusManager mEventBusManager = null;
    private static final Object object = new Object();
    /**
     * Because the list is copy-on-write, a listener may register or unregister from inside
     * onEvent: the running loop keeps walking the snapshot it started with.
     */
    private List<EventBusListener> mListeners = new CopyOnWriteArrayList<>();

    private EventBusManager() {
    }

    public static EventBusManager getInstance() {
        // Double-checked locking: the volatile field lets later callers skip the lock, and the
        // second check stops two racing threads from each creating an instance.
        if (mEventBusManager == null) {
            synchronized (object) {
                if (mEventBusManager == null) {
                    mEventBusManager = new EventBusManager();
                }
            }
        }
        return mEventBusManager;
    }

    public void registerEvent(EventBusListener listener) {
        // Null and duplicate registrations are ignored, so a listener gets each event only once.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregister(EventBusListener listener) {
        mListeners.remove(listener);
    }

    public void updateListener(DownloadEvent event) {
        for (EventBusListener listener : mListeners) {
            listener.onEvent(event);
        }
    }
}
