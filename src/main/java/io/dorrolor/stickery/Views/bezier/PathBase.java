/*
 * Base for a path built from an ordered list of points that may be closed into a loop, with
 * subclasses turning the points into an android Path.
 */
package io.dorrolor.stickery.Views.bezier;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;

public abstract class PathBase {

    private final boolean closed;
    private final ArrayList<PointF> points;

    public PathBase(ArrayList<PointF> points, boolean closed) {
        this.points = points;
        this.closed = closed;
    }

    public final boolean isClosed() {
        return closed;
    }

    public final ArrayList<PointF> getPoints() {
        return points;
    }

    /**
     * Returns the path for the current points, or whatever a subclass yields when it cannot build
     * one.
     */
    public abstract Path buildPath();
}
