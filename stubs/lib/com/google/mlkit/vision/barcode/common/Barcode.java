/*
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode (served only from Google's Maven
 * repository): a scanned code and its text.
 */
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
