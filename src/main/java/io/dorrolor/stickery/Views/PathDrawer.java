/*
 * Holds four paints sized from the screen density at construction and draws from the stroke's
 * current state on every call, keeping no stroke state of its own. ClayView calls draw from its
 * onDraw after the photo, so all of this lands on top of the image.
 */
package io.dorrolor.stickery.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import io.dorrolor.stickery.Views.ClayView.view.ClayStroke;
import io.dorrolor.stickery.Views.ClayView.view.ClayView;

/**
 * Draws a ClayView's stroke: the line, its two ends while it is open, and once it is closed its
 * control points, with the part left out of the selection dimmed.
 */
public class PathDrawer {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint endPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float pointRadius;

    public PathDrawer(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setColor(Color.WHITE);
        pointPaint.setColor(Color.parseColor("#1A83DB"));
        endPaint.setColor(Color.parseColor("#FFE65F"));
        dimPaint.setColor(Color.parseColor("#88000000"));
        pointRadius = 5 * density;
    }

    public void attach(ClayView clayView) {
        clayView.setPathDrawer(this);
    }

    public void draw(Canvas canvas, ClayStroke stroke, boolean inverted) {
        Path path = stroke.getDrawPath();
        if (stroke.isClosed()) {
            Path leftOut = new Path(path);
            // The fill type is the opposite of the one getCroppedBitmap uses, so the dimmed area
            // is exactly what the cut would drop.
            leftOut.setFillType(inverted ? Path.FillType.WINDING : Path.FillType.INVERSE_WINDING);
            canvas.drawPath(leftOut, dimPaint);
        }
        // The line is drawn after the dim, so it stays at full brightness.
        canvas.drawPath(path, linePaint);
        if (stroke.isClosed()) {
            for (PointF p : stroke.getControlPoints()) {
                canvas.drawCircle(p.x, p.y, pointRadius, pointPaint);
            }
        } else {
            PointF start = stroke.getStartPoint();
            PointF end = stroke.getEndPoint();
            // Each end is drawn only when the stroke returns one.
            if (start != null) canvas.drawCircle(start.x, start.y, pointRadius, endPaint);
            if (end != null) canvas.drawCircle(end.x, end.y, pointRadius, endPaint);
        }
    }
}
