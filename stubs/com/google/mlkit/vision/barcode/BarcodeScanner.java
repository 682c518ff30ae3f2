/*
 * Stand-in for ML Kit's barcode scanner, whose engine is native Android code: decodes the bitmap's
 * pixels with ZXing in the formats that the options name. ZXing finds a 1-D code on one row, so the
 * bounding box spans the rows on which the same value decodes again; rows that read another value
 * are misreads and are left out.
 */
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.MultiFormatUPCEANReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * ML Kit's BarcodeScanner is an interface obtained from BarcodeScanning.getClient; this stub is a
 * class built from its options.
 */
public class BarcodeScanner {

    private static final int[] FORMATS = {
            Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E};
    private static final BarcodeFormat[] ZXING_FORMATS = {
            BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E};

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    BarcodeScanner(BarcodeScannerOptions options) {
        List<BarcodeFormat> formats = new ArrayList<>();
        // Requested formats other than these four are dropped here, whereas ML Kit also reads
        // others such as QR codes.
        for (int format : options.formats) {
            for (int i = 0; i < FORMATS.length; i++) {
                if (FORMATS[i] == format) formats.add(ZXING_FORMATS[i]);
            }
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    /**
     * The task is already complete when returned, whereas ML Kit runs detection asynchronously.
     */
    public Task<List<Barcode>> process(InputImage image) {
        try {
            return Tasks.forResult(scan(image.getBitmapInternal()));
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    private List<Barcode> scan(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));

        Result whole;
        try {
            whole = new MultiFormatReader().decode(image, hints);
        } catch (NotFoundException e) {
            return Collections.emptyList();
        }

        float left = Float.MAX_VALUE, right = -Float.MAX_VALUE;
        float top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        List<ResultPoint> points = new ArrayList<>(List.of(whole.getResultPoints()));
        MultiFormatUPCEANReader rowReader = new MultiFormatUPCEANReader(hints);
        BitArray row = null;
        for (int y = 0; y < h; y++) {
            try {
                row = image.getBlackRow(y, row);
                Result again = rowReader.decodeRow(y, row, hints);
                if (again.getText().equals(whole.getText())) points.addAll(List.of(again.getResultPoints()));
            } catch (ReaderException e) {
                // this row does not read as a code
            }
        }
        for (ResultPoint p : points) {
            left = Math.min(left, p.getX());
            right = Math.max(right, p.getX());
            top = Math.min(top, p.getY());
            bottom = Math.max(bottom, p.getY());
        }
        Rect box = new Rect((int) left, (int) top, (int) Math.ceil(right), (int) bottom + 1);
        // At most one barcode is returned, whereas ML Kit returns every code it finds in the
        // image.
        return List.of(new Barcode(whole.getText(), toMlKit(whole.getBarcodeFormat()), box));
    }

    private static int toMlKit(BarcodeFormat format) {
        for (int i = 0; i < ZXING_FORMATS.length; i++) {
            if (ZXING_FORMATS[i] == format) return FORMATS[i];
        }
        throw new IllegalStateException("unexpected format " + format);
    }
}
