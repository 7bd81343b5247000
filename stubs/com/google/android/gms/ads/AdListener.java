// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms:play-services-ads). The stand-in
// ad views report loads only, never a click or an open.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
