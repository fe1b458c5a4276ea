/*
 * Follows the launch chain to its end and prints the screen that is left: the WebView's URL for
 * MainActivity, otherwise the PIN screen's title, subtitle and message, each "" while hidden. It
 * asserts nothing, so it fails only when a launch throws.
 */
package com.dalvador.app;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app from its launcher intent under Robolectric, follows each activity that it
 * starts and prints the screen that shows. Run by `mvn test -Dtest=StartApp` (README), not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.installWebView();
        Activity shown = AppHost.launch(MainActivity.class, AppHost.launcherIntent()).get();
        // followNext returns null once nothing more was started, which ends the loop; shown keeps
        // the last activity launched.
        for (Activity next = shown; next != null; next = AppHost.followNext()) {
            shown = next;
        }
        System.out.println("activity: " + shown.getClass().getSimpleName());
        if (shown instanceof MainActivity) {
            System.out.println("web view: " + ((MainActivity) shown).getBridge().getWebView().getUrl());
            return;
        }
        System.out.println("title:    " + AppHost.text(shown, R.id.pinTitle));
        System.out.println("subtitle: " + AppHost.text(shown, R.id.pinSubtitle));
        System.out.println("message:  " + AppHost.text(shown, R.id.pinMessage));
    }
}
