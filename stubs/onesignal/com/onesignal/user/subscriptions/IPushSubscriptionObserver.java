/* Part of the OneSignal stand-in (see com.onesignal.OneSignal). */
package com.onesignal.user.subscriptions;

public interface IPushSubscriptionObserver {
    void onPushSubscriptionChange(PushSubscriptionChangedState state);
}
