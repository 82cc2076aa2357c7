// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (old API): ad callbacks, empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
