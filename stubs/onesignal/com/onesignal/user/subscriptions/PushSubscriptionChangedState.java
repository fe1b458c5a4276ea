/* Part of the OneSignal stand-in (see com.onesignal.OneSignal). */
package com.onesignal.user.subscriptions;

public final class PushSubscriptionChangedState {
    /**
     * No previous state here, unlike the SDK.
     */
    private final PushSubscriptionState current;

    PushSubscriptionChangedState(PushSubscriptionState current) {
        this.current = current;
    }

    public PushSubscriptionState getCurrent() {
        return current;
    }
}
