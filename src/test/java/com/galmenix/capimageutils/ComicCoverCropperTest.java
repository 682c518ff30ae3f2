/*
 * Robolectric tests of the cover crop pipeline on pictures drawn with Canvas. A light cover
 * carries a UPC-A code made by ZXing, loose digits and a line of text, or a slab carries a label;
 * the picture is turned a few degrees onto a larger dark background to look like a photo. It then
 * goes through CropExample.cropAndWait, and the tests check the returned image sizes to within 3%,
 * the codes and the text. Two further tests check the callback for a null bitmap and check
 * OpenCVEdgeDetector on a drawn quad and on a blank image.
 */
package com.galmenix.capimageutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.UPCAWriter;

import org.junit.Test;
import org.opencv.android.OpenCVLoader;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ComicCoverCropperTest {

    /**
     * Dark background and light page: every picture here is light drawn on dark, which gives the
     * cover edges their contrast.
     */
    private static final int DARK = 0xFF1E1E24;
    private static final int LIGHT = 0xFFF2EEE4;

    private static Paint textPaint(float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF000000);
        paint.setTextSize(size);
        return paint;
    }

    /** An upright cover holding a UPC-A code, its supplement's digits beside it and a line of text. */
    private static Bitmap coverWithBarcode() throws Exception {
        // 646x1000 is the size the first test expects back for the cover, to within 3%.
        Bitmap cover = Bitmap.createBitmap(646, 1000, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cover);
        canvas.drawColor(LIGHT);
        // The writer adds the check digit to these 11 digits. Odd places give 0+5+7+0+0+1=13,
        // times 3 is 39, and even places give 7+9+6+0+0=22, so 61 needs 9 to reach 70. That gives
        // the 075976000019 asserted below. Width and height 0 ask for the smallest matrix, one
        // pixel per module, so row 0 holds every bar.
        BitMatrix bars = new UPCAWriter().encode("07597600001", BarcodeFormat.UPC_A, 0, 0);
        Paint black = new Paint();
        black.setColor(0xFF000000);
        // Each module becomes 3 pixels wide, and the bars fill y 800 to 930 starting at x 40.
        int left = 40, top = 800, module = 3, height = 130;
        for (int x = 0; x < bars.getWidth(); x++) {
            if (bars.get(x, 0)) canvas.drawRect(left + x * module, top, left + (x + 1) * module, top + height, black);
        }
        // Only text is drawn here, with no supplement bars, yet the first test expects these
        // digits back as supplementalBarcode.
        canvas.drawText("00111", 390, top + 40, textPaint(34));
        // Drawn above the bars at y 760; the first test expects barcodeText to start with it.
        canvas.drawText("DIRECT EDITION", 60, top - 40, textPaint(34));
        return cover;
    }

    /** The picture as a photo: turned a little about the centre of a larger dark background. */
    private static Bitmap photographed(Bitmap picture, int width, int height, float degrees) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(DARK);
        // Turning about the photo's centre keeps the picture centred, so only its corners move off
        // the axes.
        canvas.rotate(degrees, width / 2f, height / 2f);
        canvas.drawBitmap(picture, (width - picture.getWidth()) / 2f, (height - picture.getHeight()) / 2f,
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return photo;
    }

    private static Bitmap slab() {
        Bitmap slab = Bitmap.createBitmap(560, 1000, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(slab);
        canvas.drawColor(LIGHT);
        canvas.drawText("CGC", 40, 70, textPaint(56));
        canvas.drawText("UNIVERSAL GRADE", 40, 150, textPaint(34));
        return slab;
    }

    @Test
    public void photoIsWarpedToTheCoverWithItsCodesAndText() throws Exception {
        // At 4 degrees the 646x1000 cover still fits inside 1200x1600 with a dark margin on every
        // side.
        Bitmap photo = photographed(coverWithBarcode(), 1200, 1600, 4f);
        ComicCoverCropper.CropResult result = CropExample.cropAndWait(photo);
        // A delta of 646 * 0.03, about 19 pixels, allows for the corners found after the rotation.
        assertEquals(646, result.coverImage.getWidth(), 646 * 0.03);
        assertEquals(1000, result.coverImage.getHeight(), 1000 * 0.03);
        // For a cover without a slab label, both fields must be the very same Bitmap object.
        assertSame(result.coverImage, result.textRecognitionImage);
        assertEquals("075976000019", result.primaryBarcode);
        assertEquals("00111", result.supplementalBarcode);
        assertTrue(result.barcodeText, result.barcodeText.startsWith("DIRECT EDITION"));
    }

    @Test
    public void plainImageFallsBackToTheCentredCrop() throws Exception {
        Bitmap plain = Bitmap.createBitmap(1000, 1500, Bitmap.Config.ARGB_8888);
        plain.eraseColor(LIGHT);
        ComicCoverCropper.CropResult result = CropExample.cropAndWait(plain);
        assertEquals(650, result.coverImage.getWidth());
        assertEquals(1006, result.coverImage.getHeight());
        assertNull(result.primaryBarcode);
    }

    @Test
    public void slabLosesItsLabelInTheCoverOnly() throws Exception {
        Bitmap photo = photographed(slab(), 1000, 1400, 3f);
        ComicCoverCropper.CropResult result = CropExample.cropAndWait(photo);
        // The text image keeps the whole slab, about 1000 pixels high.
        assertEquals(1000, result.textRecognitionImage.getHeight(), 1000 * 0.03);
        int cut = result.textRecognitionImage.getHeight() - result.coverImage.getHeight();
        // The cover drops about 15 to 18 percent of the 1000-pixel slab, the band that holds the
        // drawn label.
        assertTrue("cut " + cut, cut >= 150 && cut <= 180);
    }

    @Test
    public void nullBitmapCallsBackAtOnceWithNulls() {
        ComicCoverCropper.CropResult[] delivered = new ComicCoverCropper.CropResult[1];
        // This overload takes no Context; the result is checked straight after the call without
        // running the looper, so it must arrive during the call.
        ComicCoverCropper.cropComicCover(null, result -> delivered[0] = result);
        assertNotNull(delivered[0]);
        assertNull(delivered[0].coverImage);
        assertNull(delivered[0].textRecognitionImage);
        assertNull(delivered[0].primaryBarcode);
    }

    @Test
    public void edgeDetectorFindsTheDrawnQuadAndNothingOnABlankImage() throws Exception {
        // OpenCV's native code has to load before detect can run.
        assertTrue(OpenCVLoader.initLocal());
        // TL, TR, BR, BL of a tilted quad; detect must return them in this order, each within 8
        // pixels.
        double[][] corners = {{220, 160}, {800, 220}, {760, 1160}, {180, 1100}};
        Bitmap image = Bitmap.createBitmap(1000, 1300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(DARK);
        Path path = new Path();
        path.moveTo((float) corners[0][0], (float) corners[0][1]);
        for (int i = 1; i < 4; i++) path.lineTo((float) corners[i][0], (float) corners[i][1]);
        path.close();
        Paint light = new Paint();
        light.setColor(LIGHT);
        canvas.drawPath(path, light);

        double[][] found = OpenCVEdgeDetector.detect(image);
        for (int i = 0; i < 4; i++) {
            assertEquals(corners[i][0], found[i][0], 8);
            assertEquals(corners[i][1], found[i][1], 8);
        }
        // With the quad erased there is no edge left, and detect must give null.
        image.eraseColor(DARK);
        assertNull(OpenCVEdgeDetector.detect(image));
    }
}
