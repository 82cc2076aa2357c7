/*
 * A plain ImageView subclass that adds nothing beyond the inflation constructor.
 */
package io.dorrolor.stickery.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewButton extends ImageView {

    public ImageViewButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
