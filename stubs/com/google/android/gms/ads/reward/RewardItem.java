/* Stand-in for the Google Mobile Ads SDK, whose ad service can't be reached here. */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
