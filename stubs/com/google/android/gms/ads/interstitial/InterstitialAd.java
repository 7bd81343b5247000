// Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms:play-services-ads). A load
// succeeds at once with a placeholder; showing it opens a plain full-screen "Ad" dialog that a tap or
// Back closes. No ad is fetched and no click is counted.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

import adstub.AdPlaceholder;

public class InterstitialAd {
    private final String adUnitId;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, final String adUnitId, AdRequest adRequest, final InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                loadCallback.onAdLoaded(new InterstitialAd(adUnitId));
            }
        });
    }

    public void show(Activity activity) {
        AdPlaceholder.showFullScreen(activity);
    }
}
