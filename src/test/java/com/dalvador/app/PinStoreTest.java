/*
 * Unit checks on PinStore: the stored PIN value, attempt counting and lock timing, plus the
 * countdown formatter in EnterPinActivity, which is reached by reflection because the test cannot
 * call it directly. storeRaw writes straight into the preference file and key that PinStore reads,
 * so malformed stored values can be tried.
 */
package com.dalvador.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class PinStoreTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private void storeRaw(String value) {
        // commit writes at once, so the next checkPin reads the new value.
        app.getSharedPreferences("sc_app_lock", 0).edit().putString("pin_hash", value).commit();
    }

    @Test
    public void checkPinRefusesWrongPinsWrongLengthsAndMalformedHashes() {
        assertFalse(PinStore.checkPin(app, "123456"));
        PinStore.setPin(app, "123456");
        String first = app.getSharedPreferences("sc_app_lock", 0).getString("pin_hash", null);
        PinStore.setPin(app, "123456");
        // Storing the same digits twice yields different values, so stored strings cannot be
        // compared to test a PIN.
        assertNotEquals(first, app.getSharedPreferences("sc_app_lock", 0).getString("pin_hash", null));

        assertTrue(PinStore.checkPin(app, "123456"));
        assertFalse(PinStore.checkPin(app, "123457"));
        // Five- and seven-digit inputs are refused, even when they share digits with the right
        // PIN.
        assertFalse(PinStore.checkPin(app, "12345"));
        assertFalse(PinStore.checkPin(app, "1234567"));
        // A value with two fields, and one whose fields fail to decode, both make checkPin return
        // false rather than throw.
        storeRaw("120000:onlytwo");
        assertFalse(PinStore.checkPin(app, "123456"));
        storeRaw("many:not-base64!:x");
        assertFalse(PinStore.checkPin(app, "123456"));
    }

    @Test
    public void fifthFailureArmsAFifteenMinuteLockThatFurtherFailuresDoNotExtend() {
        PinStore.setPin(app, "123456");
        // The first four failures return 0, meaning no lock, and the count falls from 5 to 1.
        for (int i = 0; i < 4; i++) assertEquals(0L, PinStore.registerFailure(app));
        assertEquals(1, PinStore.attemptsLeft(app));
        assertEquals(0L, PinStore.lockRemaining(app));

        // The fifth failure returns the deadline. With the clock unchanged, lockRemaining is the
        // full 15 × 60 × 1000 = 900000 ms, and attempts are reset to 5.
        long deadline = PinStore.registerFailure(app);
        assertEquals(15 * 60 * 1000L, PinStore.lockRemaining(app));
        assertEquals(5, PinStore.attemptsLeft(app));
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 60_000);
        // A failure one minute into the lock returns the same deadline, so failures during the
        // lock do not push it back.
        assertEquals(deadline, PinStore.registerFailure(app));
        assertEquals(5, PinStore.attemptsLeft(app));

        SystemClock.setCurrentTimeMillis(deadline);
        // At the deadline itself the remaining time is 0.
        assertEquals(0L, PinStore.lockRemaining(app));
        PinStore.setUnlocked(true);
        // clearPin also drops the unlocked flag.
        PinStore.clearPin(app);
        assertFalse(PinStore.hasPin(app));
        assertFalse(PinStore.isUnlocked());
    }

    @Test
    public void countdownRoundsUpToTheNextSecond() throws Exception {
        Method format = EnterPinActivity.class.getDeclaredMethod("formatDuration", long.class);
        format.setAccessible(true);
        // 900000 ms gives 15:00. 61001 ms is just over 61 s and rounds up to 62 s, which gives
        // 1:02. 1 ms rounds up to 0:01, so 0:00 never shows while any lock time is left.
        assertEquals("15:00", format.invoke(null, 900_000L));
        assertEquals("1:02", format.invoke(null, 61_001L));
        assertEquals("0:01", format.invoke(null, 1L));
    }
}
