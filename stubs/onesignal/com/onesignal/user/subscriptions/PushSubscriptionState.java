/* Part of the OneSignal stand-in (see com.onesignal.OneSignal): a subscription as it was at a change. */
package com.onesignal.user.subscriptions;

public final class PushSubscriptionState {
    private final String id;
    /**
     * No opted-in flag, unlike the SDK's state.
     */
    private final String token;

    PushSubscriptionState(String id, String token) {
        this.id = id;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
