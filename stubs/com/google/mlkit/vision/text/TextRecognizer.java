/*
 * Stand-in for ML Kit's text recognizer, whose engine is native Android code: runs Debian's
 * Tesseract on the bitmap (sent as PNG) and reads its TSV. Level-2 rows are the blocks with their
 * boxes, level-5 rows their words; a line's words are joined by spaces and a block's lines by
 * newlines, and a block without a word is left out.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TextRecognizer {

    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        try {
            return Tasks.forResult(parseTsv(runTesseract(image.getBitmapInternal())));
        } catch (IOException | RuntimeException e) {
            return Tasks.forException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Tasks.forException(e);
        }
    }

    private static String runTesseract(Bitmap bitmap) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder("tesseract", "stdin", "stdout", "tsv");
        builder.environment().put("OMP_THREAD_LIMIT", "1");
        builder.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = builder.start();
        try (OutputStream in = process.getOutputStream()) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, in);
        }
        String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int exit = process.waitFor();
        if (exit != 0) throw new IOException("tesseract exited with " + exit);
        return tsv;
    }

    /** Columns: level, page, block, paragraph, line, word, left, top, width, height, conf, text. */
    private static Text parseTsv(String tsv) {
        Map<String, Rect> boxes = new LinkedHashMap<>();
        Map<String, Map<String, List<String>>> lines = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] col = row.split("\t", -1);
            if (col.length < 12 || !col[0].matches("\\d+")) continue;
            String block = col[1] + "/" + col[2];
            if (col[0].equals("2")) {
                int left = Integer.parseInt(col[6]);
                int top = Integer.parseInt(col[7]);
                boxes.put(block, new Rect(left, top,
                        left + Integer.parseInt(col[8]), top + Integer.parseInt(col[9])));
            } else if (col[0].equals("5") && !col[11].trim().isEmpty()) {
                lines.computeIfAbsent(block, k -> new LinkedHashMap<>())
                        .computeIfAbsent(col[3] + "/" + col[4], k -> new ArrayList<>())
                        .add(col[11].trim());
            }
        }
        List<Text.TextBlock> blocks = new ArrayList<>();
        for (Map.Entry<String, Rect> box : boxes.entrySet()) {
            Map<String, List<String>> blockLines = lines.get(box.getKey());
            if (blockLines == null) continue;
            List<String> text = new ArrayList<>();
            for (List<String> words : blockLines.values()) text.add(String.join(" ", words));
            blocks.add(new Text.TextBlock(String.join("\n", text), box.getValue()));
        }
        return new Text(blocks);
    }
}
