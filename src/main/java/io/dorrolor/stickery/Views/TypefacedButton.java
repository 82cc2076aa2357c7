package io.dorrolor.stickery.Views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button whose background can be tinted from a hex colour string.
 */
public class TypefacedButton extends Button {

    public TypefacedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Tints the background currently set (for example a rounded shape) with the colour, keeping
     * its shape.
     */
    public void setBackgroundColor(String hex) {
        // A background must already be set. mutate keeps the tint from reaching other views that
        // share the drawable's state. parseColor throws IllegalArgumentException on a colour
        // string it cannot read.
        getBackground().mutate().setTint(Color.parseColor(hex));
    }
}
