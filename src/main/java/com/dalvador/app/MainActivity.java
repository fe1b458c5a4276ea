package com.dalvador.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.onesignal.OneSignal;
import com.onesignal.user.subscriptions.IPushSubscriptionObserver;
import com.onesignal.user.subscriptions.PushSubscriptionChangedState;

/**
 * Hosts the Capacitor dashboard behind the PIN gate. Push setup, the offline client and deep-link
 * delivery all run only after load() has let the web content through in this launch.
 */
public class MainActivity extends BridgeActivity {
    private static final String TAG = "AppShell";
    public static final String EXTRA_WIPE = "wipe_session";

    /** Hosts whose App Links must open inside the shell (scheme is always https). */
    private static final String[] APP_LINK_HOSTS = {
        "dashboard.shell.example", "127.0.0.1", "10.0.2.2", "localhost"
    };
    /**
     * Only this request code is handled in onRequestPermissionsResult. Results for other codes go
     * to super alone.
     */
    private static final int REQ_NOTIFICATIONS = 1001;
    /**
     * Set by load() while super.onCreate() runs, and read right after it returns.
     */
    private boolean gatePending = false;
    /**
     * Per activity instance, so a recreated activity may ask once more.
     */
    private boolean permissionPrompted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A wipe request clears the WebView cookies. The transient extra is
        // removed first so recreation can never wipe the new session after the
        // user logs back in.
        if (getIntent().getBooleanExtra(EXTRA_WIPE, false)) {
            getIntent().removeExtra(EXTRA_WIPE);
            wipeSessionCookies();
        }

        // Captured before super.onCreate() so the link is queued even when the gate finishes this
        // activity. applyPendingDeepLink() picks it up at the end of an unlocked start. A recreated
        // activity queued it on its first creation, so its intent is not captured again.
        if (savedInstanceState == null) captureDeepLink(getIntent());

        // load() defers the web view until a PIN exists and this launch is
        // unlocked; in that case gatePending is set and the PIN gate is shown
        // instead, so the dashboard is never shown first.
        super.onCreate(savedInstanceState);

        if (gatePending) {
            // Opens EnterPinActivity when a PIN exists, otherwise CreatePinActivity.
            launchPinGate();
            // The bridge never loaded on this path. The onSaveInstanceState and
            // onDetachedFromWindow overrides return early while bridge is null.
            finish();
            // Fade between this activity and the PIN gate.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Returning here skips push setup and deep-link delivery, and the captured link stays
            // queued.
            return;
        }

        // Offline-aware shell: if the server is unreachable when loading the remote
        // dashboard or an outbound site, show a masked offline page instead of the
        // browser's "This page isn't available" error.
        // Wrapped in try/catch so a failure here never aborts onCreate().
        try {
            Bridge b = getBridge();
            // Installed after super.onCreate(), because the bridge exists only once load() has
            // gone through.
            if (b != null) b.setWebViewClient(new OfflineAwareWebViewClient(b, this));
        } catch (Throwable t) {
            Log.e(TAG, "Failed to install offline WebView client", t);
        }

        // Initialize the OneSignal NATIVE SDK so push registration works regardless
        // of whether the Capacitor JS plugin loads at runtime.
        // Wrapped in Throwable for the same reason as the WebViewClient above.
        String onesignalAppId = getString(R.string.onesignal_app_id);
        try {
            // If init throws, the observer, the first sync and the permission prompt are all
            // skipped, since they sit inside this try.
            OneSignal.initWithContext(this, onesignalAppId);

            // Automatically register the device token on the dashboard whenever the subscription
            // changes (initial subscribe, token refresh, re-subscribe after update).
            try {
                // The observer only sees later changes. The explicit send below covers the
                // subscription that already exists.
                OneSignal.getUser().getPushSubscription().addObserver(new IPushSubscriptionObserver() {
                    @Override
                    public void onPushSubscriptionChange(PushSubscriptionChangedState state) {
                        if (state != null && state.getCurrent() != null) {
                            // PushRegistrar drops null or blank ids and any id/token pair already
                            // accepted in this process.
                            PushRegistrar.send(MainActivity.this, state.getCurrent().getId(), state.getCurrent().getToken());
                        }
                    }
                });
                // Sync the current push subscription to the backend right away so the
                // OneSignal ID is associated with the signed-in session cookies.
                PushRegistrar.send(
                        this,
                        OneSignal.getUser().getPushSubscription().getId(),
                        OneSignal.getUser().getPushSubscription().getToken()
                );
            } catch (Throwable ex) {
                Log.w(TAG, "Push subscription registration failed", ex);
            }

            // Auto-prompt for notification permission so push works by default.
            // Delayed so it doesn't fight the PIN / auth screens.
            new Handler(Looper.getMainLooper()).postDelayed(this::ensureNotificationPermission, 1200);
        } catch (Throwable t) {
            Log.e(TAG, "OneSignal native init failed", t);
        }

        // Fully block Android Autofill on the WebView so no keychain suggestions
        // ever overlap the email/password fields. Non-accessibility-critical.
        try {
            Bridge b = getBridge();
            WebView wv = (b != null) ? b.getWebView() : null;
            // setImportantForAutofill exists only from API 26 (O), hence the version check.
            if (wv != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                wv.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            }
        } catch (Throwable t) {
            Log.e(TAG, "Failed to disable WebView autofill", t);
        }

        // Runs last so the web view exists. If it still doesn't, the link is stored again.
        applyPendingDeepLink();
    }

    /**
     * Ensure POST_NOTIFICATIONS is granted so OneSignal push can subscribe.
     *
     * - Android 13+ (API 33): calls requestPermissions() at most once per
     *   activity instance.
     * - Android < 13: no runtime permission needed.
     *
     * Called from a delayed Handler in onCreate so it never fights the PIN / auth
     * screens.
     */
    private void ensureNotificationPermission() {
        try {
            // POST_NOTIFICATIONS is a runtime permission only from API 33 on.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return;
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                return; // already granted — nothing to do
            }
            if (permissionPrompted) return; // already asked by this activity
            // Set before the request so a second call on this instance cannot stack another
            // dialog.
            permissionPrompted = true;
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFICATIONS);
            Log.i(TAG, "Requested notification permission");
        } catch (Throwable t) {
            Log.w(TAG, "Notification permission request failed", t);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_NOTIFICATIONS) return;
        // An empty grantResults, as from a cancelled request, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Log.i(TAG, "Notification permission " + (granted ? "granted" : "denied"));
        if (!granted) return;
        // OneSignal was likely initialized before the runtime grant — opt the subscription in now.
        try {
            OneSignal.getUser().getPushSubscription().optIn();
            Log.i(TAG, "OneSignal push subscription opted in");
        } catch (Throwable t) {
            Log.w(TAG, "OneSignal optIn failed", t);
        }
        // Push a fresh token to the backend bound to the current session.
        try {
            PushRegistrar.send(this, OneSignal.getUser().getPushSubscription().getId(),
                               OneSignal.getUser().getPushSubscription().getToken());
        } catch (Throwable t) {
            Log.w(TAG, "Push registration after permission grant failed", t);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ensure the OneSignal subscription is opted in whenever the app resumes —
        // covers the case where the user just granted notification permission via
        // system settings (without going through the runtime onRequestPermissionsResult).
        try {
            // Below API 33 no grant is needed, so opt-in runs unconditionally there.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU
                    || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                OneSignal.getUser().getPushSubscription().optIn();
            }
        } catch (Throwable t) {
            Log.w(TAG, "OneSignal optIn on resume failed", t);
        }
        // Sent whether or not permission is granted. Pairs already accepted in this process are
        // skipped by PushRegistrar.
        try {
            PushRegistrar.send(this, OneSignal.getUser().getPushSubscription().getId(),
                               OneSignal.getUser().getPushSubscription().getToken());
        } catch (Throwable t) {
            Log.w(TAG, "Push registration retry failed", t);
        }
    }

    @Override
    protected void load() {
        // Never let the web content load until a PIN exists AND the user has
        // unlocked this launch. Defer instead and let onCreate() show the lock.
        if (!PinStore.hasPin(this) || !PinStore.isUnlocked()) {
            gatePending = true;
            return;
        }
        // Seed the persisted "onboarded" flag into this session before the
        // dashboard loads, so a returning user never sees the welcome again.
        OnboardingStore.seedCookie(this);
        super.load();
    }

    private void launchPinGate() {
        startActivity(new Intent(this, PinStore.hasPin(this)
                ? EnterPinActivity.class : CreatePinActivity.class));
    }

    /** Called when a deep link is opened while the Activity is already running. */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent() makes later getIntent() calls see this link instead of the launch intent.
        setIntent(intent);
        String link = deepLinkFrom(intent);
        if (link == null) return;
        // An unlocked session loads the link itself. The queued path in applyPendingDeepLink()
        // goes through index.html instead.
        if (deliverDeepLink(link)) return;
        // Could not open it now — queue it so it opens later.
        DeepLinkStore.store(this, link);
    }

    /** Stash a Launch/App Link intent so it is never lost behind the PIN gate. */
    private void captureDeepLink(Intent intent) {
        String link = deepLinkFrom(intent);
        if (link != null) DeepLinkStore.store(this, link);
    }

    /**
     * Extracts an https deep-link URL from a VIEW intent, or null. Only honours
     * https and only opens the allowed App Link hosts.
     */
    private String deepLinkFrom(Intent intent) {
        // Only VIEW intents carry links. A launcher MAIN intent yields null.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
        Uri data = intent.getData();
        if (data == null) return null;
        // Other schemes, including http, are refused even for an allowed host.
        if (!"https".equalsIgnoreCase(data.getScheme())) return null;
        String host = data.getHost();
        if (host == null) return null;
        for (String allowed : APP_LINK_HOSTS) {
            // Whole-host, case-insensitive match: "a.dashboard.shell.example" is rejected.
            if (allowed.equalsIgnoreCase(host)) {
                return data.toString();
            }
        }
        Log.w(TAG, "Ignoring App Link for unexpected host: " + host);
        return null;
    }

    /** Opens a deep link immediately if the session is unlocked. Returns true if delivered. */
    private boolean deliverDeepLink(String link) {
        // While locked this returns false, and onNewIntent() queues the link.
        if (!PinStore.isUnlocked()) return false;
        try {
            Bridge bridge = getBridge();
            WebView wv = (bridge != null) ? bridge.getWebView() : null;
            if (wv == null) return false;
            wv.loadUrl(link);
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "Failed to open App Link", t);
            return false;
        }
    }

    /** After the PIN unlock, open any queued deep link inside the shell. */
    private void applyPendingDeepLink() {
        // Every failure path below stores the link again so a later start retries it.
        String link = DeepLinkStore.consume(this);
        if (link == null) return;
        try {
            Bridge bridge = getBridge();
            WebView wv = (bridge != null) ? bridge.getWebView() : null;
            if (wv == null) {
                DeepLinkStore.store(this, link); // no web view yet — keep and retry
                return;
            }
            String base = bridge.getLocalUrl();
            // Same fallback origin as the offline client uses.
            if (base == null) base = "https://localhost";
            // Hand the link to the bundled index.html instead of loading it directly.
            wv.loadUrl(base + "/index.html?deeplink=" + Uri.encode(link));
        } catch (Throwable t) {
            Log.e(TAG, "Failed to open App Link", t);
            DeepLinkStore.store(this, link); // keep and retry
        }
    }

    /** Removes all WebView cookies so the next open is fresh. */
    private void wipeSessionCookies() {
        try {
            CookieManager cm = CookieManager.getInstance();
            // Removal runs asynchronously with no callback. flush() then writes the cookie store
            // to storage.
            cm.removeAllCookies(null);
            cm.flush();
        } catch (Throwable t) {
            Log.e(TAG, "Failed to clear WebView cookies", t);
        }
    }

    // Guard against stock-Capacitor lifecycle NPEs while the PIN gate still
    // blocks the web view from loading.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (bridge == null) return;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetachedFromWindow() {
        if (bridge == null) return;
        super.onDetachedFromWindow();
    }

    /**
     * Hardware / gesture Back button.
     *
     * If the in-shell web app has history, step back inside it so the user can
     * navigate between dashboard pages without being kicked out of the app.
     * Otherwise defer to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        try {
            Bridge b = getBridge();
            WebView wv = (b != null) ? b.getWebView() : null;
            // At the first page canGoBack() is false, so Back falls through to the default
            // activity behaviour.
            if (wv != null && wv.canGoBack()) {
                wv.goBack();
                return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Back navigation failed, falling back to default", t);
        }
        super.onBackPressed();
    }

    /**
     * Real internet check (active network with internet + validated capability).
     * Defaults to TRUE on any error so we never block a user who actually has
     * connectivity.
     */
    private static boolean isOnline(@androidx.annotation.NonNull Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service counts as online, like any exception. No active network or no
            // capabilities counts as offline.
            if (cm == null) return true;
            Network net = cm.getActiveNetwork();
            if (net == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) return false;
            // VALIDATED is required too, so a network that has INTERNET but failed the system's
            // connectivity check counts as offline.
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Intercepts loads so a failed or offline network load shows the bundled
     * offline page instead of Android's "This page isn't available" error.
     */
    private static class OfflineAwareWebViewClient extends BridgeWebViewClient {
        /**
         * Passes everything it does not handle to BridgeWebViewClient, so Capacitor's own routing
         * stays in place.
         */
        private final Bridge bridge;
        private final Context context;
        /** The latest main-frame navigation that the page started; onReceivedSslError has no frame flag. */
        private String mainFrameUrl;

        OfflineAwareWebViewClient(Bridge bridge, Context context) {
            super(bridge);
            this.bridge = bridge;
            this.context = context;
        }

        private boolean isNetworkUrl(String url) {
            if (url == null) return false;
            String scheme = Uri.parse(url).getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        }

        private boolean isLocalUrl(String url) {
            if (url == null) return false;
            String local = bridge.getLocalUrl();
            if (local == null || local.isEmpty()) local = "https://localhost";
            String prefix = local.endsWith("/") ? local : local + "/";
            return url.equals(local) || url.startsWith(prefix);
        }

        /** True for the bundled app shell or one of the dashboard hosts. */
        private boolean isDashboardUrl(String url) {
            if (url == null) return false;
            if (isLocalUrl(url)) return true;
            if (!isNetworkUrl(url)) return false;
            String host = Uri.parse(url).getHost();
            if (host == null) return false;
            for (String allowed : APP_LINK_HOSTS) {
                if (allowed.equalsIgnoreCase(host)) return true;
            }
            return false;
        }

        private String offlineUrl(String retryUrl) {
            String local = bridge.getLocalUrl();
            if (local == null) local = "https://localhost";
            // For a null URL the retry parameter is left empty. Otherwise the result looks like
            // ".../offline.html?retry=https%3A%2F%2F...".
            return local + "/offline.html?retry=" + (retryUrl != null ? Uri.encode(retryUrl) : "");
        }

        /** Swap in the offline page for a failed network load. Returns true if handled. */
        private boolean showOfflineFor(WebView view, String failingUrl) {
            // offline.html is itself local, so skipping local URLs also keeps an error on that
            // page from reloading it in a loop.
            if (failingUrl == null || !isNetworkUrl(failingUrl) || isLocalUrl(failingUrl)) {
                return false; // never swap out the bundled app shell itself
            }
            try {
                // Stops the failing load first so it cannot replace the offline page afterwards.
                view.stopLoading();
                view.loadUrl(offlineUrl(failingUrl));
                return true;
            } catch (Throwable t) {
                Log.w(TAG, "Failed to show the offline page", t);
                return false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(@androidx.annotation.NonNull WebView view, @androidx.annotation.NonNull WebResourceRequest request) {
            // The bridge runs only when both the current page and the target are dashboard URLs. A
            // /__sc_user/ link from an outside page is loaded like any other URL.
            if (request.isForMainFrame()
                    && isDashboardUrl(view.getUrl())
                    && isDashboardUrl(request.getUrl().toString())
                    && handleIdentityBridge(request.getUrl().toString())) {
                return true;
            }
            // Main-frame navigations to an offline backend show the offline page in-app.
            if (request.isForMainFrame()) {
                String url = request.getUrl().toString();
                mainFrameUrl = url;
                if (isNetworkUrl(url) && !isLocalUrl(url)) {
                    // Any outbound network navigation marks onboarding done on this device, so
                    // later loads seed the cookie.
                    OnboardingStore.markDone(context);
                    // Only short-circuit when there is genuinely no internet. With
                    // connectivity present we let the WebView handle the load itself;
                    // the offline page is shown only if the network load then fails.
                    if (!isOnline(context)) {
                        view.loadUrl(offlineUrl(url));
                        return true;
                    }
                }
            }
            // With connectivity, or for non-network URLs, Capacitor's default handling decides.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(@androidx.annotation.NonNull WebView view, @androidx.annotation.NonNull String url) {
            // The String overload has no main-frame flag, so every URL it receives goes through
            // the same checks.
            if (isDashboardUrl(view.getUrl()) && isDashboardUrl(url) && handleIdentityBridge(url)) {
                return true;
            }
            mainFrameUrl = url;
            if (isNetworkUrl(url) && !isLocalUrl(url)) {
                OnboardingStore.markDone(context);
                if (!isOnline(context)) {
                    view.loadUrl(offlineUrl(url));
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * Bridges a WebView login to OneSignal. The dashboard navigates to
         * `<origin>/__sc_user/<userId>`; we catch it here, link the device to the
         * user (OneSignal.login), and register the push subscription — all without
         * the dashboard needing to call any plugin directly.
         *
         * Returns true if the URL is a bridge navigation (and should NOT be loaded).
         */
        private boolean handleIdentityBridge(String url) {
            if (url == null) return false;
            int idx = url.indexOf("/__sc_user/");
            if (idx < 0) return false;
            // Keeps only the leading digits. "/__sc_user/42?next=/home" gives "42", and
            // "/__sc_user/abc" gives "", so no login happens.
            String userId = url.substring(idx + "/__sc_user/".length())
                    .replaceAll("[^0-9].*$", "").trim();
            if (!userId.isEmpty()) {
                try {
                    OneSignal.login(userId);
                    Log.i(TAG, "Identity bridge: OneSignal.login(" + userId + ")");
                } catch (Throwable t) {
                    Log.w(TAG, "Identity bridge login failed", t);
                }
                try {
                    PushRegistrar.send(context, OneSignal.getUser().getPushSubscription().getId(),
                            OneSignal.getUser().getPushSubscription().getToken());
                } catch (Throwable t) {
                    Log.w(TAG, "Identity bridge registration failed", t);
                }
            }
            // True even for an empty id, so a bridge URL is never loaded as a page.
            return true;
        }

        /**
         * Retry the OneSignal push registration after every page load, so it
         * goes through once the dashboard has set its session cookie.
         */
        @Override
        public void onPageFinished(@androidx.annotation.NonNull WebView view, String url) {
            // Runs on every page finish. Duplicates stop inside PushRegistrar, and without a
            // session cookie nothing is posted.
            try {
                PushRegistrar.send(context, OneSignal.getUser().getPushSubscription().getId(),
                                   OneSignal.getUser().getPushSubscription().getToken());
            } catch (Throwable t) {
                Log.w(TAG, "Push registration on page load failed", t);
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(@androidx.annotation.NonNull WebView view, @androidx.annotation.NonNull WebResourceRequest request, @androidx.annotation.NonNull WebResourceError e) {
            // Subresource failures keep default handling. Only a main-frame failure replaces the
            // page.
            if (request.isForMainFrame()
                    && showOfflineFor(view, request.getUrl().toString())) {
                return;
            }
            super.onReceivedError(view, request, e);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (showOfflineFor(view, failingUrl)) {
                return;
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(@androidx.annotation.NonNull WebView view, @androidx.annotation.NonNull SslErrorHandler handler, @androidx.annotation.NonNull SslError e) {
            // An SSL problem on a network host cancels the load and shows the
            // offline page instead, for the main frame alone: its URL is the one the page started or
            // the one loadUrl() asked for.
            String url = e != null ? e.getUrl() : null;
            if (url != null && (url.equals(mainFrameUrl) || url.equals(view.getUrl()))
                    && showOfflineFor(view, url)) {
                // Cancelled only once the offline page is loading. Otherwise the decision is left
                // to super.
                handler.cancel();
                return;
            }
            super.onReceivedSslError(view, handler, e);
        }
    }
}
