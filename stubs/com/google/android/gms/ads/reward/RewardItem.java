// Stand-in for Google Mobile Ads' com.google.android.gms.ads.reward.RewardItem (old API): the reward given.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
