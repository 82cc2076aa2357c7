/*
 * Turns a list of points into a smooth curve of cubic Bézier segments, one segment from each point
 * to the next. Each segment's two control points come from the four surrounding points, weighted
 * by segment lengths raised to a clamped tension. When hints are on, buildPath stores each
 * segment's control pair by its start index and reuses it later, so clearAround must be called for
 * a moved point before rebuilding.
 */
package io.dorrolor.stickery.Views.bezier;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.ranges.RangesKt;

public final class SmoothPath extends PathBase {

    private final float tension;
    /**
     * One control pair per segment start index, sized from the point count at construction; null
     * means no caching, and a null entry means not computed yet or cleared.
     */
    private final Pair<PointF, PointF>[] controls;


    public SmoothPath(ArrayList<PointF> points, boolean closed, float tension, boolean useControlHints) {
        super(points, closed);

        this.tension = tension;
        if(useControlHints)
            controls = new Pair[points.size()];
        else
            controls = null;
    }

    // control point weighted by the neighbouring segment lengths raised to the tension
    private void computeControl(PointF out, PointF a, PointF b, PointF c, double aTob, double bToc, float tension) {
        // A near-zero first segment length would make the divisor below zero, so the control falls
        // back onto b.
        if (Math.abs(aTob) < 1e-5) {
            out.set(b);
        } else {
            // Sets out to (c·d1^2t − a·d2^2t + b·(2d1^2t + 3d1^t·d2^t + d2^2t)) / (3d1^t·(d1^t +
            // d2^t)); with tension 0 every power is 1, giving b + (c − a)/6.
            out.set(PointOpsKt.scale(c, (float) Math.pow(aTob, tension*2)));
            out.set(PointOpsKt.subtract(out, PointOpsKt.scale(a, (float) Math.pow(bToc, tension*2))));
            out.set(PointOpsKt.add(out, PointOpsKt.scale(b, (float) (2*Math.pow(aTob, 2*tension)
                                                                + 3*Math.pow(aTob, tension)*Math.pow(bToc, tension) + Math.pow(bToc, 2*tension)))));
            out.set(PointOpsKt.scale(out, 1 / (float) (3 * Math.pow(aTob, tension) * (Math.pow(aTob, tension) + Math.pow(bToc, tension)))));
        }
    }

    @Override
    public Path buildPath() {
        final int n = getPoints().size();

        // Fewer than four points cannot give each segment its two neighbours, so no path is
        // returned.
        if (n < 4) return null;

        Path smoothPath = new Path();
        // An open path draws only from point 1 to point n−2, so the first and last points only
        // shape the end tangents; a closed path draws all n segments, wrapping with modulo.
        int endIndex = isClosed() ? n : (n - 2);
        // Tension is clamped to 0..1; for example 1.7 becomes 1.
        float tension = RangesKt.coerceIn(this.tension, 0.0F, 1.0F);
        int startIndex = isClosed() ? 0 : 1;
        PointF ctrl1 = new PointF();
        PointF ctrl2 = new PointF();

        for (int i = startIndex; i <= endIndex - 1; i++) {
            int nextIndex = (i+1)%n;
            int nnIndex = (nextIndex+1)%n;
            // Only a closed path reaches i = 0, where the previous point wraps to the last one.
            int prevIndex = i - 1 < 0 ? n - 1 : i - 1;
            PointF P0 = getPoints().get(prevIndex);
            PointF P1 = getPoints().get(i);
            PointF P2 = getPoints().get(nextIndex);
            PointF PN2 = getPoints().get(nnIndex);

            // reuse cached control points
            if(controls != null && controls[i] != null) {
                ctrl1.set(controls[i].getFirst());
                ctrl2.set(controls[i].getSecond());
            }
            else {
                // compute control points from the lengths of the neighbouring segments
                double dist01 = PointOpsKt.subtract(P1, P0).length();
                double dist12 = PointOpsKt.subtract(P2, P1).length();
                double dist23 = PointOpsKt.subtract(PN2, P2).length();
                computeControl(ctrl1, P0, P1, P2, dist01, dist12, tension);
                // Roles are reversed so the second control sits near P2, weighted toward P1.
                computeControl(ctrl2, PN2, P2, P1, dist23, dist12, tension);
            }

            // The pen moves only once, because each later segment starts where the previous cubic
            // ended.
            if(i == startIndex)
                smoothPath.moveTo(P1.x, P1.y);
            smoothPath.cubicTo(ctrl1.x, ctrl1.y, ctrl2.x, ctrl2.y, P2.x, P2.y);

            // ctrl1 and ctrl2 are reused for every segment, so the cache stores copies.
            if(controls != null)
                controls[i] = new Pair<>(new PointF(ctrl1.x, ctrl1.y), new PointF(ctrl2.x, ctrl2.y));
        }

        if(isClosed()) {
            smoothPath.close();
        }
        return smoothPath;
    }

    /**
     * Segment i depends on points i−1 to i+2, so moving the point at index affects segments
     * index−2 to index+1, which are the four entries cleared here, with wrap-around at both ends.
     */
    public final void clearAround(int index) {
        if(controls == null)
            return;
        int n = controls.length;
        int prev = index -1 < 0 ? n - 1 : index -1;
        int prevPrev = prev -1 < 0 ? n - 1 : prev -1;
        int next = (index +1) % n;
        controls[index] =  null;
        controls[prev] =  null;
        controls[prevPrev] =  null;
        controls[next] =  null;
    }
}
