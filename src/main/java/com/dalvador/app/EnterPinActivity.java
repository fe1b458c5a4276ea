/*
 * PIN unlock screen with a timed lockout, optional biometric unlock and a forgot-PIN reset. Wrong
 * PINs go through PinStore.registerFailure. While PinStore.lockRemaining is positive,
 * refreshLockState disables the keypad and the tick runnable repaints a countdown every second on
 * the main looper until the lock ends. The lockedUi, promptShowing and autoPrompted flags stop the
 * unlock transition, the biometric prompt and the automatic prompt on resume from running twice.
 * Success by PIN or biometric marks the session unlocked and restarts MainActivity in a fresh
 * task.
 */
package com.dalvador.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.concurrent.Executor;

public class EnterPinActivity extends BasePinActivity {
    private BiometricPrompt biometricPrompt;
    private ImageView fingerprintView;
    private TextView forgotView;
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private boolean biometricAvailable = false;
    /**
     * True while a biometric prompt is up. The prompt callbacks and onPause clear it, and while it
     * is set no second prompt can start.
     */
    private boolean promptShowing = false;
    /**
     * Lets onResume prompt automatically only once. It is reset when a lockout ends, so the next
     * resume may prompt again.
     */
    private boolean autoPrompted = false;
    /**
     * Records that the keypad is disabled for a lockout, so the unlock transition runs only once.
     */
    private boolean lockedUi = false;
    // Updates the lockout countdown every second until the lock expires
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Re-reads the remaining time on each run. At zero, refreshLockState re-enables the
            // keypad, and this chain ends because the runnable is not posted again.
            if (PinStore.lockRemaining(EnterPinActivity.this) <= 0) {
                EnterPinActivity.this.refreshLockState();
                return;
            }
            EnterPinActivity.this.showMessage(getString(R.string.pin_locked, formatDuration(PinStore.lockRemaining(EnterPinActivity.this))));
            EnterPinActivity.this.ticker.postDelayed(this, 1000L);
        }
    };

    @Override
    protected String getTitleText() {
        return getString(R.string.pin_enter_title);
    }

    @Override
    protected String getSubtitleText() {
        return getString(R.string.pin_enter_subtitle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.forgotView = findViewById(R.id.pinForgot);
        this.forgotView.setVisibility(View.VISIBLE);
        this.forgotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EnterPinActivity.this.showForgotDialog();
            }
        });
        this.fingerprintView = findViewById(R.id.pinFingerprint);
        this.fingerprintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EnterPinActivity.this.promptFingerprint();
            }
        });
        setUpBiometricPrompt();
        refreshLockState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tick is stopped in onPause, so a lock that ran out while the screen was away is only
        // noticed here.
        refreshLockState();
        if (this.biometricAvailable && !this.lockedUi && !this.promptShowing && !this.autoPrompted) {
            this.autoPrompted = true;
            promptFingerprint();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the countdown while the screen is not visible; onResume restarts it through
        // refreshLockState.
        this.ticker.removeCallbacks(this.tick);
        // Cleared so that a prompt can be shown again after the user returns.
        this.promptShowing = false;
    }

    @Override
    protected void onPinEntered(String pin) {
        // A PIN completed during a lockout is discarded without being checked or counted.
        if (PinStore.lockRemaining(this) > 0) {
            refreshLockState();
            resetEntry();
        } else if (PinStore.checkPin(this, pin)) {
            PinStore.setUnlocked(true);
            enterApp();
        } else {
            // A deadline still ahead means this failure started a lockout, and the countdown then
            // replaces the attempts-left message.
            long lockUntil = PinStore.registerFailure(this);
            resetEntry();
            shakeDots();
            if (lockUntil > System.currentTimeMillis()) {
                refreshLockState();
                return;
            }
            // The same count picks the plural form and is the number formatted into the string.
            int left = PinStore.attemptsLeft(this);
            showMessage(getString(R.string.pin_incorrect, getResources().getQuantityString(R.plurals.pin_attempts_left, left, left)));
        }
    }

    private static String formatDuration(long ms) {
        // Rounds up to whole seconds, so 0:00 is never shown while time remains. For example,
        // 61,001 ms gives 62 s, which prints as 1:02.
        long sec = (ms + 999) / 1000;
        return String.format(Locale.US, "%d:%02d", sec / 60, sec % 60);
    }

    private void refreshLockState() {
        // Removing first stops repeated calls from starting a second countdown chain in parallel.
        this.ticker.removeCallbacks(this.tick);
        if (PinStore.lockRemaining(this) > 0) {
            this.lockedUi = true;
            setKeypadEnabled(false);
            // post rather than postDelayed, so the countdown text appears at once.
            this.ticker.post(this.tick);
        } else if (this.lockedUi) {
            // Runs only on the change from locked to unlocked, so calls made without a prior
            // lockout leave any shown message alone.
            this.lockedUi = false;
            setKeypadEnabled(true);
            clearMessage();
            this.autoPrompted = false;
        }
        refreshBiometricAffordance();
    }

    private void setUpBiometricPrompt() {
        try {
            BiometricManager bm = BiometricManager.from(this);
            // Weak biometrics are accepted. Any other status leaves biometricPrompt null, and
            // promptFingerprint then does nothing.
            this.biometricAvailable = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                    == BiometricManager.BIOMETRIC_SUCCESS;
        } catch (Throwable th) {
            // Any failure while querying is treated as no biometrics.
            this.biometricAvailable = false;
        }
        if (!this.biometricAvailable) {
            return;
        }
        Executor executor = ContextCompat.getMainExecutor(this);
        this.biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                EnterPinActivity.this.promptShowing = false;
                PinStore.setUnlocked(true);
                EnterPinActivity.this.enterApp();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                EnterPinActivity.this.promptShowing = false;
                // Cancellations and missing hardware/enrollment are not shown to the user
                if (errorCode != BiometricPrompt.ERROR_NO_BIOMETRICS && errorCode != BiometricPrompt.ERROR_HW_NOT_PRESENT
                        && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON && errorCode != BiometricPrompt.ERROR_CANCELED
                        && errorCode != BiometricPrompt.ERROR_USER_CANCELED) {
                    EnterPinActivity.this.showMessage(errString.toString());
                }
                EnterPinActivity.this.refreshBiometricAffordance();
            }

            // A rejected attempt does nothing here. promptShowing stays set, so no second prompt
            // is started.
            @Override
            public void onAuthenticationFailed() {
            }
        });
    }

    private void promptFingerprint() {
        // No prompt is shown without biometrics, while one is already up, or during a lockout.
        if (this.biometricPrompt == null || this.promptShowing || PinStore.lockRemaining(this) > 0) {
            return;
        }
        this.promptShowing = true;
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder().setTitle(getString(R.string.pin_biometric_title)).setSubtitle(getString(R.string.pin_biometric_hint)).setNegativeButtonText(getString(R.string.pin_forgot_cancel)).build();
        this.biometricPrompt.authenticate(info);
    }

    private void refreshBiometricAffordance() {
        if (this.fingerprintView == null) {
            return;
        }
        // The fingerprint button is hidden during a lockout as well as when biometrics are
        // unavailable.
        boolean show = this.biometricAvailable && PinStore.lockRemaining(this) <= 0;
        this.fingerprintView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showForgotDialog() {
        // Only the confirm button acts; cancel just closes the dialog.
        new AlertDialog.Builder(this).setTitle(R.string.pin_forgot_title).setMessage(R.string.pin_forgot_message).setPositiveButton(R.string.pin_forgot_confirm, (dialogInterface, i) -> resetDevicePin()).setNegativeButton(R.string.pin_forgot_cancel, null).show();
    }

    private void resetDevicePin() {
        PinStore.clearPin(this);
        Intent intent = new Intent(this, MainActivity.class);
        // The PIN is already cleared at this point. MainActivity.EXTRA_WIPE is set to true for
        // MainActivity to act on, and clearing the task drops this screen.
        intent.putExtra(MainActivity.EXTRA_WIPE, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void enterApp() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
