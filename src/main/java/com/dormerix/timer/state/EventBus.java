package com.dormerix.timer.state;

import com.dormerix.timer.Callback;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lightweight event bus for UI callbacks.
 */
public class EventBus<Type> {

    // Subscribers are stored in a copy-on-write list to allow
    // concurrent iteration while supporting dynamic add/remove.
    private final CopyOnWriteArrayList<Callback<Type>> subscribers =
            new CopyOnWriteArrayList<>();

    /**
     * Subscribe a callback to receive events.
     */
    public void subscribe(Callback<Type> callback) {
        // Duplicates are allowed. A callback subscribed twice is called twice, and unsubscribe
        // removes one copy.
        subscribers.add(callback);
    }

    /**
     * Unsubscribe a previously subscribed callback.
     */
    public boolean unsubscribe(Callback<Type> callback) {
        return subscribers.remove(callback);
    }

    /**
     * Publish an event to all subscribers.
     */
    public void publish(Type event) {
        // Runs on the caller's thread over a snapshot, so subscribe or unsubscribe during publish
        // takes effect next time. An exception from a subscriber stops the rest.
        for(Callback<Type> subscriber : subscribers) {
            subscriber.call(event);
        }
    }

    /**
     * Clear all subscribers (optional convenience).
     */
    public void clear() {
        subscribers.clear();
    }

    /**
     * @return Number of active subscribers.
     */
    public int size() {
        return subscribers.size();
    }
}
