package io.dorrolor.stickery.Views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that can draw a coloured outline behind its text and load its typeface from the
 * assets' fonts folder.
 */
public class MagicTextView extends TextView {

    private float borderWidth;
    private int borderColor;
    // Set while onDraw swaps the text colour for the outline, so the swap does not redraw.
    private boolean frozen;

    public MagicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A width of 0 draws no outline.
     */
    public void setBorder(float width, int color) {
        // Nothing is invalidated here; the new border shows at the next draw.
        borderWidth = width;
        borderColor = color;
    }

    /**
     * Loads assets/fonts/<file>.
     */
    public void setCustomTypeFace(String file) {
        // createFromAsset throws when the file is not in assets/fonts.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + file));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (borderWidth > 0) {
            // The outline is the text stroked in the border colour, then the text is drawn over it.
            ColorStateList textColors = getTextColors();
            frozen = true;
            setTextColor(borderColor);
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeJoin(Paint.Join.ROUND);
            getPaint().setStrokeWidth(borderWidth);
            super.onDraw(canvas);
            // The paint goes back to FILL before the second draw, otherwise the text would be
            // outlined only.
            getPaint().setStyle(Paint.Style.FILL);
            // The whole colour state list saved above is restored, not just the current colour.
            setTextColor(textColors);
            frozen = false;
        }
        // The text is always drawn, over the outline when there is one.
        super.onDraw(canvas);
    }

    @Override
    public void invalidate() {
        if (!frozen) super.invalidate();
    }
}
