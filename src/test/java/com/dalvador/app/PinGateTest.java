/*
 * Drives the PIN screens end to end. It covers creation with a confirmation step and a reset on
 * mismatch, a stored value that never holds the digits, counting of wrong entries, the five-strike
 * fifteen-minute lock that survives a restart, the biometric prompt and the forgot-PIN wipe. Each
 * test enters through startGate, taps keys through AppHost and follows the chain of started
 * activities. lastStarted inspects the newest start without consuming it, so a later followNext
 * can still launch it.
 */
package com.dalvador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PinGateTest {
    /**
     * Masking with both flags checks that the dashboard start clears the task, so Back cannot
     * return to a PIN screen; other flags may also be set.
     */
    private static final int NEW_CLEAR_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        PinStore.setUnlocked(false);
        AppHost.installWebView();
    }

    private Activity startGate() throws Exception {
        AppHost.launch(MainActivity.class, AppHost.launcherIntent());
        return AppHost.followNext();
    }

    private static Intent lastStarted() {
        // Unlike getNextStartedActivity, peek leaves the most recent start in place.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    @Test
    public void createPinConfirmsTheEntryStoresItHashedAndOpensTheDashboard() throws Exception {
        Activity create = startGate();
        assertEquals(app.getString(R.string.pin_create_title), AppHost.text(create, R.id.pinTitle));

        // The backspace removes the 9, so this enters 1234, and "56" completes 123456, which moves
        // the screen to the confirm step.
        AppHost.tap(create, "1239<4");
        AppHost.tap(create, "56");
        assertEquals(app.getString(R.string.pin_confirm_title), AppHost.text(create, R.id.pinTitle));
        // A confirmation that differs only in its last digit shows the mismatch text, returns to
        // the create step and stores nothing.
        AppHost.tap(create, "123457");
        assertEquals(app.getString(R.string.pin_mismatch), AppHost.text(create, R.id.pinMessage));
        assertEquals(app.getString(R.string.pin_create_title), AppHost.text(create, R.id.pinTitle));
        assertFalse(PinStore.hasPin(app));

        // The first entry is the new PIN and the second confirms it.
        AppHost.tap(create, "123456");
        AppHost.tap(create, "123456");
        String stored = app.getSharedPreferences("sc_app_lock", 0).getString("pin_hash", "");
        // The stored value has three colon-separated fields and never holds the digits in plain
        // text, so checkPin is the test's only way to confirm it.
        assertEquals(3, stored.split(":").length);
        assertFalse(stored.contains("123456"));
        assertTrue(PinStore.checkPin(app, "123456"));
        assertTrue(create.isFinishing());
        assertEquals(NEW_CLEAR_TASK, lastStarted().getFlags() & NEW_CLEAR_TASK);
        MainActivity main = (MainActivity) AppHost.followNext();
        // The bridge exists only after a PIN has been set and the user is unlocked, unlike the
        // gated launches.
        assertNotNull(main.getBridge());
    }

    @Test
    public void createPinWithAPinAlreadySetSkipsSetupButStillAsksForThePin() throws Exception {
        PinStore.setPin(app, "111111");
        // Opening creation directly while a PIN exists finishes it at once without unlocking. The
        // MainActivity it starts runs the gate again, which leads on to EnterPinActivity.
        Activity create = AppHost.launch(CreatePinActivity.class, new Intent(app, CreatePinActivity.class)).get();

        assertTrue(create.isFinishing());
        assertFalse(PinStore.isUnlocked());
        MainActivity main = (MainActivity) AppHost.followNext();
        assertNull(main.getBridge());
        assertEquals(EnterPinActivity.class, AppHost.followNext().getClass());
    }

    @Test
    public void unlockCountsWrongEntriesAndLetsTheRightPinIn() throws Exception {
        PinStore.setPin(app, "246810");
        Activity enter = startGate();

        AppHost.tap(enter, "000000");
        // One wrong entry out of five leaves four; the message wraps the plural for 4 in
        // pin_incorrect.
        assertEquals(app.getString(R.string.pin_incorrect,
                app.getResources().getQuantityString(R.plurals.pin_attempts_left, 4, 4)), AppHost.text(enter, R.id.pinMessage));
        assertTrue(AppHost.text(enter, R.id.pinMessage).endsWith("4 attempts left"));
        AppHost.tap(enter, "246810");
        assertTrue(PinStore.isUnlocked());
        assertNotNull(((MainActivity) AppHost.followNext()).getBridge());
    }

    @Test
    public void fifthWrongPinLocksTheKeypadForFifteenMinutesAcrossARestart() throws Exception {
        PinStore.setPin(app, "246810");
        Activity enter = startGate();
        // Five wrong entries in a row arm the lock.
        for (int i = 0; i < 5; i++) AppHost.tap(enter, "000000");

        View keypad = enter.findViewById(R.id.pinKeypad);
        // A locked keypad is dimmed to alpha 0.35, the message shows a 15:00 countdown and the
        // fingerprint icon is hidden.
        assertEquals(0.35f, keypad.getAlpha(), 0.001f);
        assertEquals(app.getString(R.string.pin_locked, "15:00"), AppHost.text(enter, R.id.pinMessage));
        assertEquals(View.GONE, enter.findViewById(R.id.pinFingerprint).getVisibility());
        // Moving the main looper clock by one second moves the countdown to 14:59, so the
        // countdown runs on messages posted to the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.pin_locked, "14:59"), AppHost.text(enter, R.id.pinMessage));
        // Even the right PIN does nothing during the lock, because the cells are disabled.
        AppHost.tap(enter, "246810");
        assertFalse(PinStore.isUnlocked());

        // Launching the gate again acts as the restart: the new screen reads the lock from storage
        // and starts with the keypad disabled.
        Activity again = startGate();
        assertFalse(again.findViewById(R.id.pinKeypad).isEnabled());
        // The count is already back to 5 during the lock, so entries after it expires start fresh.
        assertEquals(5, PinStore.attemptsLeft(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(again.findViewById(R.id.pinKeypad).isEnabled());
        assertEquals("", AppHost.text(again, R.id.pinMessage));
        // After the fifteen minutes the keypad is enabled and the message is empty. One wrong
        // entry then leaves 4, which shows the count was reset.
        AppHost.tap(again, "999999");
        assertTrue(AppHost.text(again, R.id.pinMessage).endsWith("4 attempts left"));
        AppHost.tap(again, "246810");
        assertTrue(PinStore.isUnlocked());
    }

    @Test
    public void biometricPromptOpensByItselfAndOnTheIconAndUnlocks() throws Exception {
        PinStore.setPin(app, "246810");
        Activity enter = startGate();
        // The prompt opens on its own as soon as the entry screen starts.
        assertEquals(app.getString(R.string.pin_biometric_title), ShadowBiometricPrompt.getCurrentPrompt().getTitle());

        // The error callback's text is shown as is in the message field, and the screen stays
        // usable.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many tries");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Too many tries", AppHost.text(enter, R.id.pinMessage));
        // Tapping the icon opens a new prompt. Its success unlocks the app and starts
        // MainActivity.
        enter.findViewById(R.id.pinFingerprint).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PinStore.isUnlocked());
        assertEquals(MainActivity.class, AppHost.followNext().getClass());
    }

    @Test
    public void withoutBiometricsTheIconIsGoneAndNoPromptOpens() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(
                android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(false);
        // Biometrics are switched off before the gate starts, because the screen checks them while
        // starting to decide on the icon and the prompt.
        PinStore.setPin(app, "246810");
        Activity enter = startGate();

        assertEquals(View.GONE, enter.findViewById(R.id.pinFingerprint).getVisibility());
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void forgotPinClearsThePinAndTheSessionAndLeadsToCreatePin() throws Exception {
        PinStore.setPin(app, "246810");
        // A session cookie set beforehand lets the test see the wipe remove it.
        CookieManager.getInstance().setCookie("https://dashboard.shell.example", "session=abc");
        Activity enter = startGate();

        enter.findViewById(R.id.pinForgot).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button only closes the dialog, so the PIN stays.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(PinStore.hasPin(app));
        enter.findViewById(R.id.pinForgot).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button clears the PIN and starts MainActivity with EXTRA_WIPE; the idle
        // runs whatever the click posted.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(PinStore.hasPin(app));
        assertTrue(lastStarted().getBooleanExtra(MainActivity.EXTRA_WIPE, false));
        // With the wipe extra, MainActivity clears the WebView's cookies and finishes. With no PIN
        // left, its gate sends the user to CreatePinActivity.
        Activity main = AppHost.followNext();
        assertTrue(main.isFinishing());
        assertNull(CookieManager.getInstance().getCookie("https://dashboard.shell.example"));
        assertEquals(CreatePinActivity.class, AppHost.followNext().getClass());
    }
}
