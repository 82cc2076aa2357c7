// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView (old API): a blank banner view,
// usable in layouts without ads:adSize / ads:adUnitId.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Sized as a standard banner, 320 x 50 dp, within what the parent allows.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (320 * density), widthMeasureSpec),
                resolveSize((int) (50 * density), heightMeasureSpec));
    }

    public void loadAd(AdRequest adRequest) {
        // The stand-in's banner is blank: there is nothing to fetch.
    }
}
