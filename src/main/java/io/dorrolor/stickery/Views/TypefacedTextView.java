/*
 * Plain TextView subclass whose only constructor passes the context and XML attributes straight to
 * TextView.
 */
package io.dorrolor.stickery.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TypefacedTextView extends TextView {

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
