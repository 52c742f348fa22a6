/*
 * Stand-in for ML Kit's code scanner entry point (com.google.mlkit.vision.codescanner, served only from
 * Google's Maven repository). The camera is a device, so the scanner asks for the code's text instead.
 */
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public class GmsBarcodeScanning {

    public static GmsBarcodeScanner getClient(Context context) {
        return new GmsBarcodeScanner(context);
    }
}
