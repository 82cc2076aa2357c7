// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds (old API, play-services-ads <= 19).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
        // The stand-in's ads need no set-up.
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A new ad each call; the real one is a singleton.
        return new RewardedVideoAd();
    }
}
