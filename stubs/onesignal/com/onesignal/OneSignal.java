/*
 * Stand-in for the OneSignal push SDK, whose real SDK needs Google Play services and the vendor's
 * servers. Only the members that MainActivity calls. No network: the subscription id and the push
 * token are made on this install once and kept in the app's private preferences.
 */
package com.onesignal;

import android.content.Context;

import com.onesignal.user.subscriptions.PushSubscription;

public final class OneSignal {
    private static User user;

    private OneSignal() {
    }

    /** Sets the SDK up for this install, with the subscription that its preferences keep. */
    public static synchronized void initWithContext(Context context, String appId) {
        user = new User(new PushSubscription(context.getApplicationContext()
                .getSharedPreferences("onesignal_" + appId, Context.MODE_PRIVATE)));
    }

    /** Links this device to the app's own user id. */
    public static void login(String externalId) {
        // Only stores the id on this install, whereas the OneSignal SDK also sends it to its
        // servers to link the subscription.
        getUser().externalId = externalId;
    }

    public static synchronized User getUser() {
        if (user == null) throw new IllegalStateException("OneSignal.initWithContext was not called");
        return user;
    }

    public static final class User {
        private final PushSubscription pushSubscription;
        private volatile String externalId;

        User(PushSubscription pushSubscription) {
            this.pushSubscription = pushSubscription;
        }

        public PushSubscription getPushSubscription() {
            return pushSubscription;
        }

        /** The id given to {@link #login}, or null. */
        public String getExternalId() {
            return externalId;
        }
    }
}
