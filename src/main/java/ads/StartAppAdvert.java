/*
 * Ad provider backed by the StartApp SDK. initSdk configures the SDK from the publisher app id,
 * the consent flag and an age, and creates one StartAppAd that every interstitial reuses.
 * createBannerView returns a Banner wired to this class's listener, which requestBanner then
 * loads. Listener callbacks forward to the base class's click, failure and interstitial-failure
 * handling.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.startapp.sdk.ads.banner.Banner;
import com.startapp.sdk.ads.banner.BannerListener;
import com.startapp.sdk.ads.banner.bannerstandard.BannerStandard;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.SDKAdPreferences;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.model.AdPreferences;

public class StartAppAdvert extends Advert {

	private BannerAdListener bannerListener = new BannerAdListener();
	private AdEventListener interstitialListener = new InterstitialListener();
	private AdPreferences adPreferences = new AdPreferences();
	private Context context = null;
	private StartAppAd startAppAd = null;
	/**
	 * Static, so all instances share it: each initSdk sets it and the next requestBanner of any
	 * instance clears it.
	 */
	private static boolean firstLoad = false;

	public static boolean useDefaultAge = true;   // set to false to use age 30 instead of 16 when personalised

	public StartAppAdvert() {
		adName = "SA"; // used in advert debug text
		// With preloading off, clearing an interstitial never starts the next load; loads start
		// from preloadInterstitial or showInterstitialAd.
		preloadInterstitial = false;
	}

	// ***********************
	// Implement required abstract methods
	// ***********************

	@Override
	public void initSdk(Activity a1) {
		if (a1 == null) return;
		context = a1;
		String id = getPublisherAppId();
		if (id == null) id = "";
		// The app id part may be "dev-app", so "d1-a1" gives devId "d1" and app id "a1" for the
		// five-argument init; without '-' the whole part is the app id.
		int i1 = id.indexOf("-");
		String devId = "";
		if (i1 >= 0) {
			devId = id.substring(0,i1);
			id = id.substring(i1+1);
		}
		boolean gdpr = AdManager.personalized;
		SDKAdPreferences prefs = new SDKAdPreferences();
		// The same age goes into the SDK preferences and into adPreferences, which interstitial
		// loads use.
		if (!useDefaultAge && gdpr) {
			prefs = prefs.setAge(30);
			adPreferences = adPreferences.setAge(30);
		} else {
			prefs = prefs.setAge(16);
			adPreferences = adPreferences.setAge(16);
		}
		if (devId.length() == 0) {
			StartAppSDK.init(a1, id, prefs, false);
			AdManager.log(adName+" initialised with: "+id+" gdpr="+gdpr);
		} else {
			StartAppSDK.init(a1, devId, id, prefs, false);
			AdManager.log(adName+" initialised with: "+id+" ("+devId+") + gdpr="+gdpr);
		}
		// Consent comes from AdManager.personalized, the same flag that picks the age above.
		StartAppSDK.setUserConsent(a1.getApplicationContext(),"pas", System.currentTimeMillis(), gdpr);
		StartAppSDK.enableReturnAds(false);
		StartAppAd.disableSplash();
		StartAppAd.disableAutoInterstitial();
		startAppAd = new StartAppAd(context);
		boolean testMode = AdManager.testMode;
		firstLoad = true;
	}

	protected View createBannerView(Activity a1 , ViewGroup v1) {
		context = a1;
		BannerStandard banner1 = new Banner(a1);
		banner1.setBannerListener(bannerListener);
		return banner1;
	}

	@Override
	public void close(Activity a1) {
		context = a1;
		super.close(a1);
		onReset();
	}

	// ***********************
	// Optional override to handle any interstitial
	// ***********************

	@Override
	protected Object createInterstitialAd(Activity a1) {
		if (!initialised) return null;
		if (AdManager.paused) return null;   // don't log
		if (getInterstitialId().isEmpty()) return null;   // this isn't supported

		if (startAppAd != null) {
			// Loads only when not ready. Either way the shared object is returned, so the base
			// class marks it loaded at once, and onShowInterstitial checks isReady before showing.
			if (!startAppAd.isReady()) {
				startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC, adPreferences, interstitialListener);
				AdManager.log(adName+" interstitial create");
			} else {
				AdManager.log(adName+" interstitial already loaded");
			}
		} else {
			AdManager.log(adName+" interstitial not created - no ad object");
			return null;
		}

		return startAppAd;

	}

	@Override
	protected boolean onShowInterstitial(Activity a1) {
		if (!initialised) return false;	// don't log
		if (AdManager.paused) return false;   // don't log
		// Falls back to the activity stored by createAd or createInterstitial.
		if (a1 == null) a1 = activity;
		if (a1 == null) return false;
		if (startAppAd == null) return false;
		if (!startAppAd.isReady()) {
			AdManager.log(adName+" inter not shown - not loaded");
			return false;
		}
		boolean result = startAppAd.showAd();
		AdManager.log(adName+" interstitial requested "+result);
		return result;
	}

	// ***********************
	// Protected methods
	// ***********************

	// actually issue the request that sets off the delegate callbacks
	@Override
	public void requestBanner() {
		// Until createAd stores the Banner from createBannerView this does nothing.
		if (adView == null) return;
		((Banner)adView).setFirstLoad(firstLoad);
		// Only the first request after initSdk passes true; the sizes below are the dp defaults
		// converted to pixels.
		firstLoad = false;
		((Banner)adView).loadAd(AdManager.dpToPx(context,adWidth), AdManager.dpToPx(context,adHeight));
		AdManager.log(adName+" advert requested" );
	}

	// ***********************
	// Interstitial delegates
	// ***********************

	private class InterstitialListener implements AdEventListener {
		public void onFailedToReceiveAd(Ad arg0) {
			// Drops the base class's interstitial reference without starting another load.
			onInterstitialFailed(arg0.getErrorMessage());
		}

		public void onReceiveAd(Ad arg0) {
			AdManager.log(adName+" inter adverts loaded");
		}
	}

	// ***********************
	// Advert delegates
	// ***********************

	private class BannerAdListener implements BannerListener {

		public void onClick(View arg0) {
			// Counts the click toward the limits and, when the view is ready, moves to the next
			// banner provider.
			handleClick();
		}

		public void onFailedToReceiveAd(View arg0) {
			// Passing null makes isSameView treat the failure as the current view's, so it moves
			// to the next provider while a view is shown.
			onAdFailed(null , "failed to receive ad");
		}

		public void onImpression(View arg0) {
			AdManager.log(adName+" displayed ad");
		}

		public void onReceiveAd(View arg0) {
			AdManager.log(adName+" loaded ad");
		}

	}
}
