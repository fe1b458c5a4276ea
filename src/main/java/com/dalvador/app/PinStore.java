package com.dalvador.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Owns the local app-lock PIN.
 *
 * Security: the PIN is NEVER stored in plaintext. It is salted + PBKDF2-
 * HMAC-SHA1 hashed (120k iterations) in SharedPreferences (app-private,
 * cleared on uninstall). Comparison uses a constant-time equality check.
 *
 * Brute-force protection: after {@link #MAX_ATTEMPTS} consecutive wrong
 * entries the app is locked for {@link #LOCKOUT_MS}, and that lockout
 * survives process death (stored as an epoch deadline).
 */
final class PinStore {

    private static final String PREFS = "sc_app_lock";
    private static final String K_PIN = "pin_hash";       // "iter:saltB64:hashB64"
    private static final String K_ATTEMPTS = "attempts";
    private static final String K_LOCK_UNTIL = "lock_until";

    /**
     * checkPin rejects any other length before doing any hashing.
     */
    private static final int PIN_LENGTH = 6;

    private static final int MAX_ATTEMPTS = 5;
    /**
     * 15 × 60 × 1000 = 900000 ms.
     */
    private static final long LOCKOUT_MS = 15L * 60L * 1000L;   // 15 minutes

    /**
     * Each stored hash records its own count, so checkPin still verifies hashes made with an older
     * value.
     */
    private static final int ITERATIONS = 120000;
    private static final int SALT_BYTES = 16;
    private static final int KEY_BITS = 256;

    /** True once the user has unlocked the app in this process. In-memory
     *  only, so a new process starts locked. */
    private static volatile boolean sUnlocked = false;

    private PinStore() {}

    static boolean isUnlocked() { return sUnlocked; }
    static void setUnlocked(boolean unlocked) { sUnlocked = unlocked; }

    private static SharedPreferences prefs(@NonNull Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean hasPin(@NonNull Context ctx) {
        return prefs(ctx).contains(K_PIN);
    }

    /** Stores a fresh PIN (clears any prior state) and arms attempt tracking. */
    static void setPin(@NonNull Context ctx, @NonNull String pin) {
        // A fresh salt each time, so the same PIN never produces the same stored string.
        prefs(ctx).edit()
                .putString(K_PIN, hash(pin))
                .putInt(K_ATTEMPTS, 0)
                .putLong(K_LOCK_UNTIL, 0L)
                .apply();
    }

    /** @return true when {@code pin} matches the stored PIN. */
    static boolean checkPin(@NonNull Context ctx, @NonNull String pin) {
        String stored = prefs(ctx).getString(K_PIN, null);
        if (stored == null) return false;
        if (pin == null || pin.length() != PIN_LENGTH) return false;
        try {
            String[] parts = stored.split(":");
            if (parts.length != 3) return false;
            int iter = Integer.parseInt(parts[0]);
            byte[] salt = Base64.decode(parts[1], Base64.NO_WRAP);
            byte[] expected = Base64.decode(parts[2], Base64.NO_WRAP);
            // The key length comes from the stored hash: 32 bytes gives 256 bits.
            byte[] actual = pbkdf2(pin, salt, iter, expected.length * 8);
            // Constant-time comparison, so the match time does not depend on where the bytes
            // differ.
            return MessageDigest.isEqual(expected, actual);
        } catch (Throwable t) {
            // A malformed stored value or a decode error counts as a mismatch.
            return false;
        }
    }

    /** Removes the PIN, resets attempt tracking and re-locks the app. */
    static void clearPin(@NonNull Context ctx) {
        prefs(ctx).edit().remove(K_PIN).putInt(K_ATTEMPTS, 0).putLong(K_LOCK_UNTIL, 0L).apply();
        sUnlocked = false;
    }

    /** Registers one failed attempt; arms lockout at the threshold. Returns the
     *  stored lockout deadline in epoch ms (in the past unless locked). */
    static long registerFailure(@NonNull Context ctx) {
        SharedPreferences p = prefs(ctx);
        long now = System.currentTimeMillis();
        long lockUntil = p.getLong(K_LOCK_UNTIL, 0L);
        // Failures during a lockout add no attempts and return the running deadline.
        if (lockUntil > now) return lockUntil; // already locked
        int attempts = p.getInt(K_ATTEMPTS, 0) + 1;
        if (attempts >= MAX_ATTEMPTS) {
            lockUntil = now + LOCKOUT_MS;
            // The counter resets when the lock is armed. The 5th failure at time t locks until t +
            // 900000 ms, and the user then gets 5 fresh attempts.
            p.edit().putInt(K_ATTEMPTS, 0).putLong(K_LOCK_UNTIL, lockUntil).apply();
        } else {
            p.edit().putInt(K_ATTEMPTS, attempts).apply();
        }
        return lockUntil;
    }

    /** ms remaining in an active lockout, or 0. */
    static long lockRemaining(@NonNull Context ctx) {
        long until = prefs(ctx).getLong(K_LOCK_UNTIL, 0L);
        long rem = until - System.currentTimeMillis();
        // Clamped so an expired or unset deadline reads as 0.
        return rem > 0 ? rem : 0;
    }

    /** Attempts left before lockout (for UI hint). */
    static int attemptsLeft(@NonNull Context ctx) {
        int used = prefs(ctx).getInt(K_ATTEMPTS, 0);
        // Reads 5 right after a lockout is armed, because the counter was reset.
        return Math.max(0, MAX_ATTEMPTS - used);
    }

    // ---- hashing ----------------------------------------------------------

    private static String hash(@NonNull String pin) {
        byte[] salt = new byte[SALT_BYTES];
        new SecureRandom().nextBytes(salt);
        byte[] hash = pbkdf2(pin, salt, ITERATIONS, KEY_BITS);
        return ITERATIONS + ":"
                + Base64.encodeToString(salt, Base64.NO_WRAP) + ":"
                + Base64.encodeToString(hash, Base64.NO_WRAP);
    }

    private static byte[] pbkdf2(String pin, byte[] salt, int iterations, int keyBits) {
        try {
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, iterations, keyBits);
            SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return f.generateSecret(spec).getEncoded();
        } catch (Throwable t) {
            // Unchecked, so setPin() propagates it, while checkPin() catches it and returns false.
            throw new IllegalStateException("PBKDF2 unavailable", t);
        }
    }
}
