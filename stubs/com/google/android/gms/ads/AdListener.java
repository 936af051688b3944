// Stand-in for the Google Mobile Ads SDK's AdListener. The ad service is not rebuilt, so no ad
// ever loads; onAdLoaded is empty so callers can call super.onAdLoaded().
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
