/*
 * Keeps at most one pending deep-link URL in private SharedPreferences until it is taken. store
 * overwrites the previous value and ignores null. consume returns the value and removes it, so
 * each URL is handed out once.
 */
package com.dalvador.app;

import android.content.Context;
import android.content.SharedPreferences;

final class DeepLinkStore {
    private static final String K_PENDING = "pending_url";
    private static final String PREFS = "sc_deep_link";

    private DeepLinkStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void store(Context context, String url) {
        if (url == null) {
            return;
        }
        prefs(context).edit().putString(K_PENDING, url).apply();
    }

    static void clear(Context context) {
        prefs(context).edit().remove(K_PENDING).apply();
    }

    static String consume(Context context) {
        SharedPreferences p = prefs(context);
        // Returns null when nothing is pending, and in that case no write is made.
        String value = p.getString(K_PENDING, null);
        if (value != null) {
            clear(context);
        }
        return value;
    }
}
