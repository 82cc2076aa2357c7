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

    public void loadAd(AdRequest adRequest) {
        // The stand-in's banner is blank: there is nothing to fetch.
    }
}
