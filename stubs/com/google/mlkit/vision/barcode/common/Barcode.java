/*
 * Stand-in for ML Kit's Barcode (ML Kit runs only on Android devices): one decoded code with its
 * raw value, format and bounding box, and the format constants that the callers here use.
 */
package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;

public class Barcode {

    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;

    private final String rawValue;
    private final int format;
    private final Rect boundingBox;

    public Barcode(String rawValue, int format, Rect boundingBox) {
        this.rawValue = rawValue;
        this.format = format;
        this.boundingBox = boundingBox;
    }

    public String getRawValue() {
        return rawValue;
    }

    public int getFormat() {
        return format;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
