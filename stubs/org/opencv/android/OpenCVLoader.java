/*
 * Stand-in for OpenCV's Android loader, whose Android libraries cannot load here: initLocal loads
 * the OpenCV library that the openpnp build of OpenCV bundles for this machine, and says whether it
 * did.
 */
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initLocal() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
