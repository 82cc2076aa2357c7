/*
 * Static 2D point helpers used by the smoothing code; each arithmetic helper returns a new PointF
 * and never changes its arguments.
 */
package io.dorrolor.stickery.Views.bezier;

import android.graphics.Matrix;
import android.graphics.PointF;

public final class PointOpsKt {

    public static final PointF scale(PointF pointA, float value) {
        return new PointF(pointA.x * value, pointA.y * value);
    }

    public static final PointF add(PointF pointA, PointF pointB) {
        return new PointF(pointA.x + pointB.x, pointA.y + pointB.y);
    }

    public static final PointF subtract(PointF pointA, PointF pointB) {
        return new PointF(pointA.x - pointB.x, pointA.y - pointB.y);
    }

    /**
     * The matrix's scale along x and along y, as {sx, sy}; rotation does not change them.
     */
    public static final float[] getScale(Matrix matrix) {
        // getValues fills the 3x3 matrix row by row into nine entries.
        float[] values = new float[9];
        matrix.getValues(values);
        // Each scale is the length of one column of the matrix's 2x2 linear part; for example a
        // 90° rotation with scale 2 has MSCALE_X 0 and MSKEW_Y 2, giving sx = 2.
        return new float[]{(float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]),
                (float) Math.hypot(values[Matrix.MSKEW_X], values[Matrix.MSCALE_Y])};
    }

    public static final float distance(PointF pointA, PointF pointB) {
        return (float) Math.hypot(pointA.x - pointB.x, pointA.y - pointB.y);
    }
}
