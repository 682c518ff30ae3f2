/*
 * The library's example: `mvn -B test -Dtest=CropExample -Dimage=<photo>` runs the crop pipeline
 * on the named image under Robolectric as an app would call it, prints what comes back, writes the
 * cover as <photo>-cover.png beside it and prints the corners that OpenCVEdgeDetector finds. It is
 * named so that the default test pass leaves it out.
 */
package com.galmenix.capimageutils;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropExample {

    @Test
    public void run() throws Exception {
        String path = System.getProperty("image");
        if (path == null) throw new IllegalArgumentException("name a photo with -Dimage=<file>");
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) throw new IllegalArgumentException("cannot decode " + path);

        ComicCoverCropper.CropResult result = cropAndWait(bitmap);
        System.out.println("coverImage: " + size(result.coverImage));
        System.out.println("textRecognitionImage: " + size(result.textRecognitionImage));
        System.out.println("primaryBarcode: " + result.primaryBarcode);
        System.out.println("supplementalBarcode: " + result.supplementalBarcode);
        System.out.println("barcodeText: " + result.barcodeText);

        File cover = new File(path.replaceFirst("(\\.[^./]*)?$", "-cover.png"));
        try (OutputStream out = new FileOutputStream(cover)) {
            result.coverImage.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("cover written to " + cover);
        System.out.println("OpenCVEdgeDetector corners (TL, TR, BR, BL): "
                + Arrays.deepToString(OpenCVEdgeDetector.detect(bitmap)));
    }

    /** Calls cropComicCover as an app does and runs the main looper until the callback comes. */
    static ComicCoverCropper.CropResult cropAndWait(Bitmap bitmap) throws InterruptedException {
        ComicCoverCropper.CropResult[] delivered = new ComicCoverCropper.CropResult[1];
        ComicCoverCropper.cropComicCover(bitmap, RuntimeEnvironment.getApplication(), result -> delivered[0] = result);
        long deadline = System.currentTimeMillis() + 300_000;
        while (delivered[0] == null) {
            if (System.currentTimeMillis() > deadline) throw new IllegalStateException("no callback");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return delivered[0];
    }

    private static String size(Bitmap bitmap) {
        return bitmap == null ? "null" : bitmap.getWidth() + "x" + bitmap.getHeight();
    }
}
