/*
 * Turns a photographed comic cover into a cropped, upright cover image plus UPC/EAN barcode data.
 * All work runs on one background thread, and the result is handed back on the main thread. The
 * code first looks for a four-corner outline through the DocQuad model path, then through
 * OpenCVEdgeDetector. If it finds an outline it perspective-warps the image; if not, it takes a
 * fixed centered crop. Warped images then go through a slab-label check that may cut off the top
 * label, and barcodes are scanned in shrinking bottom-left regions. Text around a found barcode is
 * read for a supplemental code and descriptor text, and the ML Kit clients, application context
 * and OpenCV flag are static and shared by every call.
 */
package com.galmenix.capimageutils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.core.Size;

/**
 * Full comic cover cropping pipeline.
 *
 * Pipeline: DocQuadNet (or OpenCV fallback) → perspective warp → slab check →
 *           center crop fallback → barcode scan on final image.
 *
 * Returns two images:
 *   - coverImage: final cropped cover (may be slab-label-removed)
 *   - textRecognitionImage: the image to run text recognition on (before slab removal)
 *
 * Barcodes are scanned on the final coverImage (post slab-removal).
 *
 * Usage:
 *   ComicCoverCropper.cropComicCover(bitmap, context, result -> {
 *       Bitmap image = result.coverImage;
 *   });
 */
public class ComicCoverCropper {

    private static final String TAG = "ComicCoverCropper";

    // Model asset
    private static final String MODEL_ASSET_PATH = "docquad/docquadnet256_trained_opset17.ort";

    // Comic cover aspect ratio (width / height)
    private static final float COMIC_COVER_ASPECT = 0.646f;

    // Slab detection constants
    private static final float SLAB_ASPECT = 0.575f;
    /**
     * Fraction of the image height added below the lowest label text block when choosing the cut
     * line; at 0.0 the cut falls exactly on the block bottom.
     */
    private static final float SLAB_BOUNDARY_MARGIN = 0.0f;
    /**
     * Share of the warped image height searched for label text; a 1000-pixel-high image gives a
     * 180-pixel top strip.
     */
    private static final float SLAB_LABEL_SEARCH_FRACTION = 0.18f;
    /**
     * The top strip must yield at least this many OCR text blocks before keywords are even
     * checked.
     */
    private static final int SLAB_MIN_LABEL_TEXT_BLOCKS = 2;
    /**
     * Height-to-width gate for the slab check; a cover at COMIC_COVER_ASPECT has a ratio of about
     * 1.548, so it also passes, and the OCR keyword test is what decides.
     */
    private static final float SLAB_MIN_HEIGHT_TO_WIDTH = 1.5f;

    // Slab label keywords — require at least one to confirm slab
    private static final String[] SLAB_KEYWORDS = {"CGC", "CBCS", "PGX", "PGCX", "EGS", "HALO", "UNIVERSAL", "SIGNATURE SERIES"};

    // Shared resources
    private static volatile com.google.mlkit.vision.barcode.BarcodeScanner barcodeScanner;
    /**
     * Both ML Kit clients are created lazily on first use and then reused by every later scan and
     * OCR call; they are never closed here.
     */
    private static volatile com.google.mlkit.vision.text.TextRecognizer textRecognizer;
    /**
     * Application context from the latest call that supplied one; a call with a null context
     * leaves the earlier value in place, and while it is still null detectWithDocQuad returns null
     * at once, so only the OpenCV or center-crop paths run.
     */
    private static volatile android.content.Context appContext;
    /**
     * A single worker thread runs pipelines one at a time in submission order, which also keeps
     * the blocking Tasks.await calls off the main thread, where that library method refuses to
     * block.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts each finished result to the main looper so callbacks run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written only from the worker thread in initOpenCV; while false, the OpenCV edge fallback is
     * skipped and perspectiveWarp uses the android.graphics.Matrix path.
     */
    private static volatile boolean opencvInitialized = false;

    /**
     * Built on first call with only EAN-13, EAN-8, UPC-E and UPC-A enabled; scanForBarcode filters
     * to the same four formats again, so widening the options here alone would not let other
     * formats through.
     */
    private static com.google.mlkit.vision.barcode.BarcodeScanner getBarcodeScanner() {
        if (barcodeScanner == null) {
            com.google.mlkit.vision.barcode.BarcodeScannerOptions options =
                    new com.google.mlkit.vision.barcode.BarcodeScannerOptions.Builder()
                            .setBarcodeFormats(
                                    com.google.mlkit.vision.barcode.common.Barcode.FORMAT_EAN_13,
                                    com.google.mlkit.vision.barcode.common.Barcode.FORMAT_EAN_8,
                                    com.google.mlkit.vision.barcode.common.Barcode.FORMAT_UPC_E,
                                    com.google.mlkit.vision.barcode.common.Barcode.FORMAT_UPC_A)
                            .build();
            barcodeScanner = com.google.mlkit.vision.barcode.BarcodeScanning.getClient(options);
        }
        return barcodeScanner;
    }

    /**
     * Latin-script recognizer shared by slab label detection in runTextRecognition and
     * barcode-area OCR in runOCR.
     */
    private static com.google.mlkit.vision.text.TextRecognizer getTextRecognizer() {
        if (textRecognizer == null) {
            textRecognizer = com.google.mlkit.vision.text.TextRecognition.getClient(
                    com.google.mlkit.vision.text.latin.TextRecognizerOptions.DEFAULT_OPTIONS);
        }
        return textRecognizer;
    }

    /**
     * Value passed to CropCallback: coverImage and textRecognitionImage are the same bitmap except
     * when a slab label was cut off, in which case textRecognitionImage is the full warped image
     * with the label; each barcode field is null when nothing was found.
     */
    public static class CropResult {
        public final android.graphics.Bitmap coverImage;
        public final android.graphics.Bitmap textRecognitionImage;
        public final String primaryBarcode;
        public final String supplementalBarcode;
        public final String barcodeText;

        public CropResult(android.graphics.Bitmap coverImage, android.graphics.Bitmap textRecognitionImage,
                          String primaryBarcode, String supplementalBarcode, String barcodeText) {
            this.coverImage = coverImage;
            this.textRecognitionImage = textRecognitionImage;
            this.primaryBarcode = primaryBarcode;
            this.supplementalBarcode = supplementalBarcode;
            this.barcodeText = barcodeText;
        }
    }

    /**
     * Called once per cropComicCover call, on the main thread after the pipeline, or synchronously
     * on the caller's thread when the source is null.
     */
    public interface CropCallback {
        void onResult(CropResult result);
    }

    /**
     * Run the full cropping pipeline asynchronously.
     */
    public static void cropComicCover(android.graphics.Bitmap src, CropCallback callback) {
        // Without a context the DocQuad step can still run if an earlier call stored one in
        // appContext.
        cropComicCover(src, null, callback);
    }

    /**
     * Run the full cropping pipeline asynchronously with an optional Context for model loading.
     */
    public static void cropComicCover(android.graphics.Bitmap src, android.content.Context context, CropCallback callback) {
        // A null source skips the worker entirely: the callback fires immediately on the calling
        // thread with every field null.
        if (src == null) {
            callback.onResult(new CropResult(src, src, null, null, null));
            return;
        }
        // Storing the application context rather than the given one keeps no shorter-lived context
        // in the static field.
        if (context != null) appContext = context.getApplicationContext();

        executor.execute(() -> {
            // OpenCV is loaded on the worker before the pipeline because runPipeline and
            // perspectiveWarp read opencvInitialized to choose between OpenCV and android.graphics
            // paths.
            initOpenCV();
            CropResult result = runPipeline(src);
            // The result is only delivered through mainHandler after the pipeline finishes, so the
            // callback never runs while that pipeline is still working.
            mainHandler.post(() -> callback.onResult(result));
        });
    }

    /**
     * Calls OpenCVLoader.initLocal until it succeeds once; after a failure the flag stays false
     * and the next pipeline run tries again.
     */
    private static void initOpenCV() {
        if (!opencvInitialized) {
            boolean initialized = org.opencv.android.OpenCVLoader.initLocal();
            android.util.Log.d(TAG, "OpenCV init: " + initialized);
            opencvInitialized = initialized;
        }
    }

    /**
     * Tries, in order, a DocQuad quad, an OpenCV quad, a perspective warp and finally a center
     * crop; each detector's failures are caught and logged, and control moves to the next step.
     */
    private static CropResult runPipeline(android.graphics.Bitmap src) {
        android.util.Log.d(TAG, String.format("Pipeline: %dx%d", src.getWidth(), src.getHeight()));

        // Step 1: Try DocQuadNet quad detection
        double[][] quad = null;
        try {
            quad = detectWithDocQuad(src);
            if (quad != null) android.util.Log.d(TAG, "DocQuad detected a valid quad");
        } catch (Throwable t) {
            android.util.Log.e(TAG, "DocQuad detection failed", t);
        }

        // Step 2: If no quad, try OpenCV edge detection fallback
        if (quad == null && opencvInitialized) {
            try {
                quad = OpenCVEdgeDetector.detect(src);
                if (quad != null) android.util.Log.d(TAG, "OpenCV fallback detected a valid quad");
            } catch (Throwable t) {
                android.util.Log.e(TAG, "OpenCV detection failed", t);
            }
        }

        // Step 3: If we have a quad, perspective warp
        if (quad != null) {
            android.graphics.Bitmap warped = perspectiveWarp(src, quad);
            // A null warp, from a zero-size target or both warp paths failing, drops to the center
            // crop rather than returning the source.
            if (warped != null) {
                android.util.Log.d(TAG, String.format("Perspective-corrected crop: %dx%d", warped.getWidth(), warped.getHeight()));
                return finalize(warped, src);
            }
        }

        // Step 4: Fallback to center crop
        android.util.Log.d(TAG, "Falling back to center crop");
        // The center-crop path skips the slab check; like finalize, it rescans the full source for
        // barcodes when the cropped region yields no primary code.
        android.graphics.Bitmap centered = centerCrop(src);
        BarcodeResult barcodeResult = detectBarcodes(centered);
        if (barcodeResult.primary == null) {
            barcodeResult = detectBarcodes(src);
        }
        return new CropResult(centered, centered, barcodeResult.primary, barcodeResult.supplemental, barcodeResult.barcodeText);
    }

    // ================================================================
    //  DocQuad quad detection (ORT inference + postprocessing)
    // ================================================================

    private static double[][] detectWithDocQuad(android.graphics.Bitmap src) {
        // Without a stored context the model cannot be loaded, so this step yields no quad.
        if (appContext == null) return null;

        int srcW = src.getWidth();
        int srcH = src.getHeight();
        if (srcW <= 0 || srcH <= 0) return null;

        try {
            // 1. Compute letterbox geometry
            DocQuadLetterbox geo = DocQuadLetterbox.create(srcW, srcH, 256, 256);

            // 2. Render letterboxed 256x256 image
            android.graphics.Bitmap letterboxed = renderLetterbox256(src, geo);

            // 3. Convert to NCHW float [0,1]
            float[] input = bitmapToNchwFloat01(letterboxed);
            // The letterboxed copy is recycled as soon as its pixels are in the float array, which
            // is all inference needs.
            letterboxed.recycle();

            // 4. Run ORT inference
            DocQuadOrtRunner runner = DocQuadOrtRunner.getInstance(appContext, MODEL_ASSET_PATH);
            float[] rawOutput = runner.run(input);

            // 5. Postprocess: decode quad, score, unwarp to original coords
            DocQuadPostprocessor.Result dqResult = DocQuadPostprocessor.postprocess(rawOutput, geo);

            // A null result or a missing chosen quad means there is no usable outline.
            if (dqResult == null || dqResult.chosenQuadOriginal == null) {
                return null;
            }

            double[][] quad = dqResult.chosenQuadOriginal;
            android.util.Log.d(TAG, String.format("DocQuad result: source=%s, penaltyCorners=%.1f, penaltyMask=%.1f",
                    dqResult.chosenSource, dqResult.penaltyCorners, dqResult.penaltyMask));

            // Validate quad plausibility
            if (!isValidQuadForCropping(quad, srcW, srcH)) {
                android.util.Log.d(TAG, "DocQuad quad failed validation");
                return null;
            }

            return quad;
        } catch (Throwable t) {
            android.util.Log.e(TAG, "DocQuad inference failed", t);
            return null;
        }
    }

    /**
     * Accepts a quad only if it has four finite points, each at most 10% outside the image on
     * either axis, encloses 5% to 92% of the image area, and is not self-intersecting and is
     * convex. For 1000x800: x in [-100, 1100], y in [-80, 880], area in [40,000, 736,000] square
     * pixels.
     */
    private static boolean isValidQuadForCropping(double[][] quad, int imgW, int imgH) {
        if (quad == null || quad.length != 4) return false;
        for (double[] pt : quad) {
            if (pt == null || pt.length != 2) return false;
            if (!Double.isFinite(pt[0]) || !Double.isFinite(pt[1])) return false;
            if (pt[0] < -imgW * 0.1 || pt[0] > imgW * 1.1) return false;
            if (pt[1] < -imgH * 0.1 || pt[1] > imgH * 1.1) return false;
        }
        double area = DocQuadScore.areaAbs(quad);
        double imgArea = (double) imgW * imgH;
        if (area < imgArea * 0.05 || area > imgArea * 0.92) return false;
        if (DocQuadScore.selfIntersects(quad)) return false;
        if (!DocQuadScore.isConvex(quad)) return false;
        return true;
    }

    // ================================================================
    //  Letterbox rendering (black background)
    // ================================================================

    private static android.graphics.Bitmap renderLetterbox256(android.graphics.Bitmap src, DocQuadLetterbox geo) {
        // Fixed 256x256 ARGB canvas; any area not covered by the scaled source stays black.
        android.graphics.Bitmap dst = android.graphics.Bitmap.createBitmap(256, 256, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(dst);

        // Fill with pure black
        canvas.drawColor(android.graphics.Color.BLACK);

        // Draw source image at computed position
        float dstLeft = (float) geo.offsetX;
        float dstTop = (float) geo.offsetY;
        // Both edges use the same geo.scale, so the drawn image keeps the source aspect ratio;
        // with a scale of 256/1500 a 1000x1500 source draws as about 170.7x256.
        float dstRight = (float) (geo.offsetX + geo.srcW * geo.scale);
        float dstBottom = (float) (geo.offsetY + geo.srcH * geo.scale);

        android.graphics.RectF dstRect = new android.graphics.RectF(dstLeft, dstTop, dstRight, dstBottom);
        // A null source rect draws the whole bitmap, scaled into dstRect.
        canvas.drawBitmap(src, null, dstRect, null);

        return dst;
    }

    // ================================================================
    //  Bitmap → NCHW float [0,1]
    // ================================================================

    private static float[] bitmapToNchwFloat01(android.graphics.Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // Output is channel-planar: R in [0, plane), G in [plane, 2*plane), B in [2*plane,
        // 3*plane); for 256x256 that is 65,536 values per plane and 196,608 in all.
        int plane = h * w;
        float[] out = new float[3 * plane];
        int[] pixels = new int[plane];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int idx = y * w + x;
                int c = pixels[idx];
                // Alpha is dropped; pixel 0xFF804020 gives R 128/255 ≈ 0.502, G 64/255 ≈ 0.251, B
                // 32/255 ≈ 0.125.
                out[idx] = ((c >> 16) & 0xFF) / 255.0f;           // R
                out[plane + idx] = ((c >> 8) & 0xFF) / 255.0f;    // G
                out[2 * plane + idx] = (c & 0xFF) / 255.0f;       // B
            }
        }
        return out;
    }

    // ================================================================
    //  Perspective warp (OpenCV-optional)
    // ================================================================

    private static android.graphics.Bitmap perspectiveWarp(android.graphics.Bitmap src, double[][] quad) {
        // Without OpenCV, goes straight to the Matrix-based warp.
        if (!opencvInitialized) return perspectiveWarpFallback(src, quad);

        // Convert Bitmap to OpenCV Mat
        org.opencv.core.Mat srcMat = new org.opencv.core.Mat();
        try {
            org.opencv.android.Utils.bitmapToMat(src, srcMat);

            // quad = [[tl_x, tl_y], [tr_x, tr_y], [br_x, br_y], [bl_x, bl_y]]
            org.opencv.core.Size targetSize = computeTargetSize(quad);
            int targetWidth = (int) targetSize.width;
            int targetHeight = (int) targetSize.height;
            // A degenerate quad with a zero-length width or height returns null here instead of
            // trying the fallback.
            if (targetWidth <= 0 || targetHeight <= 0) return null;

            org.opencv.core.MatOfPoint2f srcQuad = new org.opencv.core.MatOfPoint2f(
                    new org.opencv.core.Point(quad[0][0], quad[0][1]),  // tl
                    new org.opencv.core.Point(quad[1][0], quad[1][1]),  // tr
                    new org.opencv.core.Point(quad[2][0], quad[2][1]),  // br
                    new org.opencv.core.Point(quad[3][0], quad[3][1])   // bl
            );
            // Destination corners run to width-1 and height-1 in the same tl, tr, br, bl order as
            // srcQuad, mapping the quad onto the output pixel grid.
            org.opencv.core.MatOfPoint2f dstRect = new org.opencv.core.MatOfPoint2f(
                    new org.opencv.core.Point(0, 0),
                    new org.opencv.core.Point(targetWidth - 1, 0),
                    new org.opencv.core.Point(targetWidth - 1, targetHeight - 1),
                    new org.opencv.core.Point(0, targetHeight - 1)
            );
            org.opencv.core.Mat M = org.opencv.imgproc.Imgproc.getPerspectiveTransform(srcQuad, dstRect);
            org.opencv.core.Mat warped = new org.opencv.core.Mat();
            // Output size is targetSize, the same size used for the result bitmap below, which
            // matToBitmap requires to match.
            org.opencv.imgproc.Imgproc.warpPerspective(srcMat, warped, M, targetSize);

            // Convert back to Bitmap
            android.graphics.Bitmap result = android.graphics.Bitmap.createBitmap(targetWidth, targetHeight,
                    android.graphics.Bitmap.Config.ARGB_8888);
            org.opencv.android.Utils.matToBitmap(warped, result);

            srcQuad.release();
            dstRect.release();
            M.release();
            warped.release();
            return result;
        } catch (Exception e) {
            android.util.Log.e(TAG, "OpenCV warp failed, trying fallback", e);
            // Any OpenCV exception retries the same quad with the Matrix path.
            return perspectiveWarpFallback(src, quad);
        } finally {
            // srcMat is released on every exit, including the early null return.
            srcMat.release();
        }
    }

    /**
     * Warps with Matrix.setPolyToPoly, mapping the four quad corners onto the output rectangle and
     * drawing with bitmap filtering. Dimensions are forced to at least 1x1, so unlike the OpenCV
     * path a degenerate quad still yields a tiny bitmap; it returns null only on an exception.
     */
    private static android.graphics.Bitmap perspectiveWarpFallback(android.graphics.Bitmap src, double[][] quad) {
        try {
            org.opencv.core.Size targetSize = computeTargetSize(quad);
            int targetWidth = Math.max(1, (int) targetSize.width);
            int targetHeight = Math.max(1, (int) targetSize.height);

            float[] srcPoly = new float[]{
                    (float) quad[0][0], (float) quad[0][1],
                    (float) quad[1][0], (float) quad[1][1],
                    (float) quad[2][0], (float) quad[2][1],
                    (float) quad[3][0], (float) quad[3][1]
            };
            // Corners here map to the full width and height, not width-1 and height-1 as in the
            // OpenCV path.
            float[] dstPoly = new float[]{
                    0, 0,
                    targetWidth, 0,
                    targetWidth, targetHeight,
                    0, targetHeight
            };

            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.setPolyToPoly(srcPoly, 0, dstPoly, 0, 4);

            android.graphics.Bitmap dst = android.graphics.Bitmap.createBitmap(targetWidth, targetHeight,
                    android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(dst);
            android.graphics.Paint paint = new android.graphics.Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            // Parts of the source that map outside dst are clipped, and output pixels the source
            // does not cover stay transparent.
            canvas.drawBitmap(src, matrix, paint);
            return dst;
        } catch (Exception e) {
            android.util.Log.e(TAG, "Matrix warp fallback failed", e);
            return null;
        }
    }

    /**
     * Each output side is the longer of the two opposite quad edges, rounded. For tl(0,0),
     * tr(300,0), br(310,400), bl(0,400), the widths are 300 and 310 and the heights 400 and about
     * 400.1, giving 310x400.
     */
    private static Size computeTargetSize(double[][] quad) {
        double widthA = Math.hypot(quad[1][0] - quad[0][0], quad[1][1] - quad[0][1]);
        double widthB = Math.hypot(quad[2][0] - quad[3][0], quad[2][1] - quad[3][1]);
        double heightA = Math.hypot(quad[3][0] - quad[0][0], quad[3][1] - quad[0][1]);
        double heightB = Math.hypot(quad[2][0] - quad[1][0], quad[2][1] - quad[1][1]);
        return new Size(Math.round(Math.max(widthA, widthB)), Math.round(Math.max(heightA, heightB)));
    }

    // ================================================================
    //  Finalize: slab check + barcodes
    // ================================================================

    private static CropResult finalize(android.graphics.Bitmap croppedOrg, android.graphics.Bitmap originalSrc) {
        // The slab check runs on the warped image, and its coverImage may be a shorter crop of it.
        SlabResult slabResult = detectSlabAndProduceResult(croppedOrg);
        android.graphics.Bitmap finalImage = slabResult.coverImage;
        android.graphics.Bitmap textRecImage = slabResult.textRecognitionImage;

        // Scanning the slab-trimmed image misses a barcode inside the removed strip, but the
        // full-original fallback below can still find it.
        BarcodeResult barcodeResult = detectBarcodes(finalImage);

        if (barcodeResult.primary == null) {
            // Try full original image as fallback
            barcodeResult = detectBarcodes(originalSrc);
        }

        // textRecImage keeps the full warped slab when a label was removed.
        return new CropResult(finalImage, textRecImage,
                barcodeResult.primary, barcodeResult.supplemental, barcodeResult.barcodeText);
    }

    // ================================================================
    //  Slab detection
    // ================================================================

    private static SlabResult detectSlabAndProduceResult(android.graphics.Bitmap bmp) {
        // Treats the image as a slab only if it is taller than 1.5 times its width, OCR of the top
        // strip gives at least two blocks, and the upper-cased text holds a keyword. Every
        // rejection returns the input bitmap as both images.
        int bw = bmp.getWidth();
        int bh = bmp.getHeight();
        // Example: 600x1000 gives 1.667 and continues, while 700x1000 gives about 1.429 and
        // returns unchanged.
        float aspect = bh / (float) bw;

        if (aspect <= SLAB_MIN_HEIGHT_TO_WIDTH) {
            return new SlabResult(bmp, bmp);
        }

        int labelSearchH = (int) (bh * SLAB_LABEL_SEARCH_FRACTION);
        if (labelSearchH <= 0) return new SlabResult(bmp, bmp);

        // The strip starts at y=0, so text block coordinates from it are also coordinates in bmp,
        // which findLabelBottomY relies on.
        android.graphics.Bitmap topStrip = cropBitmap(bmp, 0, 0, bw, labelSearchH);
        if (topStrip == null) return new SlabResult(bmp, bmp);

        List<com.google.mlkit.vision.text.Text.TextBlock> textBlocks = runTextRecognition(topStrip);
        // Only the text blocks are kept, so the strip is recycled right after OCR.
        topStrip.recycle();

        if (textBlocks == null || textBlocks.size() < SLAB_MIN_LABEL_TEXT_BLOCKS) {
            return new SlabResult(bmp, bmp);
        }

        // Check for slab keywords
        StringBuilder allText = new StringBuilder();
        for (com.google.mlkit.vision.text.Text.TextBlock block : textBlocks) {
            // Blocks are joined upper-cased with spaces and matched as substrings, so a keyword
            // inside a longer word also counts.
            allText.append(block.getText().toUpperCase()).append(" ");
        }
        String labelText = allText.toString();

        boolean hasKeyword = false;
        for (String keyword : SLAB_KEYWORDS) {
            if (labelText.contains(keyword)) {
                hasKeyword = true;
                break;
            }
        }
        if (!hasKeyword) {
            return new SlabResult(bmp, bmp);
        }

        android.util.Log.d(TAG, "Slab detected with keywords in: " + labelText.trim());

        // The cut line is the lowest block bottom plus the margin, clamped to bh-1. Example: bh
        // 1000 and a lowest bottom of 170 give removeBelow 170 and coverH 830, keeping rows 170 to
        // 999.
        int labelBottomY = findLabelBottomY(textBlocks);
        int boundaryY = (int) (bh * SLAB_BOUNDARY_MARGIN);
        int removeBelow = Math.min(labelBottomY + boundaryY, bh - 1);
        int coverH = bh - removeBelow;

        // A remainder of 10 rows or fewer is treated as a bad cut, and the slab is kept whole.
        if (coverH <= 10) {
            return new SlabResult(bmp, bmp);
        }

        android.graphics.Bitmap slabRemoved = cropBitmap(bmp, 0, removeBelow, bw, coverH);
        if (slabRemoved == null) {
            return new SlabResult(bmp, bmp);
        }

        // Trimmed cover for display and barcodes, full slab for text recognition.
        return new SlabResult(slabRemoved, bmp);
    }

    /**
     * Largest bounding-box bottom among the blocks; blocks without a box are ignored, and if none
     * has one it returns 0, which makes the later crop the full image.
     */
    private static int findLabelBottomY(List<com.google.mlkit.vision.text.Text.TextBlock> blocks) {
        int maxBottom = 0;
        for (com.google.mlkit.vision.text.Text.TextBlock block : blocks) {
            android.graphics.Rect bounds = block.getBoundingBox();
            if (bounds != null && bounds.bottom > maxBottom) {
                maxBottom = bounds.bottom;
            }
        }
        return maxBottom;
    }

    // ================================================================
    //  Barcode detection
    // ================================================================

    static BarcodeResult detectBarcodes(android.graphics.Bitmap bmp) {
        // Scans up to three regions anchored at the bottom-left corner and returns on the first
        // one with an accepted barcode. A null bitmap or no hit gives a result whose fields are
        // all null, never a null result.
        if (bmp == null) return new BarcodeResult(null, null, null);

        int w = bmp.getWidth();
        int h = bmp.getHeight();
        android.util.Log.d(TAG, String.format("Barcode scan starting on %dx%d image", w, h));

        // Try progressively smaller bottom-left crops
        float[][] fractions = {{1.0f, 1.0f}, {0.50f, 0.40f}, {0.35f, 0.25f}};

        for (float[] frac : fractions) {
            int cropW = (int) (w * frac[0]);
            int cropH = (int) (h * frac[1]);
            int cropX = 0;
            int cropY = h - cropH;

            android.graphics.Bitmap crop = cropBitmap(bmp, cropX, cropY, cropW, cropH);
            if (crop == null) continue;

            BarcodeResult result = scanForBarcode(crop);
            // On the full-size pass cropBitmap can return bmp itself, since Bitmap.createBitmap
            // may hand back the source when asked for all of it, so the identity check keeps the
            // caller's bitmap from being recycled.
            if (crop != bmp) crop.recycle();
            if (result != null) {
                android.util.Log.d(TAG, "Barcode found: " + result.primary);
                return result;
            }
        }

        android.util.Log.d(TAG, "No barcode found in any region");
        return new BarcodeResult(null, null, null);
    }

    /**
     * Blocks on the scan task; returns null when nothing acceptable is found or on error, which
     * lets detectBarcodes try the next region.
     */
    private static BarcodeResult scanForBarcode(android.graphics.Bitmap bmp) {
        try {
            com.google.mlkit.vision.common.InputImage inputImage =
                    com.google.mlkit.vision.common.InputImage.fromBitmap(bmp, 0);

            List<com.google.mlkit.vision.barcode.common.Barcode> barcodes =
                    com.google.android.gms.tasks.Tasks.await(getBarcodeScanner().process(inputImage));

            if (barcodes == null || barcodes.isEmpty()) return null;

            String primaryCode = null;
            android.graphics.Rect primaryBounds = null;

            for (com.google.mlkit.vision.barcode.common.Barcode barcode : barcodes) {
                String value = barcode.getRawValue();
                if (value == null) continue;

                int format = barcode.getFormat();
                if (format != com.google.mlkit.vision.barcode.common.Barcode.FORMAT_EAN_13 &&
                    format != com.google.mlkit.vision.barcode.common.Barcode.FORMAT_EAN_8 &&
                    format != com.google.mlkit.vision.barcode.common.Barcode.FORMAT_UPC_A &&
                    format != com.google.mlkit.vision.barcode.common.Barcode.FORMAT_UPC_E) continue;

                // Only the first accepted barcode in ML Kit's result order becomes primary; later
                // ones are ignored.
                if (primaryCode == null) {
                    // Strip leading zero from EAN-13
                    if (format == com.google.mlkit.vision.barcode.common.Barcode.FORMAT_EAN_13 && value.startsWith("0")) {
                        // Example: EAN-13 "0123456789012" becomes the 12-digit "123456789012";
                        // EAN-13 values starting with another digit are kept whole.
                        value = value.substring(1);
                    }
                    primaryCode = value;
                    primaryBounds = barcode.getBoundingBox();
                }
            }

            // A primary code whose bounding box is null is discarded and counts as no barcode.
            if (primaryCode != null && primaryBounds != null) {
                // The bounds are in this crop's coordinates and OCR reads the same crop, so no
                // offset is needed.
                BarcodeOCRResult ocrResult = ocrBarcodeRegion(bmp, primaryBounds, primaryCode);
                return new BarcodeResult(primaryCode, ocrResult.supplemental, ocrResult.barcodeText);
            }
            return null;
        } catch (Exception e) {
            android.util.Log.e(TAG, "Barcode scanning failed", e);
            return null;
        }
    }

    /**
     * Grows the barcode box by 80% of its width on each side, 150% of its height above and 50%
     * below, clamped to the bitmap. It then OCRs that region upright and turned both ways, merges
     * the lines and parses them.
     */
    private static BarcodeOCRResult ocrBarcodeRegion(android.graphics.Bitmap bmp, android.graphics.Rect bounds, String barcodeValue) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        // Expand barcode region for OCR
        float supplementalMarginX = bounds.width() * 0.8f;
        float barcodeMarginX = bounds.width() * 0.8f;
        float verticalMargin = bounds.height() * 1.5f;
        float barcodeOCRMargin = bounds.height() * 0.5f;

        // Example: in a 1000x1000 bitmap, box 100,500 to 300,580 (200x80) gives left 0, top 380,
        // right 460 and bottom 620, a 460x240 region.
        int left = Math.max(0, (int) (bounds.left - barcodeMarginX));
        int top = Math.max(0, (int) (bounds.top - verticalMargin));
        int right = Math.min(w, (int) (bounds.right + supplementalMarginX));
        int bottom = Math.min(h, (int) (bounds.bottom + barcodeOCRMargin));
        int extW = right - left;
        int extH = bottom - top;

        // Regions of 10 pixels or less on either side are skipped.
        if (extW <= 10 || extH <= 10) {
            return new BarcodeOCRResult(null, null);
        }

        android.graphics.Bitmap ocrRegion = cropBitmap(bmp, left, top, extW, extH);
        if (ocrRegion == null) return new BarcodeOCRResult(null, null);

        // Run OCR on original orientation
        List<String> originalTexts = runOCR(ocrRegion);

        // Run OCR on the region rotated 90°
        android.graphics.Bitmap rotatedPlus = rotateBitmap(ocrRegion, 90);
        // Turning the region by plus and minus 90 degrees lets OCR read lines that run vertically;
        // each rotated copy is recycled once read.
        List<String> rotatedPlusTexts = rotatedPlus != null ? runOCR(rotatedPlus) : new ArrayList<>();
        if (rotatedPlus != null) rotatedPlus.recycle();

        // Run OCR on the region rotated -90°
        android.graphics.Bitmap rotatedMinus = rotateBitmap(ocrRegion, -90);
        List<String> rotatedMinusTexts = rotatedMinus != null ? runOCR(rotatedMinus) : new ArrayList<>();
        if (rotatedMinus != null) rotatedMinus.recycle();

        // ocrRegion is recycled only after both rotated copies have been made from it.
        ocrRegion.recycle();

        // Merge and deduplicate, preserving order from original first
        java.util.Set<String> seen = new java.util.HashSet<>();
        // seen holds upper-cased text, so "Direct" and "DIRECT" count once; the first spelling
        // met, upright pass first, is kept.
        List<String> merged = new ArrayList<>();
        for (String t : originalTexts) {
            if (seen.add(t.toUpperCase())) merged.add(t);
        }
        for (String t : rotatedPlusTexts) {
            if (seen.add(t.toUpperCase())) merged.add(t);
        }
        for (String t : rotatedMinusTexts) {
            if (seen.add(t.toUpperCase())) merged.add(t);
        }
        // If all three passes are empty, including OCR failures that return empty lists, there is
        // no supplemental and no text.
        if (merged.isEmpty()) return new BarcodeOCRResult(null, null);

        return parseBarcodeOCR(merged, barcodeValue);
    }

    /**
     * Returns each text block's text in recognizer order; on failure it logs and returns an empty
     * list, never null.
     */
    private static List<String> runOCR(android.graphics.Bitmap bmp) {
        List<String> texts = new ArrayList<>();
        try {
            com.google.mlkit.vision.common.InputImage inputImage =
                    com.google.mlkit.vision.common.InputImage.fromBitmap(bmp, 0);
            com.google.mlkit.vision.text.Text result =
                    com.google.android.gms.tasks.Tasks.await(getTextRecognizer().process(inputImage));
            for (com.google.mlkit.vision.text.Text.TextBlock block : result.getTextBlocks()) {
                texts.add(block.getText());
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "OCR failed", e);
        }
        return texts;
    }

    /**
     * Lines whose digits equal the barcode (8 or more digits) are dropped. The first 5-digit token
     * not found inside the barcode digits becomes the supplemental, the first 2-digit token is a
     * backup, and each line's leftover words join the descriptor text.
     */
    private static BarcodeOCRResult parseBarcodeOCR(List<String> texts, String barcodeValue) {
        // barcode digits only
        String barcodeDigitsOnly = barcodeValue.replaceAll("[^0-9]", "");

        List<String> descriptorParts = new ArrayList<>();
        String supplemental = null;
        String otherDigits = null;

        for (String text : texts) {
            String line = text.trim();
            String lineDigits = line.replaceAll("[^0-9]", "");

            // Exclude the barcode line itself (strict digit match with length filter)
            if (lineDigits.equals(barcodeDigitsOnly) && lineDigits.length() >= 8) continue;

            // Per-token classification
            String[] tokens = line.split("\\s+");
            List<String> remaining = new ArrayList<>();
            for (String token : tokens) {
                // The characters '>', '|' and ']' are removed before classifying, so "00111>"
                // counts as a 5-digit token; the untouched token is what goes into remaining.
                String tk = token.trim().replaceAll("[>|\\]]", "");
                String tkDigits = tk.replaceAll("[^0-9]", "");
                // Both length checks mean the cleaned token is exactly five digits; a five-digit
                // token found inside the barcode digits stays as text instead.
                if (tk.length() == 5 && tkDigits.length() == 5 && supplemental == null) {
                    if (!barcodeDigitsOnly.contains(tk)) {
                        supplemental = tk;
                        continue; // consumed
                    }
                } else if (tk.length() == 2 && tkDigits.length() == 2 && otherDigits == null) {
                    // Only the first two-digit token anywhere is taken, and it is removed from its
                    // line even if a five-digit supplemental turns up later.
                    otherDigits = tk;
                    continue; // consumed
                }
                remaining.add(token);
            }
            String remainingLine = String.join(" ", remaining).trim();
            String remainingDigits = remainingLine.replaceAll("[^0-9]", "");
            // After consumed tokens are removed, a line reduced to the barcode digits, or to an
            // all-digit leftover of 6 characters or fewer such as "12345", is dropped rather than
            // added to the descriptor.
            if (remainingDigits.equals(barcodeDigitsOnly) && remainingDigits.length() >= 8) continue;
            if (remainingDigits.equals(remainingLine) && remainingLine.length() <= 6) continue;
            if (remainingLine.isEmpty()) continue;
            descriptorParts.add(remainingLine);
        }

        // If no 5-digit supplemental found but there's a 2-digit code, use it
        if (supplemental == null && otherDigits != null) {
            supplemental = otherDigits;
        }

        String barcodeText = descriptorParts.isEmpty() ? null : String.join(" ", descriptorParts);
        return new BarcodeOCRResult(supplemental, barcodeText);
    }

    // ================================================================
    //  Text recognition (for slab detection)
    // ================================================================

    private static List<com.google.mlkit.vision.text.Text.TextBlock> runTextRecognition(android.graphics.Bitmap bmp) {
        // Returns the raw blocks with bounding boxes, or null on failure, which
        // detectSlabAndProduceResult treats as no slab.
        try {
            com.google.mlkit.vision.common.InputImage inputImage =
                    com.google.mlkit.vision.common.InputImage.fromBitmap(bmp, 0);
            com.google.mlkit.vision.text.Text result =
                    com.google.android.gms.tasks.Tasks.await(getTextRecognizer().process(inputImage));
            return result.getTextBlocks();
        } catch (Exception e) {
            android.util.Log.e(TAG, "Text recognition failed", e);
            return null;
        }
    }

    // ================================================================
    //  Center crop fallback
    // ================================================================

    private static android.graphics.Bitmap centerCrop(android.graphics.Bitmap bmp) {
        // Width is 65% of the shorter side and height follows COMIC_COVER_ASPECT, both centered
        // and then clamped into the bitmap. For 1000x1500 that is 650 by about 1006.2 at (175,
        // 246), giving 650x1006; for 2000x1000 y clamps to 0 and height to 1000.
        int bw = bmp.getWidth();
        int bh = bmp.getHeight();
        float frac = 0.65f;

        float cropW = Math.min(bw, bh) * frac;
        float cropH = cropW / COMIC_COVER_ASPECT;

        int cropX = (int) ((bw - cropW) / 2);
        int cropY = (int) ((bh - cropH) / 2);
        cropX = Math.max(0, cropX);
        cropY = Math.max(0, cropY);
        int finalW = (int)Math.min(cropW, bw - cropX);
        int finalH = (int)Math.min(cropH, bh - cropY);

        // Returns the uncropped input when the size is empty or the crop fails, so a non-null
        // input always gives a non-null bitmap.
        if (finalW <= 0 || finalH <= 0) return bmp;

        android.graphics.Bitmap cropped = cropBitmap(bmp, cropX, cropY, finalW, finalH);
        return cropped != null ? cropped : bmp;
    }

    // ================================================================
    //  Shared helpers
    // ================================================================

    static android.graphics.Bitmap cropBitmap(android.graphics.Bitmap bmp, int x, int y, int w, int h) {
        // Clamps the origin to non-negative and trims the size to fit without shifting the region.
        // In a 100x100 bitmap, x=-20 w=50 becomes x=0 w=50, and x=80 w=50 becomes w=20; a null
        // bitmap, empty region or failed copy gives null.
        if (bmp == null) return null;
        x = Math.max(0, x);
        y = Math.max(0, y);
        w = Math.min(w, bmp.getWidth() - x);
        h = Math.min(h, bmp.getHeight() - y);
        if (w <= 0 || h <= 0) return null;
        try {
            return android.graphics.Bitmap.createBitmap(bmp, x, y, w, h);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Bitmap crop failed", e);
            return null;
        }
    }

    /**
     * Rotates with a filtered matrix; plus or minus 90 degrees swaps width and height, so a
     * 460x240 region becomes 240x460. Returns null on failure.
     */
    private static android.graphics.Bitmap rotateBitmap(android.graphics.Bitmap bmp, int degrees) {
        if (bmp == null) return null;
        try {
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.postRotate(degrees);
            return android.graphics.Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        } catch (Exception e) {
            android.util.Log.e(TAG, "Bitmap rotate failed", e);
            return null;
        }
    }

    // ================================================================
    //  Internal result types
    // ================================================================

    private static class BarcodeResult {
        /**
         * primary is the accepted code, with the EAN-13 leading zero removed; supplemental and
         * barcodeText come from OCR near that barcode. All three are null when nothing was found.
         */
        final String primary;
        final String supplemental;
        final String barcodeText;
        BarcodeResult(String primary, String supplemental, String barcodeText) {
            this.primary = primary;
            this.supplemental = supplemental;
            this.barcodeText = barcodeText;
        }
    }

    /**
     * OCR-derived parts of a barcode result; both are null when the region was too small or had no
     * text.
     */
    private static class BarcodeOCRResult {
        final String supplemental;
        final String barcodeText;
        BarcodeOCRResult(String supplemental, String barcodeText) {
            this.supplemental = supplemental;
            this.barcodeText = barcodeText;
        }
    }

    /**
     * Both fields are the same bitmap unless a label strip was removed.
     */
    private static class SlabResult {
        final android.graphics.Bitmap coverImage;
        final android.graphics.Bitmap textRecognitionImage;
        SlabResult(android.graphics.Bitmap coverImage, android.graphics.Bitmap textRecognitionImage) {
            this.coverImage = coverImage;
            this.textRecognitionImage = textRecognitionImage;
        }
    }
}
