/*
 * Keeps one editable stroke in two coordinate spaces. Touch input arrives in display coordinates
 * and is mapped through the inverse of the display matrix; it is stored as points and a raw path,
 * while the draw path holds that raw path mapped back for rendering. Open strokes are drawn as
 * quadratic curves through the stored points. Closing a stroke turns every fourth point into
 * control points of a smooth shape, and each control point can then be dragged and optionally
 * snapped.
 */
package io.dorrolor.stickery.Views.ClayView.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;

import io.dorrolor.stickery.Views.bezier.PathBase;
import io.dorrolor.stickery.Views.bezier.PointOpsKt;
import io.dorrolor.stickery.Views.bezier.SmoothPath;
import io.dorrolor.stickery.Views.seam.SeamCarver;

internal class ClayStroke(
    private val context: Context,
    displayMatrix: Matrix,
    private var snapper: SeamCarver? = null
) : Cloneable {
    private val controlPoints = ArrayList<PointF>()
    private val points: ArrayList<PointF> = ArrayList<PointF>()

    private var shape: PathBase? = null
    private var startPoint: PointF? = null
    private var endPoint: PointF? = null

    private val drawPath: Path = Path()

    /**
     * Eight density-independent pixels in screen pixels, e.g. 16 at density 2; it is the
     * display-space hit radius and, divided by the matrix scale, the minimum spacing between
     * snapped points.
     */
    private val touchRadius: Float = 8 * context.resources.displayMetrics.density

    private val rawPath = Path()
    /**
     * Filled by setMatrix in init from the constructor's matrix, so the caller's Matrix object is
     * never shared; inverseMatrix is recomputed alongside it.
     */
    private var displayMatrix = Matrix()
    private val inverseMatrix = Matrix()

    private var closed = false

    private fun mapToDisplay(x: Float, y: Float): FloatArray {
        val floats = floatArrayOf(x, y)
        displayMatrix.mapPoints(floats)

        return floats
    }

    private fun addCurve(x0: Float, y0: Float, x1: Float, y1: Float, snap: Boolean) {
        val (newX0, newY0) = toPathFloats(x0, y0)
        val (newX1, newY1) = toPathFloats(x1, y1)
        val newPoint = PointF(newX1, newY1)
        val (sx, _) = PointOpsKt.getScale(displayMatrix)
        // The spacing check runs in path units: with touchRadius 16 and a scale of 2, a new point
        // closer than 8 to the last stored point is dropped.
        if (!snap || points.isEmpty() || PointOpsKt.distance(points.last(), newPoint) >= touchRadius / sx) {
            rawPath.quadTo(newX0, newY0, newX1, newY1)
            // The display-space path takes the unmapped arguments, so it matches rawPath without
            // being re-transformed.
            drawPath.quadTo(x0, y0, x1, y1)
            points.add(newPoint)
        }
        // The end marker follows the latest position even when the point itself was dropped.
        endPoint?.set(newX1, newY1)
    }

    private fun rebuildPath() {
        rawPath.rewind()
        // Requires at least one point, since points[0] is read unguarded.
        points[0].let { p1 ->
            rawPath.moveTo(p1.x, p1.y)
            startPoint?.set(p1.x, p1.y)
        }

        for (i in 1 until points.size) {
            // Each segment uses the previous point as control and ends midway to the next, so
            // points A, B, C give curves ending at mid(A,B) and mid(B,C).
            rawPath.quadTo(
                points[i - 1].x, points[i - 1].y,
                (points[i].x + points[i - 1].x) / 2, (points[i].y + points[i - 1].y) / 2
            )
        }

        updatePath()
        points.last().let { lastPoint -> endPoint?.set(lastPoint.x, lastPoint.y)}
    }

    private fun updatePath() {
        drawPath.rewind()
        drawPath.set(rawPath)
        // The raw path is copied before transforming so that rawPath itself stays in path space.
        drawPath.transform(displayMatrix)

        if (closed) {
            drawPath.close()
        }
    }

    // Every fourth point of a closed stroke becomes a control point of its shape.
    private fun updateControlPoints() {
        if (!closed) return

        controlPoints.clear()
        // With 10 points, indices 0, 4 and 8 become the three control points.
        for (i in 0 until points.size step 4) {
            points[i].let { p -> controlPoints.add(PointF(p.x, p.y)) }
        }
    }

    private fun toPathPoint(x: Float, y: Float): PointF {
        val floats = toPathFloats(x, y)
        return PointF(floats[0], floats[1])
    }

    private fun toDisplayPoint(x: Float, y: Float): PointF {
        val floats = mapToDisplay(x, y)
        return PointF(floats[0], floats[1])
    }

    private fun toDisplayPoints(points: ArrayList<PointF>): ArrayList<PointF> {
        return ArrayList<PointF>().also {
            for (p in points) {
                it.add(toDisplayPoint(p.x, p.y))
            }
        }
    }

    private fun toPathFloats(x: Float, y: Float): FloatArray {
        val floats = floatArrayOf(x, y)
        inverseMatrix.mapPoints(floats)

        return floats
    }

    fun moveTo(x: Float, y: Float) {
        val (px, py) = toPathFloats(x, y)
        rawPath.moveTo(px, py)
        drawPath.moveTo(x, y)

        val p = PointF(px, py)

        // Only the first moveTo sets the start; later calls start new contours but keep the
        // original start marker.
        if (startPoint == null) {
            startPoint = PointF(px, py)
        }

        points.add(p)
        endPoint = PointF(p.x, p.y)
    }

    fun reset() {
        points.clear()
        controlPoints.clear()

        rawPath.reset()
        drawPath.reset()

        startPoint = null
        endPoint = null

        closed = false
        shape = null
        snapper = null
    }

    fun finish() {
        if (points.size < 2) return

        // Reversing makes the last drawn point the new start, and rebuildPath resets both markers
        // to match.
        points.reverse()

        rebuildPath()
    }

    fun getDisplayMatrix() = displayMatrix

    fun setMatrix(value: Matrix) {
        displayMatrix.set(value)
        // The inverse is refreshed with every matrix change, because every display-to-path
        // conversion reads it.
        displayMatrix.invert(inverseMatrix)

        drawPath.set(rawPath)
        drawPath.transform(displayMatrix)
    }

    fun setSnapper(snapper: SeamCarver?) {
        this.snapper = snapper
    }


    fun addPoint(pX: Float, pY: Float, snap: Boolean = true) {
        if (points.isNotEmpty()) {
            val (uX, uY) = points.last().let { mapToDisplay(it.x, it.y) }
            // The last stored point becomes the control and the midpoint becomes the new end, e.g.
            // last (100,100) and touch (120,100) give end (110,100).
            addCurve(uX, uY, (uX + pX) / 2, (uY + pY) / 2, snap)
        } else addCurve(0F, 0F, pX / 2, pY / 2, snap)
    }

    fun updateShape() {
        if (closed) {

            if (shape == null) {
                // Created once from the live controlPoints list; later calls only rebuild the same
                // shape.
                shape = SmoothPath(controlPoints, closed, 0.8F, true)
            }

            shape?.buildPath()?.let { path ->
                rawPath.set(path)
                updatePath()
                // updatePath closes only the draw path, so the raw path is closed here as well.
                rawPath.close()
            }

        } else {
            rebuildPath()
        }
    }

    // Moves a control point of the closed shape, snapping it first when a snapper is set.
    fun movePoint(index: Int, x: Float, y: Float) {
        if (!closed) return

        // index must be valid in controlPoints; no bounds check is made.
        val point = toPathPoint(x, y)

        snapper?.let { f ->
            f.findBestPoint(point.x.toInt(), point.y.toInt(), 3).let {
                point.set(it.x.toFloat(), it.y.toFloat())
            }
        }

        controlPoints[index].set(point.x, point.y)

        (shape as? SmoothPath)?.clearAround(index)
        updateShape()
    }

    public override fun clone(): ClayStroke {
        // The snapper is not carried over; the points are copied, so moving one stroke's points
        // leaves the other's alone.
        return ClayStroke(context, displayMatrix).also {
            it.rawPath.set(rawPath)
            it.drawPath.set(drawPath)
            points.mapTo(it.points) { p -> PointF(p.x, p.y) }
            controlPoints.mapTo(it.controlPoints) { p -> PointF(p.x, p.y) }
            startPoint?.let { s -> it.startPoint = PointF(s.x, s.y) }
            endPoint?.let { s -> it.endPoint = PointF(s.x, s.y) }
            it.closed = closed
        }
    }

    fun close() {
        if (points.size <= 1) return

        // Closing draws one more curve from the last point toward the first, with spacing checks
        // on.
        points[0].let { p ->
            endPoint?.set(p.x, p.y)
            with (toDisplayPoint(p.x, p.y)) {
                addPoint(this.x, this.y, true)
            }
        }

        closed = true

        // closed must be set first, because updateControlPoints returns early on an open stroke.
        updateControlPoints()
        updateShape()
    }

    fun findControlPoint(point: PointF, nZoom: Float): Int {
        if (controlPoints.isEmpty()) return -1
        // The box is half the hit radius on each side, e.g. touchRadius 16 at zoom 1 gives a 16 by
        // 16 box.
        val radius = touchRadius * nZoom / 2
        val rect = RectF(point.x - radius, point.y - radius, point.x + radius, point.y + radius)
        // The box is mapped into path space, where control points live, as the bounding box of the
        // transformed rectangle.
        inverseMatrix.mapRect(rect)

        for (i in controlPoints.indices) {
            controlPoints[i].let { p ->
                if (rect.contains(p.x, p.y)) return i
            }
        }

        return -1
    }

    fun hitTest(point: PointF, nZoom: Float): HitTarget {
        when {
            // The start point is tested first, so it wins when both markers are within reach.
            startPoint?.let {
                PointOpsKt.distance(point, toDisplayPoint(it.x, it.y)) <= touchRadius * nZoom
            } == true -> {
                return HitTarget.START_POINT
            }
            endPoint?.let {
                PointOpsKt.distance(point, toDisplayPoint(it.x, it.y)) <= touchRadius * nZoom
            } == true -> {
                return HitTarget.END_POINT
            }
            else -> return HitTarget.NONE
        }
    }

    fun getControlPoints() = toDisplayPoints(controlPoints)
    fun getEndPoint() = endPoint?.let { p -> toDisplayPoint(p.x , p.y) }
    /**
     * Measures only the first contour of the raw path, in path units.
     */
    fun getLength() = PathMeasure(rawPath, false).length
    fun getTouchRadius() = touchRadius
    fun getDrawPath() = drawPath
    fun getPointCount() = points.size
    fun getStartPoint() = startPoint?.let { p -> toDisplayPoint(p.x , p.y) }

    fun isClosed() = closed
    fun isEmpty() = rawPath.isEmpty && points.isEmpty()

    init {
        // Here displayMatrix is the constructor parameter, copied into the property by setMatrix.
        setMatrix(displayMatrix)
    }

    enum class HitTarget {
        START_POINT, END_POINT, NONE
    }
}
