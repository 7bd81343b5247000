/*
 * Adapts the Google Mobile Ads SDK to the Advert base class under the adName "AM". Banners are
 * AdView instances built from the publisher id and loaded with a request that asks for
 * non-personalised ads unless AdManager.personalized is set. Interstitials load asynchronously:
 * createInterstitialAd starts a load, and the callback stores the result in interstitialAd2.
 * onShowInterstitial shows that ad once and clears it, so the next request loads a fresh one.
 */
package ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public class AdMobProvider extends Advert {

    public AdMobProvider() {
        adName = "AM";

        fillWidth = false;
        preloadInterstitial = true;
    }


    @Override
    public void destroy() {
        // The loaded ad is dropped before base cleanup, so a later show has to wait for a new
        // load.
        interstitialAd2 = null;
        super.destroy();
    }

    /**
     * Shows only when the inherited interstitialAd is set, the provider is initialised, ads are
     * not paused and a loaded ad is held. Clearing interstitialAd2 after the show makes each
     * loaded ad show at most once. When nothing has loaded, it starts a preload and returns false.
     */
    @Override
    protected boolean onShowInterstitial(Activity activity) {
        if (interstitialAd == null)
            return false;


        if (!initialised)
            return false;
        if (AdManager.paused)
            return false;

        if (interstitialAd2 == null)
            return false;

        if ( interstitialLoaded ) {
            interstitialAd2.show(activity);
            interstitialAd2 = null;
            return true;
        }

        AdManager.log(adName + " inter not shown - not loaded");
        preloadInterstitial(activity);

        return false;
    }

    @Override
    protected View createBannerView(Activity activity, ViewGroup parent) {

        // Returns null when no publisher id is set.
        String pubId = getPublisherId();
        if ( pubId.isEmpty())
            return  null;

        com.google.android.gms.ads.BaseAdView view = new com.google.android.gms.ads.AdView(activity);

        try {
            // If SMART_BANNER cannot be set, falls back to an AdSize of -1 by -2, the SDK's
            // full-width and automatic-height values.
            view.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
        }
        catch (Exception e) {
            view.setAdSize(new com.google.android.gms.ads.AdSize(-1, -2));
        }



        if ( AdManager.testMode )
            ;

        // The ad unit id is set here, before requestBanner asks the view to load.
        view.setAdUnitId( pubId);


        AdManager.log(adName+" created with: "+pubId);
        view.setAdListener(bannerListener);

        return view;


    }



    @Override
    public void initSdk(Activity activity) {

        com.google.android.gms.ads.MobileAds.initialize(activity);
        AdManager.log(adName+" initialised with: "+getPublisherAppId());

    }

    /**
     * Returns the ad held in interstitialAd2, or null while none has loaded; in that case it
     * starts a load whose result arrives through interstitialListener. Returns null early when not
     * initialised, paused or without an interstitial id.
     */
    @Override
    public Object createInterstitialAd(Activity activity) {

        if (!initialised)
            return null;
        if (AdManager.paused)
            return null;

        if (getInterstitialId().isEmpty())
            return null;

        com.google.android.gms.ads.interstitial.InterstitialAd inter2 = interstitialAd2;

        if ( inter2 == null) {

            String interId  = getInterstitialId();

            if ( AdManager.testMode)
                ;

            AdManager.log(adName+ " interstitial created with: "+interId);


            com.google.android.gms.ads.interstitial.InterstitialAd.load(activity, interId, buildRequest(), interstitialListener);
            AdManager.log(adName+ " interstitial load started");


        }

        return inter2;
    }




    /**
     * Does nothing until createBannerView has produced adView; the cast relies on that view being
     * the AdView built there.
     */
    @Override
    public void requestBanner() {
        if ( adView == null) {
            return;
        }
        com.google.android.gms.ads.AdRequest adRequest = buildRequest();
        ((com.google.android.gms.ads.AdView)adView).loadAd(adRequest);

        AdManager.log(adName+" advert requested");



    }




    /**
     * Load callback: success stores the ad both here and through setInterstitial, and failure
     * passes the SDK message to onInterstitialFailed.
     */
    private class InterstitialListener extends com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback {
        @Override
        public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError adError) {
            onInterstitialFailed(""+adError.getMessage());
            super.onAdFailedToLoad(adError);
        }

        @Override
        public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
            interstitialAd2 = interstitialAd;
            setInterstitial(interstitialAd);
            AdManager.log(adName+" inter adverts loaded");


            super.onAdLoaded(interstitialAd);
        }


    }

    /**
     * Banner events: a failed load goes to onAdFailed, and both opening and clicking go through
     * handleClick.
     */
    private class BannerListener2 extends com.google.android.gms.ads.AdListener {

        @Override
        public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError adError) {
            onAdFailed(null, ""+adError.getMessage());
            super.onAdFailedToLoad(adError);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }

        @Override
        public void onAdOpened() {
            handleClick();
            super.onAdOpened();
        }

        @Override
        public void onAdClicked() {
            handleClick();
            super.onAdClicked();
        }
    }


    /**
     * Builds a fresh request each time; AdUtils.prepareRequest runs first, and the npa extra
     * travels in the AdMob adapter's extras bundle.
     */
    private com.google.android.gms.ads.AdRequest buildRequest() {
        Bundle extras = new Bundle();

        // request non-personalised ads unless consent was given
        if ( !AdManager.personalized)
            extras.putString("npa", "1");

        AdUtils.prepareRequest();

        com.google.android.gms.ads.AdRequest.Builder builder;
        builder = new com.google.android.gms.ads.AdRequest.Builder();

        builder.addNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter.class, extras);



        return builder.build();
    }

    private BannerListener2 bannerListener = new BannerListener2();
    private InterstitialListener interstitialListener = new InterstitialListener();

    /**
     * Latest loaded interstitial; null until the load callback fires, and again after it is shown
     * or destroy runs.
     */
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd2 = null;




}
