/*
 * Stand-in for ML Kit's InputImage (ML Kit runs only on Android devices): holds the bitmap that a
 * scanner or recognizer stand-in reads. The callers here pass a rotation of 0, which is how the
 * bitmap is read.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {

    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
