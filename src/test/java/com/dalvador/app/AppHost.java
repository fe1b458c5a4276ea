/*
 * Stands in for the Android side around the app in Robolectric tests. It registers a WebView
 * package, builds the launcher intent, drives activities through their lifecycle and taps the PIN
 * keypad. Activity starts chain through Robolectric's shared record of started intents: launch
 * brings one activity up and drains the main looper, then followNext takes the newest recorded
 * intent and launches it in turn. unlockedStart runs these in the order the gate needs: store the
 * PIN, launch, tap the PIN on the screen that opens, then follow to the activity the unlock
 * starts.
 */
package com.dalvador.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

/** Does Android's part for the app under Robolectric: the device's WebView, the launcher and each activity the app starts. */
final class AppHost {
    private AppHost() {
    }

    /** The device has a WebView; Capacitor reads its version. */
    static void installWebView() {
        // Registered through the shadow rather than an installed package, so each test class calls
        // this in setUp before any activity builds its WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    static Intent launcherIntent() {
        // The explicit component lets Robolectric build MainActivity directly, while the MAIN and
        // LAUNCHER pair matches what a home-screen launch carries.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** Brings an activity up as Android does: one that finishes in onCreate is neither started nor resumed. */
    static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        // create() runs onCreate alone, so an activity that calls finish() there can be caught
        // before any later lifecycle step runs.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        // postCreate receives null, the same as a fresh start with no saved state.
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        // Runs the messages these callbacks posted to the main looper, so callers assert on
        // settled UI and on recorded starts.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The text that a view shows, or "" while it is hidden. */
    static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Both INVISIBLE and GONE give "", so a test cannot tell a hidden message from an empty
        // one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Taps keypad cells by their digits; '<' is the backspace cell. */
    static void tap(Activity pinScreen, String keys) {
        // Expects pinKeypad to hold rows that are ViewGroups; the cast below throws
        // ClassCastException on any other child.
        ViewGroup keypad = pinScreen.findViewById(R.id.pinKeypad);
        for (char key : keys.toCharArray()) {
            for (int r = 0; r < keypad.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) keypad.getChildAt(r);
                for (int c = 0; c < row.getChildCount(); c++) {
                    View cell = row.getChildAt(c);
                    // A cell matches when its whole text is that one character, so a digit is
                    // found wherever it sits in the grid.
                    boolean digit = cell instanceof TextView && ((TextView) cell).getText().toString().equals(String.valueOf(key));
                    // Backspace has no text to match and is found by position, fourth row, third
                    // cell (indices 3 and 2). Disabled cells are skipped, so taps made while they
                    // are disabled do nothing. Example: "1239<4" clicks 1, 2, 3, 9, backspace, 4.
                    if ((digit || (key == '<' && r == 3 && c == 2)) && cell.isEnabled()) cell.performClick();
                }
            }
        }
        // A single drain after the whole key sequence runs whatever the clicks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app with this PIN stored and unlocks it on the PIN screen, as a user would. */
    static MainActivity unlockedStart(String pin) throws ClassNotFoundException {
        // Stored before launch, so the gate finds a PIN and sends the user to the entry screen
        // rather than to creation.
        PinStore.setPin(RuntimeEnvironment.getApplication(), pin);
        launch(MainActivity.class, launcherIntent());
        tap(followNext(), pin);
        // The second followNext picks up the start that a correct PIN triggers; the cast throws if
        // that start was not MainActivity.
        return (MainActivity) followNext();
    }

    /** Launches the activity that the app asked for last, or returns null when it asked for none. */
    static Activity followNext() throws ClassNotFoundException {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk a chain of
        // hand-offs one start at a time.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Goes through launch, so an activity that finishes in onCreate comes back only created,
        // and the start it made stays queued for the next call.
        return launch(type, intent).get();
    }

    /** A navigation as the WebView hands it to its client. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // Fixed values: no redirect, a user gesture, GET and no headers. Only the URL and the
        // frame flag vary between requests.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
