// Stand-in for the Start.io (StartApp) SDK's StartAppAd (com.startapp.sdk.adsbase). A load succeeds at
// once with a placeholder; showing it opens a plain full-screen "Ad" dialog that a tap or Back closes.
// No ad is fetched and no click is counted.
package com.startapp.sdk.adsbase;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.model.AdPreferences;

import adstub.AdPlaceholder;

public class StartAppAd extends Ad {
    public enum AdMode {
        AUTOMATIC
    }

    private final Context context;
    private boolean ready = false;

    public StartAppAd(Context context) {
        this.context = context;
    }

    public static void disableSplash() {
    }

    public static void disableAutoInterstitial() {
    }

    public boolean isReady() {
        return ready;
    }

    public boolean loadAd(AdMode mode, AdPreferences adPreferences, final AdEventListener listener) {
        ready = true;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    listener.onReceiveAd(StartAppAd.this);
                }
            });
        }
        return true;
    }

    public boolean showAd() {
        if (!ready || !(context instanceof Activity))
            return false;
        ready = false;
        AdPlaceholder.showFullScreen(context);
        return true;
    }
}
