package io.dorrolor.stickery.Views.bezier;

import android.graphics.PointF;

/**
 * Each operation returns a new PointF and leaves its arguments unchanged.
 */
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
}
