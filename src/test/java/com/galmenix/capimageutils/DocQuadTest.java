/*
 * Robolectric tests of the DocQuad path on hand-built 64x64 outputs (five planes of 4096 floats).
 * They cover how postprocess picks between the corner and mask candidates, the letterbox mapping,
 * the quad geometry checks and loading of the shipped model. With the SQUARE letterbox, scale is 1
 * and both offsets are 0, so source pixels equal letterbox pixels. Each cell is 256/64 = 4 pixels,
 * and cell c has its centre at 4c + 2.
 */
package com.galmenix.capimageutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocQuadTest {

    /**
     * 5 * 64 * 64 = 20480 floats is a length postprocess accepts, since its square root test gives
     * size 64.
     */
    private static final int S = 64;
    private static final int PLANE = S * S;
    private static final DocQuadLetterbox SQUARE = DocQuadLetterbox.create(256, 256, 256, 256);

    /**
     * Row-major within a plane, matching cellCentre, which takes x from i % size and y from i /
     * size.
     */
    private static void set(float[] raw, int plane, int col, int row, float value) {
        raw[plane * PLANE + row * S + col] = value;
    }

    /** Mask cells from (col0,row0) to (col1,row1), both included. */
    private static void fillMask(float[] raw, int col0, int row0, int col1, int row1) {
        for (int row = row0; row <= row1; row++) {
            for (int col = col0; col <= col1; col++) set(raw, 4, col, row, 1f);
        }
    }

    @Test
    public void clearCornersWinOverAMask() {
        float[] raw = new float[5 * PLANE];
        set(raw, 0, 10, 8, 0.97f);
        set(raw, 1, 50, 8, 0.97f);
        set(raw, 2, 50, 56, 0.97f);
        set(raw, 3, 10, 56, 0.97f);
        // The mask is 29x29 cells, whose extreme cell centres (50 to 162) enclose 112*112 = 12544.
        // The cells cover 841*16 = 13456, so penaltyMask is about 7.3, and the corners' 3.0 wins.
        fillMask(raw, 12, 12, 40, 40);
        DocQuadPostprocessor.Result result = DocQuadPostprocessor.postprocess(raw, SQUARE);
        assertEquals("corners", result.chosenSource);
        // 100 * (1 - 0.97) = 3; the float 0.97 needs the loose tolerance.
        assertEquals(3.0, result.penaltyCorners, 1e-4);
        // Cell (10,8) has its centre at (10.5*4, 8.5*4) = (42,34), and cell (50,56) at (202,226).
        assertArrayEquals(new double[]{42, 34}, result.chosenQuadOriginal[0], 1e-9);
        assertArrayEquals(new double[]{202, 226}, result.chosenQuadOriginal[2], 1e-9);
    }

    @Test
    public void onlyAMaskPicksTheMask() {
        float[] raw = new float[5 * PLANE];
        // The mask spans columns 10 to 40 (31 cells) and rows 10 to 50 (41 cells), with extreme
        // centres at 42 and 162 in x and at 42 and 202 in y.
        fillMask(raw, 10, 10, 40, 50);
        DocQuadPostprocessor.Result result = DocQuadPostprocessor.postprocess(raw, SQUARE);
        assertEquals("mask", result.chosenSource);
        assertTrue(Double.isInfinite(result.penaltyCorners));
        assertArrayEquals(new double[]{42, 42}, result.chosenQuadOriginal[0], 1e-9);
        assertArrayEquals(new double[]{162, 42}, result.chosenQuadOriginal[1], 1e-9);
        assertArrayEquals(new double[]{162, 202}, result.chosenQuadOriginal[2], 1e-9);
        assertArrayEquals(new double[]{42, 202}, result.chosenQuadOriginal[3], 1e-9);
        // The outline covers 120*160 = 16*30*40 and the cells cover 16*31*41, so the 4-pixel cell
        // size cancels, giving about 5.92.
        assertEquals(100.0 * Math.abs(1 - 31.0 * 41 / (30 * 40)), result.penaltyMask, 1e-6);
    }

    @Test
    public void emptyOutputGivesNoQuadAndAWrongLengthNoResult() {
        // Zero planes give coincident corners and no mask cell at or above 0.5. Both penalties are
        // infinite, so the Result exists but holds no quad.
        DocQuadPostprocessor.Result result = DocQuadPostprocessor.postprocess(new float[5 * PLANE], SQUARE);
        assertNull(result.chosenQuadOriginal);
        // One extra float breaks divisibility by five, so there is no Result at all.
        assertNull(DocQuadPostprocessor.postprocess(new float[5 * PLANE + 1], SQUARE));
    }

    @Test
    public void quadIsMappedBackThroughAPaddedLetterbox() {
        // The 1500-pixel height sets the scale at about 0.1707; the width draws as about 170.7,
        // leaving offsetX of about 42.67.
        DocQuadLetterbox geo = DocQuadLetterbox.create(1000, 1500, 256, 256);
        assertEquals(256 / 1500.0, geo.scale, 1e-12);
        assertEquals((256 - 1000 * 256 / 1500.0) / 2, geo.offsetX, 1e-9);
        assertEquals(0.0, geo.offsetY, 1e-12);

        // The mask plane stays empty, so only the corner candidate can win, with penalty 0.
        float[] raw = new float[5 * PLANE];
        set(raw, 0, 12, 2, 1f);
        set(raw, 1, 52, 2, 1f);
        set(raw, 2, 52, 60, 1f);
        set(raw, 3, 12, 60, 1f);
        double[][] quad = DocQuadPostprocessor.postprocess(raw, geo).chosenQuadOriginal;
        // cell (12, 2) has its centre at (50, 10) in the letterbox
        assertArrayEquals(new double[]{(50 - geo.offsetX) / geo.scale, 10 / geo.scale}, quad[0], 1e-9);
        // Cell (52,60) has its centre at (210,242).
        assertArrayEquals(new double[]{(210 - geo.offsetX) / geo.scale, 242 / geo.scale}, quad[2], 1e-9);
    }

    @Test
    public void geometryRejectsABowTieAndADart() {
        double[][] square = {{0, 0}, {10, 0}, {10, 10}, {0, 10}};
        double[][] bowTie = {{0, 0}, {10, 10}, {10, 0}, {0, 10}};
        // The turn at (3,3) goes against the other three, so the quad is a dart, though no sides
        // cross. Its shortest sides, (10,0)-(3,3) and (3,3)-(0,10), both measure hypot(3,7).
        double[][] dart = {{0, 0}, {10, 0}, {3, 3}, {0, 10}};
        assertFalse(DocQuadScore.selfIntersects(square));
        assertTrue(DocQuadScore.isConvex(square));
        assertEquals(100.0, DocQuadScore.areaAbs(square), 1e-12);
        assertTrue(DocQuadScore.selfIntersects(bowTie));
        assertFalse(DocQuadScore.selfIntersects(dart));
        assertFalse(DocQuadScore.isConvex(dart));
        assertEquals(Math.hypot(3, 7), DocQuadScore.edgeLengthMin(dart), 1e-12);
        assertEquals(10.0, DocQuadScore.edgeLengthMax(dart), 1e-12);
    }

    @Test
    public void runnerLoadsTheShippedModel() throws Exception {
        DocQuadOrtRunner runner = DocQuadOrtRunner.getInstance(RuntimeEnvironment.getApplication(),
                "docquad/docquadnet256_trained_opset17.ort");
        // A zero image of 3*256*256 floats must come back as five planes of 64x64, the grid these
        // tests build.
        assertEquals(5 * PLANE, runner.run(new float[3 * 256 * 256]).length);
    }
}
