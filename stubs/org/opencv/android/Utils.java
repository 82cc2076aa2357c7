// Stand-in for OpenCV's org.opencv.android.Utils: Bitmap to RGBA (CV_8UC4) Mat and back, through
// Bitmap.getPixels/setPixels.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /** Like the library's default, the Mat gets the bitmap's premultiplied RGBA bytes. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        byte[] data = new byte[w * h * 4];
        for (int i = 0; i < px.length; i++) {
            int a = px[i] >>> 24;
            data[i * 4] = (byte) (((px[i] >> 16) & 0xff) * a / 255);
            data[i * 4 + 1] = (byte) (((px[i] >> 8) & 0xff) * a / 255);
            data[i * 4 + 2] = (byte) ((px[i] & 0xff) * a / 255);
            data[i * 4 + 3] = (byte) a;
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    /** The CV_8UC4 Mat must have the bitmap's size; with premultiplyAlpha its colours are taken as straight. */
    public static void matToBitmap(Mat mat, Bitmap bmp, boolean premultiplyAlpha) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        byte[] data = new byte[w * h * 4];
        mat.get(0, 0, data);
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            int r = data[i * 4] & 0xff, g = data[i * 4 + 1] & 0xff, b = data[i * 4 + 2] & 0xff, a = data[i * 4 + 3] & 0xff;
            if (!premultiplyAlpha && a != 0) {
                r = Math.min(255, r * 255 / a);
                g = Math.min(255, g * 255 / a);
                b = Math.min(255, b * 255 / a);
            }
            px[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(px, 0, w, 0, 0, w, h);
    }
}
