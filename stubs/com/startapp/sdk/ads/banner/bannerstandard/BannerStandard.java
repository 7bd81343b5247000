// Stand-in for the Start.io (StartApp) SDK's BannerStandard (com.startapp.sdk.ads.banner.bannerstandard).
package com.startapp.sdk.ads.banner.bannerstandard;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.startapp.sdk.ads.banner.BannerListener;

public class BannerStandard extends RelativeLayout {
    protected BannerListener bannerListener;

    public BannerStandard(Activity activity) {
        super(activity);
    }

    public void setBannerListener(BannerListener listener) {
        bannerListener = listener;
    }
}
