package com.dalvador.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;

/**
 * "Onboarding completed" flag, deliberately scoped to the DEVICE, not the web
 * session.
 *
 * Here the flag is:
 *   - PERSISTED on the device (SharedPreferences, private mode → app-private,
 *     cleared on uninstall), so logout/login never forgets it.
 *   - SEEDED into the web session as the `sc_onboarded` cookie before the
 *     dashboard loads, so the dashboard renders as "done" once the user has
 *     been onboarded on this device.
 */
final class OnboardingStore {

    /**
     * Kept in a separate prefs file from PinStore, so clearPin() never resets the onboarding flag.
     */
    private static final String PREFS = "sc_onboarding";
    private static final String K_DONE = "done";

    /** Set on both loopback origins (https and http localhost). */
    static final String COOKIE = "sc_onboarded=1; path=/; max-age=31536000";

    private OnboardingStore() {}

    private static SharedPreferences prefs(@NonNull Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean isDone(@NonNull Context ctx) {
        return prefs(ctx).getBoolean(K_DONE, false);
    }

    static void markDone(@NonNull Context ctx) {
        // Checked first because markDone runs on every outbound navigation, and this avoids a
        // write each time.
        if (!isDone(ctx)) {
            prefs(ctx).edit().putBoolean(K_DONE, true).apply();
        }
    }

    /** If onboarding was already completed on this device, seed the cookie into
     *  the current session so the dashboard never re-shows the welcome. */
    static void seedCookie(@NonNull Context ctx) {
        // The cookie is never removed here, only added once the flag is set.
        if (!isDone(ctx)) return;
        try {
            CookieManager cm = CookieManager.getInstance();
            // Set on both schemes because the local origin may be either. max-age 31536000 s is
            // 365 days, renewed on each unlocked load.
            cm.setCookie("https://localhost", COOKIE);
            cm.setCookie("http://localhost", COOKIE);
            cm.flush();
        } catch (Throwable ignored) {}
    }
}
