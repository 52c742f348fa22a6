/*
 * Stand-in for ML Kit's GmsBarcodeScanner (com.google.mlkit.vision.codescanner, served only from Google's
 * Maven repository). The camera is a device: startScan asks for the code's text in a dialog, as the
 * scanner's own screen would read it, and hands it on as the Barcode's raw value; Cancel hands on nothing.
 */
package com.google.mlkit.vision.codescanner;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.ArrayList;
import java.util.List;

public class GmsBarcodeScanner {
    private final Context context;

    GmsBarcodeScanner(Context context) {
        this.context = context;
    }

    public Task<Barcode> startScan() {
        final List<OnSuccessListener<? super Barcode>> listeners = new ArrayList<>();
        final EditText code = new EditText(context);
        new AlertDialog.Builder(context)
                .setTitle("Scan code")
                .setView(code)
                .setPositiveButton("OK", (dialog, which) -> {
                    Barcode barcode = new Barcode(code.getText().toString());
                    for (OnSuccessListener<? super Barcode> listener : listeners)
                        listener.onSuccess(barcode);
                })
                .setNegativeButton("Cancel", null)
                .show();
        return new Task<Barcode>() {
            @Override
            public Task<Barcode> addOnSuccessListener(OnSuccessListener<? super Barcode> listener) {
                // A listener added after OK is never called; a real Task calls it at once.
                listeners.add(listener);
                return this;
            }
        };
    }
}
