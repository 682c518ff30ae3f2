/*
 * Mutable holder for one detected text string.
 */
package com.galmenix.capimageutils;

public class TextDetectionObject {

    private String detectedText;

    public TextDetectionObject(String detectedText) {
        this.detectedText = detectedText;
    }

    public String getDetectedText() {
        return detectedText;
    }

    public void setDetectedText(String detectedText) {
        this.detectedText = detectedText;
    }
}
