package com.lordalin.capacitor.biometricauth;

public final class R {

    private R() {
    }
}
