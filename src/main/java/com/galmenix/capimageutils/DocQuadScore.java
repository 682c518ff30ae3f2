/*
 * Geometry checks on a four-corner outline given as double[4][2] points in order (TL, TR, BR, BL
 * for the callers here): area, crossing sides, convexity and side lengths. Both the DocQuad path
 * and OpenCVEdgeDetector filter and score their candidates with these.
 */
package com.galmenix.capimageutils;

public final class DocQuadScore {

    private DocQuadScore() {
    }

    /** Absolute shoelace area of the quad. */
    public static double areaAbs(double[][] quad) {
        double twice = 0;
        for (int i = 0; i < 4; i++) {
            double[] p = quad[i];
            double[] q = quad[(i + 1) % 4];
            twice += p[0] * q[1] - q[0] * p[1];
        }
        return Math.abs(twice) / 2.0;
    }

    /** True when side 0-1 crosses side 2-3, or side 1-2 crosses side 3-0 (a bow-tie). */
    public static boolean selfIntersects(double[][] quad) {
        return segmentsCross(quad[0], quad[1], quad[2], quad[3])
                || segmentsCross(quad[1], quad[2], quad[3], quad[0]);
    }

    /**
     * True when all four turns go the same way; a dart, with one turn against the others, and a
     * quad with a straight or zero-length corner are not convex.
     */
    public static boolean isConvex(double[][] quad) {
        int positive = 0;
        int negative = 0;
        for (int i = 0; i < 4; i++) {
            double turn = cross(quad[i], quad[(i + 1) % 4], quad[(i + 2) % 4]);
            if (turn > 0) positive++;
            else if (turn < 0) negative++;
        }
        return positive == 4 || negative == 4;
    }

    public static double edgeLengthMin(double[][] quad) {
        double min = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 4; i++) min = Math.min(min, edgeLength(quad, i));
        return min;
    }

    public static double edgeLengthMax(double[][] quad) {
        double max = 0;
        for (int i = 0; i < 4; i++) max = Math.max(max, edgeLength(quad, i));
        return max;
    }

    private static double edgeLength(double[][] quad, int i) {
        double[] p = quad[i];
        double[] q = quad[(i + 1) % 4];
        return Math.hypot(q[0] - p[0], q[1] - p[1]);
    }

    /** Z component of (b - a) x (c - b): the turn made at b on the way from a to c. */
    private static double cross(double[] a, double[] b, double[] c) {
        return (b[0] - a[0]) * (c[1] - b[1]) - (b[1] - a[1]) * (c[0] - b[0]);
    }

    /** True when segments a-b and c-d cross at a point inside both. */
    private static boolean segmentsCross(double[] a, double[] b, double[] c, double[] d) {
        double d1 = side(a, b, c);
        double d2 = side(a, b, d);
        double d3 = side(c, d, a);
        double d4 = side(c, d, b);
        return d1 * d2 < 0 && d3 * d4 < 0;
    }

    /** Which side of the line through a and b the point p lies on (the sign), or 0 on it. */
    private static double side(double[] a, double[] b, double[] p) {
        return (b[0] - a[0]) * (p[1] - a[1]) - (b[1] - a[1]) * (p[0] - a[0]);
    }
}
