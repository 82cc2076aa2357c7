package io.dorrolor.stickery.Views.ClayView.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import io.dorrolor.stickery.Views.PathDrawer;
import io.dorrolor.stickery.Views.seam.SeamCarver;

/**
 * Shows a photo fitted to the view and lets a finger trace a ClayStroke round part of it. The
 * stroke closes when the finger comes back to its start; the control points of a closed stroke
 * can then be dragged, snapping to edges. A lifted open stroke goes on from either end.
 */
public class ClayView extends View {

    // Widens the stroke's touch radius to a finger's size for its hit tests.
    private static final float TOUCH_ZOOM = 3f;

    private final Matrix displayMatrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ClayStroke stroke;
    private Bitmap bitmap;
    private SeamCarver snapper;
    private ClayListener listener;
    private PathDrawer pathDrawer;
    private boolean inverted;
    private boolean drawing;
    // Whether the finger has been away from the start since drawing began; only then does
    // coming back to the start close the stroke.
    private boolean leftStart;
    /**
     * -1 means no control point is being dragged.
     */
    private int dragIndex = -1;

    public ClayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        stroke = new ClayStroke(context, displayMatrix, null);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Each image gets its own snapper. It is set after the reset, because the reset drops the
        // snapper.
        snapper = new SeamCarver(bitmap);
        stroke.reset();
        stroke.setSnapper(snapper);
        // Before layout this does nothing; onSizeChanged fits the image once the view has a size.
        fitImage();
        invalidate();
    }

    public void setClayListener(ClayListener listener) {
        this.listener = listener;
    }

    public void setPathDrawer(PathDrawer pathDrawer) {
        this.pathDrawer = pathDrawer;
        invalidate();
    }

    public void reset() {
        // The stroke's reset drops its snapper too, so it is given back.
        stroke.reset();
        stroke.setSnapper(snapper);
        drawing = false;
        dragIndex = -1;
        // The listener must be set before reset is called, as it is used without a null check.
        listener.onClayChanged();
        invalidate();
    }

    /**
     * Swaps the selection between the inside and the outside of the closed stroke.
     */
    public void invert() {
        inverted = !inverted;
        invalidate();
    }

    /**
     * The photo cut to the closed stroke (or to what lies outside it when inverted), at the
     * photo's resolution; trim crops it to the bounds of what is left. Null while the stroke is
     * not closed or nothing is left.
     */
    public Bitmap getCroppedBitmap(boolean trim) {
        if (!stroke.isClosed()) return null;
        Matrix toBitmap = new Matrix();
        // The stroke is in view coordinates, and the inverted display matrix takes it to photo
        // pixels. For example, a photo shown at scale 0.5 has its path scaled by 2.
        displayMatrix.invert(toBitmap);
        Path path = new Path(stroke.getDrawPath());
        path.transform(toBitmap);
        // INVERSE_WINDING fills everything outside the stroke, which gives the inverted selection.
        path.setFillType(inverted ? Path.FillType.INVERSE_WINDING : Path.FillType.WINDING);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap cut = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cut);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The default paint is opaque, so the path becomes a mask with anti-aliased edges. SRC_IN
        // then keeps photo pixels only where the mask has alpha.
        canvas.drawPath(path, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        if (!trim) return cut;

        // This takes one int per pixel, e.g. 12 million ints (48 MB) for a 4000x3000 photo.
        int[] pixels = new int[w * h];
        cut.getPixels(pixels, 0, w, 0, 0, w, h);
        // The bounds start crossed, so right stays -1 when no pixel has any alpha.
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (Color.alpha(pixels[y * w + x]) != 0) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) return null;
        // Both bounds are inclusive, so left 10 and right 19 give a width of 10.
        return Bitmap.createBitmap(cut, left, top, right - left + 1, bottom - top + 1);
    }

    // Centres the whole photo in the view; the stroke follows the new matrix.
    private void fitImage() {
        // A zero size means the view has not been laid out yet; onSizeChanged calls this again.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        displayMatrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        stroke.setMatrix(displayMatrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) canvas.drawBitmap(bitmap, displayMatrix, bitmapPaint);
        if (pathDrawer != null) pathDrawer.draw(canvas, stroke, inverted);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a photo, touches are not consumed and pass on to the parent.
        if (bitmap == null) return false;
        float x = event.getX();
        float y = event.getY();
        PointF touch = new PointF(x, y);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (stroke.isClosed()) {
                    // On a closed stroke a touch only picks a control point. With none near,
                    // dragIndex is -1 and moves do nothing.
                    dragIndex = stroke.findControlPoint(touch, TOUCH_ZOOM);
                    break;
                }
                ClayStroke.HitTarget target = stroke.hitTest(touch, TOUCH_ZOOM);
                if (stroke.isEmpty() || target == ClayStroke.HitTarget.NONE) {
                    // Away from both ends a new stroke begins.
                    stroke.reset();
                    stroke.setSnapper(snapper);
                    stroke.moveTo(x, y);
                    leftStart = false;
                } else if (target == ClayStroke.HitTarget.START_POINT) {
                    // finish turns the stroke round, so drawing goes on from its start.
                    stroke.finish();
                }
                // A touch on the end point leaves the stroke as it is, so drawing goes on from the
                // end.
                drawing = true;
                listener.onClayChanged();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragIndex >= 0) {
                    stroke.movePoint(dragIndex, x, y);
                    listener.onClayChanged();
                } else if (drawing) {
                    stroke.addPoint(x, y, true);
                    if (stroke.hitTest(touch, TOUCH_ZOOM) != ClayStroke.HitTarget.START_POINT) {
                        leftStart = true;
                    } else if (leftStart) {
                        stroke.close();
                        // close may leave the stroke open, and drawing then goes on.
                        drawing = !stroke.isClosed();
                    }
                    // Once the stroke is closed, drawing is false and further moves are ignored
                    // until the finger lifts.
                    if (stroke.isClosed()) listener.onClayFinished();
                    else listener.onClayChanged();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A drag of a control point ends with onClayFinished. A lifted open stroke just
                // stops and can be continued from either end.
                if (dragIndex >= 0) listener.onClayFinished();
                dragIndex = -1;
                drawing = false;
                break;
        }
        invalidate();
        return true;
    }
}
