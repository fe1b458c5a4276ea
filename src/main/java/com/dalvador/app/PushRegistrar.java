package com.dalvador.app;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Binds the OneSignal push subscription to the signed-in web session by
 * POSTing it to {@code /push/register-device} with the WebView's session
 * cookie. The POST is made only when a cookie is already present, so it never
 * registers anonymously.
 */
final class PushRegistrar {
    private static final String TAG = "AppShell";
    // The session cookie lives on the dashboard host.
    private static final String BASE_URL = "https://dashboard.shell.example";
    private static final String ENDPOINT = BASE_URL + "/push/register-device";

    /** Last (subscriptionId|token) the backend accepted in this process. */
    private static String lastAccepted;

    private PushRegistrar() {}

    /** Register the current OneSignal subscription with the backend. Bound to the
     *  signed-in account via the WebView's existing session cookie. Skips if it was
     *  already accepted (cold launch + onResume both fire). */
    static void send(@NonNull Context ctx, String subscriptionId, String token) {
        if (subscriptionId == null || subscriptionId.trim().isEmpty()) return;
        // A null token is keyed as "", so a null token and an empty one dedupe alike.
        final String key = subscriptionId.trim() + "|" + (token == null ? "" : token);
        synchronized (PushRegistrar.class) {
            if (key.equals(lastAccepted)) return;
        }
        final Context app = ctx.getApplicationContext();
        // The network call runs off the calling thread, and each accepted call starts its own
        // thread.
        new Thread(() -> {
            try {
                // A deferral or failure leaves lastAccepted as it was, so the next call posts
                // again.
                if (post(app, subscriptionId.trim(), token)) {
                    synchronized (PushRegistrar.class) { lastAccepted = key; }
                    Log.i(TAG, "Push registration bound to the signed-in account");
                }
            } catch (Throwable t) {
                Log.w(TAG, "Push registration failed", t);
            }
        }, "push-registrar").start();
    }

    /** @return true only when the backend accepted the registration. */
    private static boolean post(Context ctx, String subscriptionId, String token) throws Exception {
        // Read the session cookie from the live CookieManager. If no cookie
        // exists yet (waiting for login), defer; a later call registers us.
        String cookie = CookieManager.getInstance().getCookie(BASE_URL);
        // With no session cookie, nothing is sent and the call returns false.
        if (cookie == null || cookie.isEmpty()) {
            Log.i(TAG, "Push registration deferred: no session cookie yet");
            return false;
        }
        JSONObject body = new JSONObject();
        body.put("subscription_id", subscriptionId);
        body.put("platform", "android");
        // The token field is omitted when null or empty. subscription_id is always present.
        if (token != null && !token.isEmpty()) body.put("token", token);
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        try {
            conn.setRequestMethod("POST");
            // 10 s each for connect and read.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Cookie", cookie);
            try (OutputStream os = conn.getOutputStream()) { os.write(payload); }
            int code = conn.getResponseCode();
            // Drain so the connection is reusable / fully closed.
            InputStream is = (code >= 200 && code < 300)
                    ? conn.getInputStream() : conn.getErrorStream();
            if (is != null) { try (InputStream in = is) { while (in.read() != -1) { /* drain */ } } }
            Log.i(TAG, "Push registration HTTP " + code);
            // Only a 2xx marks the pair accepted. Any other code is retried on the next send.
            return code >= 200 && code < 300;
        } finally {
            conn.disconnect();
        }
    }
}
