/*
 * Finds the most likely document outline in a bitmap and returns its four corners, or null when
 * nothing fits. detect scales the image down, builds an edge map from a closed Otsu threshold plus
 * two fixed Canny passes, and collects the outer contours. Each contour that simplifies to four
 * points is put into a fixed corner order by canonicalize, filtered by isValidQuad, and ranked by
 * scoreQuad. The winner is scaled back to the input size. All Mats are released in finally, and
 * any exception is logged and turned into null.
 */
package com.galmenix.capimageutils;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * OpenCV-based document detection.
 * Combines Canny edge detection on a morphologically closed Otsu threshold image,
 * dual-threshold edges, and a composite scoring heuristic
 * (area fraction, rectangularity, center distance).
 */
public final class OpenCVEdgeDetector {

    private static final String TAG = "OpenCVEdgeDetector";
    /**
     * Area limits as fractions of the detection image's area, used both to skip small contours
     * early and in isValidQuad.
     */
    private static final double MIN_AREA_FRAC = 0.05;
    private static final double MAX_AREA_FRAC = 0.92;
    /**
     * Allowed interior angle range in degrees at every corner, so very flat or very sharp quads
     * are rejected.
     */
    private static final double MIN_CORNER_ANGLE_DEG = 28.0;
    private static final double MAX_CORNER_ANGLE_DEG = 152.0;
    /**
     * Longest side in pixels of the image that contours are searched in.
     */
    private static final int DETECTION_MAX_EDGE = 720;

    private OpenCVEdgeDetector() {
    }

    /** @return 4x2 quad [[x,y]...] in bitmap pixel coordinates, top-left→top-right→bottom-right→bottom-left, or null */
    public static double[][] detect(Bitmap bitmap) {
        if (bitmap == null) return null;

        int origWidth = bitmap.getWidth();
        int origHeight = bitmap.getHeight();

        Mat mat = new Mat();
        Mat gray = new Mat();
        Mat edges = new Mat();
        Mat closed = new Mat();
        Mat hierarchy = new Mat();
        List<MatOfPoint> contours = new ArrayList<>();

        double scaleFactor = 1.0;

        try {
            Utils.bitmapToMat(bitmap, mat);

            // Scale down large images
            int maxEdge = Math.max(origWidth, origHeight);
            // Only downscales, never upscales: 1440x1080 gives scaleFactor 0.5 and a 720x540
            // working image.
            if (maxEdge > DETECTION_MAX_EDGE) {
                scaleFactor = (double) DETECTION_MAX_EDGE / maxEdge;
                Size resized = new Size(Math.round(origWidth * scaleFactor), Math.round(origHeight * scaleFactor));
                Imgproc.resize(mat, mat, resized);
            }

            int width = mat.cols();
            int height = mat.rows();

            // Step 1: Grayscale conversion and Gaussian blur for noise reduction
            Imgproc.cvtColor(mat, gray, Imgproc.COLOR_RGBA2GRAY);
            Imgproc.GaussianBlur(gray, gray, new Size(5, 5), 0);

            double meanIntensity = Core.mean(gray).val[0];
            // Canny thresholds for the closed image come from the blurred mean: mean 120 gives
            // 79.2 and 159.6, clamped to 0..255.
            double lowThresh = Math.max(0, meanIntensity * 0.66);
            double highThresh = Math.min(255, meanIntensity * 1.33);

            // Step 2: Otsu threshold followed by morphological closing
            int kernelSize = Math.max(5, Math.min(width, height) / 50);
            // Keeps the closing kernel odd and at least 5; a 720x540 image gives 540/50 = 10,
            // bumped to 11.
            if (kernelSize % 2 == 0) kernelSize++;
            Mat thresholded = new Mat();
            Imgproc.threshold(gray, thresholded, 0, 255, Imgproc.THRESH_OTSU);
            Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(kernelSize, kernelSize));
            Imgproc.morphologyEx(thresholded, closed, Imgproc.MORPH_CLOSE, kernel);
            kernel.release();
            thresholded.release();

            // Step 3: Canny on the closed image merged with dual-threshold edges of the blurred gray image
            Imgproc.Canny(closed, edges, lowThresh, highThresh);

            Mat dualThresholdEdges = new Mat();
            computeDualThresholdEdges(gray, dualThresholdEdges);
            // Pixel-wise max of two 0/255 edge maps is their union.
            Core.max(edges, dualThresholdEdges, edges);
            dualThresholdEdges.release();

            // Dilate to connect broken edges
            Mat dilateKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3));
            // Dilation closes one- or two-pixel gaps so outlines form closed contours.
            Imgproc.dilate(edges, edges, dilateKernel);
            dilateKernel.release();

            // Step 4: Find contours in the edge-detected image
            Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            double[][] best = null;
            double bestScore = 0;
            // Cheap pre-filter on raw contour area before the costlier polygon approximation.
            double minArea = width * height * MIN_AREA_FRAC;

            for (MatOfPoint contour : contours) {
                double area = Imgproc.contourArea(contour);
                if (area < minArea) continue;

                MatOfPoint2f contour2f = new MatOfPoint2f(contour.toArray());
                double peri = Imgproc.arcLength(contour2f, true);

                // Approximate polygon: epsilon = 2% of perimeter
                MatOfPoint2f approx = new MatOfPoint2f();
                // Tolerance grows with perimeter, so larger outlines are simplified more coarsely
                // before the four-point check.
                Imgproc.approxPolyDP(contour2f, approx, peri * 0.02, true);
                Point[] points = approx.toArray();
                contour2f.release();
                approx.release();

                if (points.length != 4) continue;

                double[][] quad = toQuadArray(points);
                if (!isValidQuad(quad, width, height)) continue;

                double score = scoreQuad(quad, width, height);
                // Strict comparison keeps the first quad found when scores tie; every valid quad
                // scores above zero, so any candidate replaces the null start.
                if (score > bestScore) {
                    bestScore = score;
                    best = quad;
                }
            }

            if (best == null) return null;

            // Scale back to original image coordinates
            if (scaleFactor != 1.0) {
                double invScale = 1.0 / scaleFactor;
                for (int i = 0; i < 4; i++) {
                    best[i][0] *= invScale;
                    best[i][1] *= invScale;
                }
            }

            Log.d(TAG, String.format("OpenCV detected quad with score %.3f", bestScore));
            return best;
        } catch (Exception e) {
            Log.e(TAG, "OpenCV edge detection failed", e);
            return null;
        } finally {
            mat.release();
            gray.release();
            edges.release();
            closed.release();
            hierarchy.release();
            for (MatOfPoint c : contours) c.release();
        }
    }

    /**
     * Computes edges using dual-threshold Canny: strong edges detected at a
     * high threshold merged with weak edges detected at a low threshold.
     */
    private static void computeDualThresholdEdges(Mat gray, Mat output) {
        // Sets output to the union of a strict and a lenient Canny pass over the blurred gray
        // image, with fixed thresholds independent of image brightness.
        Mat highEdges = new Mat();
        Mat lowEdges = new Mat();
        try {
            Imgproc.Canny(gray, highEdges, 100, 200);
            Imgproc.Canny(gray, lowEdges, 30, 100);
            // Merge: keep strong (high) edges plus weak (low) edges
            Core.max(highEdges, lowEdges, output);
        } finally {
            highEdges.release();
            lowEdges.release();
        }
    }

    /**
     * Copies the first four approximated points and orders them; callers must pass at least four
     * points.
     */
    private static double[][] toQuadArray(Point[] points) {
        double[][] quad = new double[4][2];
        for (int i = 0; i < 4; i++) {
            quad[i][0] = points[i].x;
            quad[i][1] = points[i].y;
        }
        return canonicalize(quad);
    }

    /** Sorts corners into consistent order: TL, TR, BR, BL */
    private static double[][] canonicalize(double[][] points) {
        double cx = 0.0;
        double cy = 0.0;
        for (double[] p : points) {
            cx += p[0];
            cy += p[1];
        }
        cx /= 4.0;
        cy /= 4.0;

        double[] angles = new double[4];
        for (int i = 0; i < 4; i++) {
            angles[i] = Math.atan2(points[i][1] - cy, points[i][0] - cx);
        }
        int[] order = {0, 1, 2, 3};
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (angles[order[j]] < angles[order[i]]) {
                    int t = order[i];
                    order[i] = order[j];
                    order[j] = t;
                }
            }
        }
        int start = 0;
        double minS = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            double s = points[order[i]][0] + points[order[i]][1];
            if (s < minS) {
                minS = s;
                start = i;
            }
        }
        double[][] result = new double[4][2];
        for (int k = 0; k < 4; k++) {
            result[k] = points[order[(start + k) % 4]].clone();
        }
        return result;
    }

    /**
     * Rejects crossing or non-convex shapes, areas outside MIN_AREA_FRAC..MAX_AREA_FRAC of the
     * image, and any corner outside 28..152 degrees.
     */
    private static boolean isValidQuad(double[][] quad, int width, int height) {
        if (DocQuadScore.selfIntersects(quad)) return false;
        if (!DocQuadScore.isConvex(quad)) return false;
        double area = DocQuadScore.areaAbs(quad);
        double imageArea = (double) width * height;
        if (area < MIN_AREA_FRAC * imageArea) return false;
        if (area > imageArea * MAX_AREA_FRAC) return false;
        for (int i = 0; i < 4; i++) {
            double a = cornerAngle(quad, i);
            if (a < MIN_CORNER_ANGLE_DEG || a > MAX_CORNER_ANGLE_DEG) return false;
        }
        return true;
    }

    /**
     * Returns the interior angle at a corner in 0..180 degrees from the vectors to its two
     * neighbours; atan2 of the absolute cross product and the dot product gives 90 for a right
     * angle whatever the winding.
     */
    private static double cornerAngle(double[][] quad, int index) {
        int prev = (index + 3) % 4;
        int next = (index + 1) % 4;
        double ax = quad[prev][0] - quad[index][0];
        double ay = quad[prev][1] - quad[index][1];
        double bx = quad[next][0] - quad[index][0];
        double by = quad[next][1] - quad[index][1];
        double cross = ax * by - ay * bx;
        double dot = ax * bx + ay * by;
        return Math.toDegrees(Math.abs(Math.atan2(cross, dot)));
    }

    /**
     * Composite scoring heuristic.
     * Combines area fraction, rectangularity (side-ratio consistency), and center distance.
     */
    private static double scoreQuad(double[][] quad, int width, int height) {
        // Weighted sum: area fraction 0.5, side-length consistency 0.3, closeness to center 0.2. A
        // centered square filling 40% scores 0.2 + 0.3 + 0.2 = 0.7.
        double frac = DocQuadScore.areaAbs(quad) / (width * height);
        double edgeMin = DocQuadScore.edgeLengthMin(quad);
        double edgeMax = DocQuadScore.edgeLengthMax(quad);
        // Longest over shortest side; the floor avoids division by zero for degenerate edges. A
        // ratio of 2 gives rectScore 1/1.1, about 0.909.
        double ratio = edgeMax / Math.max(edgeMin, 1e-9);
        double rectScore = 1.0 / (1.0 + 0.1 * Math.max(0.0, ratio - 1.0));

        double cx = 0, cy = 0;
        for (double[] pt : quad) {
            cx += pt[0];
            cy += pt[1];
        }
        cx = cx / 4.0 / width;
        cy = cy / 4.0 / height;
        double dx = cx - 0.5;
        double dy = cy - 0.5;
        double dist = Math.sqrt(dx * dx + dy * dy);
        // Centroid distance in normalized coordinates; sqrt(0.5) is the distance from center to a
        // corner, so the score falls from 1 at center to 0 there.
        double centerScore = Math.max(0, 1.0 - dist / Math.sqrt(0.5));

        return frac * 0.5 + rectScore * 0.3 + centerScore * 0.2;
    }
}
