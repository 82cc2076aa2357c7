// Stand-in for OpenCV's org.opencv.android.OpenCVLoader: loads the desktop natives of org.openpnp:opencv.
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
