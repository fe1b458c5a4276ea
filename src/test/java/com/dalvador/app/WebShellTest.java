/*
 * Tests the WebView shell in MainActivity. It covers loading the bundled app through the app's own
 * client, the onboarding cookie, the offline page for network and TLS failures, deep links held
 * behind the PIN gate and opened after unlock, new intents filtered by scheme and host, and Back.
 * setUp reports a validated internet connection, so only a test that switches the network off sees
 * offline handling. The helpers reach the WebView and its client through the Capacitor bridge,
 * which exists only after unlockedStart.
 */
package com.dalvador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.BridgeWebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
    private static final String PIN = "135790";
    private static final String LINK = "https://dashboard.shell.example/reports/7";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PinStore.setUnlocked(false);
        AppHost.installWebView();
        // A device on a working network: its connection has internet and passed the system's check.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to the active network, which is the one the app queries.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private static WebView webView(MainActivity main) {
        return main.getBridge().getWebView();
    }

    private static WebViewClient client(MainActivity main) {
        return shadowOf(webView(main)).getWebViewClient();
    }

    private static String lastUrl(MainActivity main) {
        return shadowOf(webView(main)).getLastLoadedUrl();
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    @Test
    public void unlockedLaunchLoadsTheBundledAppThroughTheOfflineAwareClient() throws Exception {
        MainActivity main = AppHost.unlockedStart(PIN);

        // Unlocking loads the bundled app from the localhost origin.
        assertEquals("https://localhost", lastUrl(main));
        WebViewClient client = client(main);
        // The client is a class nested in MainActivity that extends Capacitor's
        // BridgeWebViewClient, so Capacitor's handling of requests still applies.
        assertEquals(MainActivity.class, client.getClass().getEnclosingClass());
        assertTrue(client instanceof BridgeWebViewClient);
        // Autofill is excluded for the WebView and everything inside it.
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, webView(main).getImportantForAutofill());
        // Intercepting the root request returns the bundled HTML; its text mentions deeplink, the
        // parameter that unlock uses when it opens a held link through index.html.
        InputStream page = client.shouldInterceptRequest(webView(main),
                AppHost.request("https://localhost/", true)).getData();
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        page.transferTo(html);
        assertTrue(html.toString(StandardCharsets.UTF_8.name()).contains("deeplink"));
    }

    /**
     * The device's WebView keeps a cookie that has a max-age when Capacitor clears the session cookies at
     * load; Robolectric's cookie store reads only Expires, so it hears the max-age as one.
     */
    private static void honourMaxAge() {
        // Replaces the static manager that the shadow hands out, so CookieManager.getInstance
        // returns this subclass while the test runs.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override
            public void setCookie(String url, String value) {
                // For example, max-age=3600 becomes an Expires one hour from now, written as an
                // HTTP date in GMT with US day and month names.
                Matcher maxAge = Pattern.compile("max-age=(\\d+)").matcher(value);
                if (maxAge.find()) {
                    SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                    http.setTimeZone(TimeZone.getTimeZone("GMT"));
                    value = maxAge.replaceFirst("Expires=" + http.format(
                            new Date(new Date().getTime() + 1000 * Long.parseLong(maxAge.group(1)))));
                }
                super.setCookie(url, value);
            }
        });
    }

    @Test
    public void outboundNavigationMarksOnboardingAndTheNextLaunchSeedsTheCookie() throws Exception {
        honourMaxAge();
        MainActivity main = AppHost.unlockedStart(PIN);
        // No onboarding cookie exists yet.
        assertNull(CookieManager.getInstance().getCookie("https://localhost"));
        // Navigating inside the bundled app does not mark onboarding.
        client(main).shouldOverrideUrlLoading(webView(main), AppHost.request("https://localhost/index.html", true));
        assertFalse(OnboardingStore.isDone(app));

        // Leaving for the dashboard returns false, so the WebView loads it, and onboarding is
        // marked done.
        assertFalse(client(main).shouldOverrideUrlLoading(webView(main),
                AppHost.request("https://dashboard.shell.example/", true)));
        assertTrue(OnboardingStore.isDone(app));
        // The next launch seeds sc_onboarded=1 for both localhost schemes. The cookie carries a
        // max-age, which is why honourMaxAge is needed here.
        AppHost.launch(MainActivity.class, AppHost.launcherIntent());

        assertTrue(CookieManager.getInstance().getCookie("https://localhost").contains("sc_onboarded=1"));
        assertTrue(CookieManager.getInstance().getCookie("http://localhost").contains("sc_onboarded=1"));
    }

    @Test
    public void offlineOrFailedNetworkLoadsShowTheOfflinePageButLocalPagesStay() throws Exception {
        MainActivity main = AppHost.unlockedStart(PIN);
        WebView web = webView(main);
        String offline = "https://localhost/offline.html?retry=" + Uri.encode(LINK);

        // While online, an outbound link loads normally and the page is not replaced.
        assertFalse(client(main).shouldOverrideUrlLoading(web, AppHost.request(LINK, true)));
        assertEquals("https://localhost", lastUrl(main));
        // An error on a subresource (isForMainFrame false) leaves the page alone.
        client(main).onReceivedError(web, AppHost.request(LINK, false), error());
        assertEquals("https://localhost", lastUrl(main));
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // A TLS error on a URL other than the pending navigation is cancelled but does not change
        // the page.
        client(main).onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://127.0.0.1/x.js"));
        assertEquals("https://localhost", lastUrl(main));
        assertTrue(cancelled[0]);
        cancelled[0] = false;
        // A main-frame error on a local page also leaves it in place.
        client(main).onReceivedError(web, AppHost.request("https://localhost/index.html", true), error());
        assertEquals("https://localhost", lastUrl(main));
        // A main-frame network error on the link loads offline.html, with the failed URL encoded
        // in retry.
        client(main).onReceivedError(web, AppHost.request(LINK, true), error());
        assertEquals(offline, lastUrl(main));

        assertFalse(client(main).shouldOverrideUrlLoading(web, AppHost.request("https://127.0.0.1/x", true)));
        // Here the TLS error matches the pending navigation, so it is cancelled and the offline
        // page retries that URL.
        client(main).onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://127.0.0.1/x"));
        assertEquals("https://localhost/offline.html?retry=" + Uri.encode("https://127.0.0.1/x"), lastUrl(main));
        assertTrue(cancelled[0]);

        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        // With the network reported inactive, the client takes the navigation (true) and goes
        // straight to the offline page without trying the link.
        assertTrue(client(main).shouldOverrideUrlLoading(web, AppHost.request(LINK, true)));
        assertEquals(offline, lastUrl(main));
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                // A host-lookup failure stands for a network loss in these tests.
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
    }

    @Test
    public void appLinkQueuedBehindTheGateOpensThroughIndexAfterUnlock() throws Exception {
        PinStore.setPin(app, PIN);
        // A link intent at launch while locked is held by the gate. After unlock it opens through
        // index.html with the link encoded in deeplink.
        AppHost.launch(MainActivity.class, view(LINK));
        AppHost.tap(AppHost.followNext(), PIN);
        MainActivity main = (MainActivity) AppHost.followNext();

        assertEquals("https://localhost/index.html?deeplink=" + Uri.encode(LINK), lastUrl(main));
        // The manifest resolves a browsable VIEW intent for the link to MainActivity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)).addCategory(Intent.CATEGORY_BROWSABLE), 0)
                .activityInfo.name);
    }

    @Test
    public void newIntentOpensAllowedHttpsLinksWhileUnlockedAndQueuesThemWhileLocked() throws Exception {
        MainActivity main = AppHost.unlockedStart(PIN);

        // While unlocked, an https link to the allowed host loads directly.
        main.onNewIntent(view(LINK));
        assertEquals(LINK, lastUrl(main));
        // Plain http and a subdomain are both refused, so the link is not loaded.
        main.onNewIntent(view("http://dashboard.shell.example/other"));
        main.onNewIntent(view("https://a.dashboard.shell.example/other"));
        assertEquals(LINK, lastUrl(main));

        PinStore.setUnlocked(false);
        // While locked, the link is saved for after unlock instead of loading, and consume returns
        // it.
        main.onNewIntent(view("https://dashboard.shell.example/later"));
        assertEquals(LINK, lastUrl(main));
        assertEquals("https://dashboard.shell.example/later", DeepLinkStore.consume(app));
    }

    @Test
    public void backStepsThroughWebHistoryElseFinishes() throws Exception {
        MainActivity main = AppHost.unlockedStart(PIN);

        // When the WebView can go back, Back steps back once and the activity stays; when it
        // cannot, Back finishes the activity.
        shadowOf(webView(main)).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(webView(main)).getGoBackInvocations());
        assertFalse(main.isFinishing());
        shadowOf(webView(main)).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
