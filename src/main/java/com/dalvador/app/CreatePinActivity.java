/*
 * First-run setup that asks for a new PIN twice and saves it only when both entries match.
 * firstEntry holds the stage: null means the first entry and anything else means the confirmation.
 * A mismatch sends the user back to the first stage.
 */
package com.dalvador.app;

import android.content.Intent;
import android.os.Bundle;

public class CreatePinActivity extends BasePinActivity {
    private String firstEntry;

    @Override
    protected String getTitleText() {
        return getString(R.string.pin_create_title);
    }

    @Override
    protected String getSubtitleText() {
        return getString(R.string.pin_create_subtitle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a PIN already stored, setup is skipped and this screen finishes at once. MainActivity
        // then asks for that PIN unless this launch is already unlocked.
        if (PinStore.hasPin(this)) {
            enterApp();
        }
    }

    @Override
    protected void onPinEntered(String pin) {
        if (this.firstEntry == null) {
            this.firstEntry = pin;
            // The buffer must be emptied here, or BasePinActivity would ignore the digits of the
            // confirmation.
            resetEntry();
            clearMessage();
            setStage(getString(R.string.pin_confirm_title), getString(R.string.pin_confirm_subtitle));
        } else if (this.firstEntry.equals(pin)) {
            PinStore.setPin(this, pin);
            PinStore.setUnlocked(true);
            enterApp();
        } else {
            // A mismatch discards both entries, so the user starts over from the first stage.
            this.firstEntry = null;
            resetEntry();
            setStage(getTitleText(), getSubtitleText());
            showMessage(getString(R.string.pin_mismatch));
            shakeDots();
        }
    }

    private void enterApp() {
        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task removes this screen from the back stack, so pressing Back in
        // MainActivity does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
