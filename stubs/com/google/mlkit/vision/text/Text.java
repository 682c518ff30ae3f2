/*
 * Stand-in for ML Kit's Text result (ML Kit runs only on Android devices): the recognized blocks,
 * each with its text, lines joined by newlines, and its bounding box.
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.List;

public class Text {

    private final List<TextBlock> textBlocks;

    public Text(List<TextBlock> textBlocks) {
        this.textBlocks = textBlocks;
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class TextBlock {

        private final String text;
        private final Rect boundingBox;

        public TextBlock(String text, Rect boundingBox) {
            this.text = text;
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }
    }
}
