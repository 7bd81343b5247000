// Stand-in for the Start.io (StartApp) SDK's Banner (com.startapp.sdk.ads.banner). Loading shows a plain
// placeholder (a grey "Ad" text) of the asked size and reports it received and shown; it fetches
// nothing and never reports a click.
package com.startapp.sdk.ads.banner;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.startapp.sdk.ads.banner.bannerstandard.BannerStandard;

import adstub.AdPlaceholder;

public class Banner extends BannerStandard {
    private boolean firstLoad;
    private TextView placeholder;

    public Banner(Activity activity) {
        super(activity);
    }

    public void setFirstLoad(boolean firstLoad) {
        this.firstLoad = firstLoad;
    }

    public void loadAd(int width, int height) {
        if (placeholder == null) {
            placeholder = AdPlaceholder.view(getContext());
            LayoutParams lp = new LayoutParams(width, height);
            lp.addRule(CENTER_IN_PARENT);
            addView(placeholder, lp);
        }
        final BannerListener listener = bannerListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    listener.onReceiveAd(Banner.this);
                    listener.onImpression(Banner.this);
                }
            });
        }
    }
}
