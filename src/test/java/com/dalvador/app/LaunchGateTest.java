/*
 * Checks where the launch gate in MainActivity sends the user. When locked it finishes in onCreate
 * without building a Capacitor bridge, so the WebView never loads. It then starts
 * CreatePinActivity when no PIN is stored, or EnterPinActivity when one is.
 */
package com.dalvador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchGateTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The unlocked flag is set through a static call with no Context, so it is reset before
        // each test in case an earlier test left it set.
        PinStore.setUnlocked(false);
        AppHost.installWebView();
    }

    @Test
    public void withoutPinTheGateOpensCreatePinAndTheWebViewNeverLoads() throws Exception {
        ActivityController<MainActivity> main = AppHost.launch(MainActivity.class, AppHost.launcherIntent());

        assertTrue(main.get().isFinishing());
        assertNull(main.get().getBridge());
        // Saving state and destroying a finished activity that never got a bridge must not throw;
        // the start it queued is followed only afterwards.
        main.saveInstanceState(new android.os.Bundle()).destroy();
        Activity next = AppHost.followNext();
        assertEquals(CreatePinActivity.class, next.getClass());
    }

    @Test
    public void withPinButLockedTheGateOpensEnterPin() throws Exception {
        PinStore.setPin(app, "482913");

        ActivityController<MainActivity> main = AppHost.launch(MainActivity.class, AppHost.launcherIntent());

        assertTrue(main.get().isFinishing());
        assertNull(main.get().getBridge());
        assertEquals(EnterPinActivity.class, AppHost.followNext().getClass());
    }
}
