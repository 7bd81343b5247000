// Stand-in for Google Mobile Ads' BaseAdView (com.google.android.gms:play-services-ads). Loading shows a
// plain placeholder (a grey "Ad" text) and reports it loaded; it fetches nothing and counts no click.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import adstub.AdPlaceholder;

public abstract class BaseAdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private TextView placeholder;

    BaseAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Never checks the ad size or unit ID, unlike Google Mobile Ads, which throws
     * IllegalStateException if either is unset before loadAd.
     */
    public void loadAd(AdRequest adRequest) {
        if (placeholder == null) {
            placeholder = AdPlaceholder.view(getContext());
            int height = (int) (50 * getResources().getDisplayMetrics().density);
            addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        }
        final AdListener listener = adListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    listener.onAdLoaded();
                }
            });
        }
    }
}
