/*
 * A plain LinearLayout subclass that adds nothing beyond the inflation constructor.
 */
package io.dorrolor.stickery.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutButton extends LinearLayout {

    public LinearLayoutButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
