/*
 * Turns the DocQuad network's output into one outline in source pixels. The output is five SxS
 * planes over the 256x256 letterbox: corner heatmaps TL, TR, BR, BL, then the document mask, each
 * value 0..1. Two candidates are built, one from the heatmap peaks and one from the mask's extreme
 * cells, each with a penalty (lower is better, infinite when the quad is missing, crossed or not
 * convex); the lower one wins, the corners on a tie, and is mapped back through the letterbox.
 */
package com.galmenix.capimageutils;

public final class DocQuadPostprocessor {

    private static final int PLANES = 5;
    private static final int MASK_PLANE = 4;
    private static final double LETTERBOX_SIZE = 256.0;
    private static final float MASK_THRESHOLD = 0.5f;

    private DocQuadPostprocessor() {
    }

    /**
     * chosenQuadOriginal is TL, TR, BR, BL in source pixels, or null when neither candidate has a
     * finite penalty; chosenSource is "corners" or "mask" then.
     */
    public static final class Result {
        public final double[][] chosenQuadOriginal;
        public final String chosenSource;
        public final double penaltyCorners;
        public final double penaltyMask;

        Result(double[][] chosenQuadOriginal, String chosenSource, double penaltyCorners, double penaltyMask) {
            this.chosenQuadOriginal = chosenQuadOriginal;
            this.chosenSource = chosenSource;
            this.penaltyCorners = penaltyCorners;
            this.penaltyMask = penaltyMask;
        }
    }

    /** Returns null when raw is not five square planes. */
    public static Result postprocess(float[] raw, DocQuadLetterbox geo) {
        if (raw == null || raw.length == 0 || raw.length % PLANES != 0) return null;
        int size = (int) Math.round(Math.sqrt(raw.length / (double) PLANES));
        int plane = size * size;
        if (PLANES * plane != raw.length) return null;

        // Corner candidate: the peak cell of each heatmap.
        double[][] corners = new double[4][];
        double peakSum = 0;
        for (int k = 0; k < 4; k++) {
            int base = k * plane;
            int peak = 0;
            for (int i = 1; i < plane; i++) {
                if (raw[base + i] > raw[base + peak]) peak = i;
            }
            peakSum += raw[base + peak];
            corners[k] = cellCentre(peak, size);
        }
        double penaltyCorners = usable(corners) ? 100.0 * (1.0 - peakSum / 4.0) : Double.POSITIVE_INFINITY;

        // Mask candidate: the extreme cells of the mask (TL least x+y, TR most x-y, BR most x+y,
        // BL least x-y).
        int base = MASK_PLANE * plane;
        int cells = 0;
        int tl = -1, tr = -1, br = -1, bl = -1;
        for (int i = 0; i < plane; i++) {
            if (raw[base + i] < MASK_THRESHOLD) continue;
            cells++;
            int sum = i % size + i / size;
            int diff = i % size - i / size;
            if (tl < 0 || sum < tl % size + tl / size) tl = i;
            if (tr < 0 || diff > tr % size - tr / size) tr = i;
            if (br < 0 || sum > br % size + br / size) br = i;
            if (bl < 0 || diff < bl % size - bl / size) bl = i;
        }
        double penaltyMask = Double.POSITIVE_INFINITY;
        double[][] mask = null;
        if (cells > 0) {
            mask = new double[][]{cellCentre(tl, size), cellCentre(tr, size), cellCentre(br, size), cellCentre(bl, size)};
            if (usable(mask)) {
                double cell = LETTERBOX_SIZE / size;
                penaltyMask = 100.0 * Math.abs(1.0 - cells * cell * cell / DocQuadScore.areaAbs(mask));
            }
        }

        double[][] chosen = null;
        String source = null;
        if (Double.isFinite(penaltyCorners) && penaltyCorners <= penaltyMask) {
            chosen = corners;
            source = "corners";
        } else if (Double.isFinite(penaltyMask)) {
            chosen = mask;
            source = "mask";
        }
        return new Result(chosen == null ? null : toOriginal(chosen, geo), source, penaltyCorners, penaltyMask);
    }

    private static boolean usable(double[][] quad) {
        return !DocQuadScore.selfIntersects(quad) && DocQuadScore.isConvex(quad);
    }

    /** Centre of cell i of an size x size grid, in letterbox pixels. */
    private static double[] cellCentre(int i, int size) {
        double cell = LETTERBOX_SIZE / size;
        return new double[]{(i % size + 0.5) * cell, (i / size + 0.5) * cell};
    }

    private static double[][] toOriginal(double[][] quad, DocQuadLetterbox geo) {
        double[][] out = new double[4][2];
        for (int k = 0; k < 4; k++) {
            out[k][0] = (quad[k][0] - geo.offsetX) / geo.scale;
            out[k][1] = (quad[k][1] - geo.offsetY) / geo.scale;
        }
        return out;
    }
}
