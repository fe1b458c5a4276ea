/*
 * Tests push registration with OneSignal against a local DashboardServer. Once the app is unlocked
 * and a session cookie exists, it posts the subscription id, the platform and any token along with
 * that cookie. A post that failed is sent again on a later trigger, and the OneSignal user is
 * linked to an id taken from a special dashboard path. Posts run on threads named
 * "push-registrar", which awaitPosts joins so that counts are settled before assertions. Each test
 * starts the server as it needs it; one that starts it late sees the earlier posts fail.
 */
package com.dalvador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalvador.dashboard.DashboardServer;
import com.dalvador.dashboard.DashboardServer.Registration;
import com.onesignal.OneSignal;
import com.onesignal.user.subscriptions.PushSubscription;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String PIN = "864202";
    private static final String DASHBOARD = "https://dashboard.shell.example";
    /**
     * Stays null in tests that never start the server, which is why tearDown checks it before
     * closing.
     */
    private DashboardServer dashboard;

    @Before
    public void setUp() {
        PinStore.setUnlocked(false);
        AppHost.installWebView();
    }

    @After
    public void tearDown() {
        if (dashboard != null) dashboard.close();
    }

    private void startDashboard() throws Exception {
        // Opens the server with a keystore under target/tls; a test that calls this after
        // unlocking makes the posts sent before it fail.
        dashboard = new DashboardServer(443, "target/tls/server.p12", "changeit".toCharArray());
    }

    /** The dashboard's login sets a lasting session cookie in the WebView. */
    private static void signIn() {
        // The Expires attribute makes the cookie persistent, so it is not treated as a session
        // cookie that a load may clear.
        CookieManager.getInstance().setCookie(DASHBOARD, "session=s3cr3t; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
    }

    /** Waits for the posts that the app has started to end. */
    private static void awaitPosts() throws InterruptedException {
        // Finds the posting threads by name among all live threads. Each join waits at most 20 s,
        // and a thread that has already ended returns at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("push-registrar")) thread.join(20_000);
        }
    }

    private static PushSubscription subscription() {
        return OneSignal.getUser().getPushSubscription();
    }

    private static void pageFinished(MainActivity main) {
        WebView web = main.getBridge().getWebView();
        // Calls the client's page-finished callback directly, which is another point where the app
        // tries to register.
        shadowOf(web).getWebViewClient().onPageFinished(web, DASHBOARD + "/home");
    }

    @Test
    public void unlockedStartRegistersTheSubscriptionWithTheSessionCookieOnce() throws Exception {
        startDashboard();
        signIn();
        MainActivity main = AppHost.unlockedStart(PIN);

        // Waits up to 20 s for one post. The token is null because notification permission has not
        // been granted.
        Registration first = dashboard.awaitRegistrations(1, 20_000).get(0);
        assertTrue(first.cookie.contains("session=s3cr3t"));
        assertEquals(subscription().getId(), first.subscriptionId);
        assertEquals("android", first.platform);
        assertNull(first.token);
        awaitPosts();
        // With zero and zero, awaitRegistrations returns the posts seen so far without waiting. A
        // page finish after that must add none, so an unchanged subscription is posted once.
        int posted = dashboard.awaitRegistrations(0, 0).size();
        pageFinished(main);
        awaitPosts();
        assertEquals(posted, dashboard.awaitRegistrations(0, 0).size());
    }

    @Test
    public void aFailedRegistrationIsSentAgainOnTheNextCall() throws Exception {
        signIn();
        MainActivity main = AppHost.unlockedStart(PIN);
        // No server is listening, so these posts fail; awaitPosts makes sure they end before the
        // server starts, so the post seen next comes from the page-finish retry.
        awaitPosts();

        startDashboard();
        pageFinished(main);
        assertEquals(subscription().getId(), dashboard.awaitRegistrations(1, 20_000).get(0).subscriptionId);
    }

    @Test
    public void identityBridgeLogsInAndRegistersWithoutLoadingTheUrl() throws Exception {
        startDashboard();
        MainActivity main = AppHost.unlockedStart(PIN);
        awaitPosts();
        // No session cookie was set, so nothing was posted.
        assertTrue(dashboard.awaitRegistrations(0, 0).isEmpty());
        WebView web = main.getBridge().getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The identity path is intercepted, but while the WebView shows the bundled page it does
        // not log in.
        assertTrue(client.shouldOverrideUrlLoading(web, AppHost.request("https://localhost/__sc_user/abc", true)));
        assertNull(OneSignal.getUser().getExternalId());
        web.loadUrl(DASHBOARD + "/login");
        signIn();
        // With the WebView on the dashboard and a cookie set, the path logs in as "42" and posts.
        // The query is not loaded, so the WebView stays on the login page.
        assertTrue(client.shouldOverrideUrlLoading(web, AppHost.request(DASHBOARD + "/__sc_user/42?next=/home", true)));
        assertEquals("42", OneSignal.getUser().getExternalId());
        assertEquals(DASHBOARD + "/login", shadowOf(web).getLastLoadedUrl());
        assertEquals(subscription().getId(), dashboard.awaitRegistrations(1, 20_000).get(0).subscriptionId);

        web.loadUrl("https://example.org/");
        // Once the WebView has moved off the dashboard, the same path leaves the id at 42.
        client.shouldOverrideUrlLoading(web, AppHost.request(DASHBOARD + "/__sc_user/7", true));
        assertEquals("42", OneSignal.getUser().getExternalId());
    }

    @Test
    public void notificationPermissionIsAskedOnceAfterStartAndAGrantOptsInAndRegistersTheToken() throws Exception {
        startDashboard();
        signIn();
        MainActivity main = AppHost.unlockedStart(PIN);
        ShadowActivity shadow = shadowOf(main);
        assertNull(shadow.getLastRequestedPermission());
        // The permission request is posted with a delay, and 1200 ms of looper time is enough for
        // it to run; before that, nothing has been asked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(1001, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);

        // A denial, an empty result and a different request code all leave the token empty; only a
        // grant under 1001 opts in.
        main.onRequestPermissionsResult(1001, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        main.onRequestPermissionsResult(1001, asked.requestedPermissions, new int[0]);
        main.onRequestPermissionsResult(7, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("", subscription().getToken());
        main.onRequestPermissionsResult(1001, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        String token = subscription().getToken();
        assertFalse(token.isEmpty());
        awaitPosts();
        // The opt-in posts again, this time carrying the new token.
        assertTrue(dashboard.awaitRegistrations(0, 0).stream().anyMatch(r -> token.equals(r.token)));
    }

    @Test
    public void resumeWithTheGrantOptsIn() throws Exception {
        // This test starts no server, so posts fail and only the opt-in is checked.
        MainActivity main = AppHost.unlockedStart(PIN);
        assertEquals("", subscription().getToken());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // Resuming checks the permission again, so a grant that arrives without the request
        // callback still opts in.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertFalse(subscription().getToken().isEmpty());
    }
}
