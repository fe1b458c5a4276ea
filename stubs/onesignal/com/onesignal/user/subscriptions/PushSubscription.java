/*
 * Part of the OneSignal stand-in (see com.onesignal.OneSignal): this install's push subscription.
 * Its id is made once; opting in gives it a token, made once, and tells the observers.
 */
package com.onesignal.user.subscriptions;

import android.content.SharedPreferences;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushSubscription {
    private static final String K_ID = "subscription_id";
    private static final String K_TOKEN = "push_token";
    private static final String K_OPTED_IN = "opted_in";

    private final SharedPreferences prefs;
    private final List<IPushSubscriptionObserver> observers = new CopyOnWriteArrayList<>();

    public PushSubscription(SharedPreferences prefs) {
        this.prefs = prefs;
        // Makes the id on the device with a random UUID; the OneSignal SDK gets it from its
        // servers.
        if (!prefs.contains(K_ID)) prefs.edit().putString(K_ID, UUID.randomUUID().toString()).apply();
    }

    public String getId() {
        return prefs.getString(K_ID, "");
    }

    /** The push token, or "" before the first opt-in. */
    public String getToken() {
        return prefs.getString(K_TOKEN, "");
    }

    /**
     * Never asks for notification permission, unlike the OneSignal SDK, which may prompt for it.
     */
    public void optIn() {
        synchronized (this) {
            if (prefs.getBoolean(K_OPTED_IN, false)) return;
            SharedPreferences.Editor edit = prefs.edit().putBoolean(K_OPTED_IN, true);
            if (!prefs.contains(K_TOKEN)) edit.putString(K_TOKEN, UUID.randomUUID().toString().replace("-", ""));
            edit.apply();
        }
        PushSubscriptionChangedState state =
                new PushSubscriptionChangedState(new PushSubscriptionState(getId(), getToken()));
        for (IPushSubscriptionObserver observer : observers) {
            observer.onPushSubscriptionChange(state);
        }
    }

    public void addObserver(IPushSubscriptionObserver observer) {
        observers.add(observer);
    }
}
