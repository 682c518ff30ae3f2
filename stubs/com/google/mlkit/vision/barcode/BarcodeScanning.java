/*
 * Stand-in for ML Kit's BarcodeScanning entry point (ML Kit runs only on Android devices).
 */
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
