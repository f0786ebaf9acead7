/*
 * One lazily created bus keeps a copy-on-write list of subscriptions, so a post can walk the list
 * while screens register or unregister.
 */
package com.calmevel.pvp.utils.eventbus;

import android.os.Looper;

import com.calmevel.pvp.network.koalahttp.ExecuteHelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each posted event to the subscriptions of its type, on the main thread. Subscriptions
 * stay registered until their screen unregisters them.
 */
public class EventBus {
    private static EventBus defaultInstance;
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    public static synchronized EventBus getDefault() {
        if (defaultInstance == null) {
            defaultInstance = new EventBus();
        }
        return defaultInstance;
    }

    public void register(Subscription subscription) {
        // Registering the same subscription twice keeps one entry, so it gets each event once.
        if (!subscriptions.contains(subscription)) {
            subscriptions.add(subscription);
        }
    }

    public void unregister(Subscription subscription) {
        subscriptions.remove(subscription);
    }

    public void post(final Object event) {
        // Off the main thread, the post is passed to the main Looper and returns at once, so
        // delivery happens later.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ExecuteHelper.getLogicHelper().executeOnMain(new Runnable() {
                @Override
                public void run() {
                    post(event);
                }
            });
            return;
        }
        for (Subscription subscription : subscriptions) {
            // isInstance also matches subclasses of the subscribed type, and a null event matches
            // none.
            if (subscription.getEventType().isInstance(event)) {
                subscription.handleMessage(event);
            }
        }
    }
}
