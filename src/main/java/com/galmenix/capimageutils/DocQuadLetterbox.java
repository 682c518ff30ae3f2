/*
 * Geometry of a letterbox: the source image scaled by one factor to fit a dstW x dstH square and
 * centred, the padding on each side being offsetX and offsetY. A 1000x1500 source in 256x256 has
 * scale 256/1500, draws as about 170.7x256 and has offsetX of about 42.7 and offsetY 0.
 */
package com.galmenix.capimageutils;

public final class DocQuadLetterbox {

    public final int srcW;
    public final int srcH;
    public final double scale;
    public final double offsetX;
    public final double offsetY;

    private DocQuadLetterbox(int srcW, int srcH, double scale, double offsetX, double offsetY) {
        this.srcW = srcW;
        this.srcH = srcH;
        this.scale = scale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public static DocQuadLetterbox create(int srcW, int srcH, int dstW, int dstH) {
        double scale = Math.min(dstW / (double) srcW, dstH / (double) srcH);
        double offsetX = (dstW - srcW * scale) / 2.0;
        double offsetY = (dstH - srcH * scale) / 2.0;
        return new DocQuadLetterbox(srcW, srcH, scale, offsetX, offsetY);
    }
}
