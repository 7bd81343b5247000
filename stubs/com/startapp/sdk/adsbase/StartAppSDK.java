// Stand-in for the Start.io (StartApp) SDK's StartAppSDK (com.startapp.sdk.adsbase); nothing to start here.
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {
    private StartAppSDK() {
    }

    public static void init(Context context, String appId, SDKAdPreferences prefs, boolean enableReturnAds) {
    }

    public static void init(Context context, String devId, String appId, SDKAdPreferences prefs, boolean enableReturnAds) {
    }

    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
    }

    public static void enableReturnAds(boolean enable) {
    }
}
