/*
 * Base for one ad provider's banner and interstitial. Subclasses supply SDK start-up, banner view
 * creation and the banner request, while this class holds the view, holder and activity, the click
 * limits and the reload timing. loadAd2 moves to the UI thread, where createAd removes the old
 * view, initialises the SDK, checks click limits and the publisher id, attaches the new view and
 * calls refresh. refresh requests a banner and, when an interval is set, starts a sleeping thread
 * that repeats it until paused or closed. Click counts persist in AdManager.bannerSlot's
 * preferences and block both banners and interstitials.
 */
package ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Calendar;

public abstract class Advert {

	// must be set for each advert definition
	protected int adWidth = 320;
	protected int adHeight = 50;
	/**
	 * When true the banner gets a fixed box of adWidth by adHeight dp (320 by 50 by default); when
	 * false it gets the full holder width and wrapped height.
	 */
	protected boolean fillWidth = true;
	public String adName = "";
	/**
	 * May hold an app id and an ad id joined by '!', so "app1!unit1" gives "app1" from
	 * getPublisherAppId and "unit1" from getPublisherId; init and createAd need at least 4
	 * characters overall.
	 */
	public String publisherId = "";
	public String interstitialId = "";

	// various variables
	protected View adView = null;
	protected Object interstitialAd = null;
	protected ViewGroup adHolder = null;
	protected Activity activity = null;
	protected boolean interstitialLoaded = false;
	protected boolean preloadInterstitial = false;
	/**
	 * Nonzero id of a view already inside the holder; when that view is found, createAd does not
	 * add the new banner to the holder, and removeAd only hides the found view.
	 */
	protected int presetViewId = 0;
	protected View presetView = null;
	protected boolean initialised = false;
	/**
	 * Token for scheduleLoad; a sleeping thread whose captured id no longer matches does nothing
	 * when it wakes.
	 */
	private int loadRequestId = 0;
	/**
	 * -1 means the counters have not been read yet; loadCounters reads only while this is
	 * negative, so it never reloads after the first read.
	 */
	private long lastClickTime = -1;
	private int clicksThisMinute = 0;
	private int clicksThisHour = 0;
	private int clicksThisDay = 0;

	// ***********************
	// Abstract Methods
	// ***********************

	protected abstract View createBannerView(Activity activity, ViewGroup holder);
	protected abstract void initSdk(Activity activity);
	protected abstract void requestBanner();

	// ***********************
	// Optional Methods
	// ***********************

	protected Object createInterstitialAd(Activity activity) { return null; }			// do this yourself
	protected void setInterstitial(Object newInter) {									// marks the interstitial as loaded
		if (newInter == null) return;
		interstitialLoaded = true;
		interstitialAd = newInter;
		AdManager.log(adName+" inter adverts created");
	}
	protected boolean onShowInterstitial(Activity fromActivity) { return false; }		// attempt to show interstitial
	protected void onAdRemoved() { }													// cleanup
	public void onReset() {}


	// ***********************
	// Constructors
	// ***********************

	protected Advert() {
	}

	// ***********************
	// Prefs routines
	// ***********************

	private void saveCounters() {
		// Without preferences or an ad name the counts live in memory only; keys are "ad_" +
		// adName + "_" plus t, m, h or d, e.g. ad_SA_t.
		if (AdManager.bannerSlot.prefs == null) return;
		if (adName.length() <= 0) return;

		SharedPreferences.Editor esp = AdManager.bannerSlot.prefs.edit();
		esp.putLong("ad_"+adName+"_t" , lastClickTime);
		esp.putInt("ad_"+adName+"_m" , clicksThisMinute);
		esp.putInt("ad_"+adName+"_h" , clicksThisHour);
		esp.putInt("ad_"+adName+"_d" , clicksThisDay);
		esp.commit();
	}

	private void loadCounters() {
		if (lastClickTime >= 0) return;
		if (AdManager.bannerSlot.prefs == null) return;
		if (adName.length() <= 0) return;
		lastClickTime = AdManager.bannerSlot.prefs.getLong("ad_"+adName+"_t" , 0);
		clicksThisMinute = AdManager.bannerSlot.prefs.getInt("ad_"+adName+"_m" , 0);
		clicksThisHour = AdManager.bannerSlot.prefs.getInt("ad_"+adName+"_h" , 0);
		clicksThisDay = AdManager.bannerSlot.prefs.getInt("ad_"+adName+"_d" , 0);
		// In test mode the stored counts are dropped but the stored last click time is kept, so
		// limits start from zero.
		if (AdManager.testMode) {
			clicksThisMinute = 0;
			clicksThisHour = 0;
			clicksThisDay = 0;
		}
	}

	// ***********************
	// misc
	// ***********************

	public void resetInitialised() {
		initialised = false;
	}

	/**
	 * call from UI thread only (runs code in UI thread)
	 */
	private void createAd(Activity a1 , ViewGroup v1) {

		AdManager.log(adName+" attempt create ad");

		AdManager.setAdVisible(v1, true);

		// Runs before the null checks so an earlier view is detached even when no new one can be
		// made.
		removeAd();

		if (v1 == null || a1 == null) {
			AdManager.log(adName+" no holder for advert");
			return;
		}

		// Running on the UI thread, init's posted runnable runs at once, so initSdk has finished
		// before the initialised check.
		init(a1);
		if (!initialised) {
			AdManager.log(adName+" not initialised sucessfully");
			return;
		}

		if (!canLoad()) {
			AdManager.log(adName+" skip load - too many clicks");
			return;
		}

		if (publisherId.length() < 4) {
			AdManager.log(adName+" no publisher id");
			return;
		}

		View adView2 = null;

		try {

			if (presetViewId != 0) {
				presetView = v1.findViewById(presetViewId);
				AdManager.log(adName+" find preset view : "+presetView);
			}

			adView2 = createBannerView(a1 , v1);

		} catch (Exception e1) {
			AdManager.log(adName+" error creating advert: "+e1.getMessage());
			return;
		}

		if (adView2 == null) {
			AdManager.log(adName+" no adverts coded");
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			adView2.setForegroundGravity(Gravity.CENTER_HORIZONTAL);
		}

		if (adView2 instanceof RelativeLayout) {
			((RelativeLayout)adView2).setGravity(Gravity.CENTER_HORIZONTAL);
		}

		// only add the view to the holder when there is no preset view

		if (presetView == null) {

			RelativeLayout.LayoutParams rel1 = new RelativeLayout.LayoutParams(AdManager.dpToPx(a1,adWidth), AdManager.dpToPx(a1,adHeight));

			if (!fillWidth) {
				rel1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			}

			rel1.addRule(RelativeLayout.CENTER_IN_PARENT);

			v1.addView(adView2 , rel1);
		}

		// These three references make isViewReady true; click and failure callbacks triggered by
		// refresh rely on them.
		adView = adView2;
		adHolder = v1;
		activity = a1;

		adView2.setVisibility(View.VISIBLE);
		AdManager.setAdVisible(v1, false);

		refresh();
	}

	public final void init(Activity a1) {

		if (publisherId.length() < 4) {
			AdManager.log(adName+" NOT initialising (no ID)" );
			return;
		}
		if (initialised) {
			AdManager.log(adName+" NOT initialising (already done)" );
			return;
		}

		AdManager.log(adName+" initialising: " + publisherId);
		try {
			final Activity a2 = a1;
			// The runnable also calls clearInterstitial with loadNext true, which creates an
			// interstitial only when preloadInterstitial is set.
			a1.runOnUiThread( new Runnable() {
				public void run() {
					initSdk(a2);
					initialised = true;
					clearInterstitial(a2, true);
				}
			} );
		} catch (Exception e1) {
			AdManager.log(adName+" init failed: "+e1.getMessage());
			return;
		}
		// Set here as well so that a second call made while the runnable is still queued returns
		// early.
		initialised = true;
	}

	protected String getPublisherId() {
		int m1 = publisherId.indexOf("!");
		if (m1 < 0) return publisherId;
		return publisherId.substring(m1+1);
	}

	protected String getInterstitialId() {
		if (interstitialId == null || interstitialId.isEmpty()) return "";
		int m1 = interstitialId.indexOf("!");
		if (m1 < 0) return interstitialId;
		return interstitialId.substring(m1+1);
	}

	protected String getPublisherAppId() {
		int m1 = publisherId.indexOf("!");
		if (m1 < 0) return "";
		return publisherId.substring(0,m1);
	}

	// are we in a state where adverts can be loaded / re-loaded?
	protected final boolean isViewReady() {
		if (adView == null) return false;
		if (adHolder == null) return false;
		if (activity == null) return false;
		return true;
	}

	// is an advert's callback related to this current view?
	protected final boolean isSameView(View v1) {
		if (!isViewReady()) return false;
		if (v1 == null) return true;
		return v1.equals(adView);
	}

	// ***********************
	// "main" routines which compensate for other methods (public)
	// ***********************

	public void destroy() {
		onAdRemoved();
		close(null);
	}

	public final void loadAd2(final Activity a1 , final ViewGroup v1) {
		if (a1 == null) return;
		a1.runOnUiThread( new Runnable() {   // must do this to modify layout
			public void run() {
				createAd(a1 , v1);
			}
		});
	}

	public final boolean showInterstitialAd(Activity a1) {
		return showInterstitial(a1);
	}

	public void preloadInterstitial(final Activity a1) {
		if (interstitialAd != null) return;
		a1.runOnUiThread( new Runnable() {
			public void run() {
				createInterstitial(a1);
			}
		});
	}

	public void removeAd() {
		AdManager.log(adName+" remove ad request");
		// A preset view is only hidden, and onAdRemoved is not called for it; a created view is
		// detached from its holder. Both paths clear adView and adHolder, which makes isViewReady
		// false.
		if (presetView != null) {
			AdManager.log(adName+" hide preset view");
			presetView.setVisibility(View.INVISIBLE);
			presetView = null;
		} else {
			if (adHolder != null) {
				if (adView != null) {
					AdManager.log(adName+" remove ad from holder");
					adView.setVisibility(View.GONE);
					adHolder.removeView(adView);
				}
			}
			onAdRemoved();
		}
		adView = null;
		adHolder = null;
	}

	public void clearInterstitial(Activity a1, boolean loadNext) {
		AdManager.log(adName+" remove inter request, next="+loadNext);
		interstitialAd = null;
		// Reloads only when the caller asks and the subclass enabled preloadInterstitial;
		// createInterstitial then applies its own guards.
		if (loadNext && preloadInterstitial) {
			AdManager.log(adName+" preload inter request");
			createInterstitial(a1);
		}
	}

	// defaults to close interstitials/adverts
	public void close(Activity a1) {
		removeAd();
		clearInterstitial(a1, false);
		// Clearing activity also stops pending delayed loads, because onDelayedLoad returns while
		// it is null.
		activity = null;
	}

	// ***********************
	// calls from sub classes into ebvent handlers (protected)
	// ***********************

	// requests a banner and schedules the next load - refresh may be overloaded by sub-class
	protected void refresh() {
		requestBanner();
		autoLoad();
	}

	// schedules the next automatic load if an interval is set
	protected void autoLoad() {
		// The interval is passed to scheduleLoad as seconds; zero or less turns automatic reloads
		// off.
		if (AdManager.defaultInterInterval <= 0 || AdManager.paused) return;
		scheduleLoad(AdManager.defaultInterInterval);
	}

	// handle an inter ad creation error
	final void onInterstitialFailed(String message) {
		AdManager.log(adName+" inter load failed: " + message);
		clearInterstitial(activity, false);  // don't automatically load the next one
	}

	// handle an ad load error and possible reload
	final void onAdFailed(View v1 , String message) {
		AdManager.log(adName+" advert load failed: " + message);
		// A failure from an older view only calls AdManager.setAdVisible(adHolder, true); a
		// failure on the current view moves to the next banner provider.
		if (!isSameView(v1)) {
			AdManager.setAdVisible(adHolder, true);
			return;
		}

		AdManager.nextBannerProvider(activity, adHolder);
	}

	// handle an ad click
	final void handleClick() {

		// The click is counted before the readiness check, so it counts toward the limits even
		// after the view is gone.
		recordClick();

		if (!isViewReady()) return;

		AdManager.nextBannerProvider(activity,adHolder);
	}

	// ***********************
	// Private Handling
	// ***********************

	/**
	 * Update counter values to current date
	 * @param forClick - if we are adjusting for a new click
	 * @return if something changed (i.e. zeroing of counts)
	 */
	private boolean updateClickCounts(boolean forClick) {

		boolean changed = false;

		Calendar cal = AdUtils.getCalendar();

		long now = cal.getTime().getTime();

		// The offsets are chained on one calendar (-24h, +23h, +59min). At 12:00 they give 12:00
		// the previous day, 11:00 and 11:59, the cut-offs for the day, hour and minute windows.
		cal.add(Calendar.HOUR, -24);
		long dayAgo = cal.getTime().getTime();

		cal.add(Calendar.HOUR, 23);
		long hourAgo = cal.getTime().getTime();

		cal.add(Calendar.MINUTE, 59);
		long secAgo = cal.getTime().getTime();

		// A window resets only when the last click falls before its cut-off; a last click at 11:30
		// checked at 12:00 clears the minute count but keeps the hour and day counts.
		if (lastClickTime < dayAgo && clicksThisDay > 0) {
			clicksThisDay = 0;
			changed = true;
		}
		if (lastClickTime < hourAgo && clicksThisHour > 0) {
			clicksThisHour = 0;
			changed = true;
		}
		if (lastClickTime < secAgo && clicksThisMinute > 0) {
			clicksThisMinute = 0;
			changed = true;
		}

		// The new click is added after the resets, so any window just zeroed starts at 1, and
		// changed forces saveCounters.
		if (forClick) {
			clicksThisDay++;
			clicksThisHour++;
			clicksThisMinute++;
			lastClickTime = now;
			changed = true;
		}

		if (changed) {
			saveCounters();
		}

		return changed;

	}

	/**
	 * recalculate click counts based on current date and date of last click
	 */
	private void recordClick() {

		loadCounters();

		long oldLastClick = lastClickTime;

		updateClickCounts(true);

		AdManager.log(adName + " click @ " + lastClickTime + " vs " + oldLastClick + " = " + clicksThisMinute + "m " + clicksThisHour + "h " + clicksThisDay + "d");
	}

	/**
	 * recalculate click counts based on current date and date of last click
	 * @return whether anything is allowed to load right now
	 */
	private boolean canLoad() {

		loadCounters();

		updateClickCounts(false);

		// Limits are 30 clicks a day, 6 an hour and 1 a minute; one click 30 seconds ago blocks
		// loading until a minute has passed since it.
		if (clicksThisDay >= 30 || clicksThisHour >= 6 || clicksThisMinute >= 1) {
			AdManager.log(adName + " no adverts, too many clicks = " + clicksThisMinute + "m " + clicksThisHour + "h " + clicksThisDay + "d");
			return false;
		}

		return true;
	}

	// code to run on thread after insterval

	private void onDelayedLoad(int id) {
		if (id != loadRequestId) return;
		AdManager.log(adName+" delayed load triggering");
		if (activity == null || AdManager.paused) return;
		final Activity a1 = activity;
		a1.runOnUiThread( new Runnable() {
			public void run() {
				refresh();
			}
		} );
	}

	// scehdule a banner load after a delay, interrupt any
	// currently active load scheduling
	protected final void scheduleLoad(final int seconds) {
		// Two calls in a row give ids 3 and 4; when the first thread wakes, 3 no longer matches,
		// so only one reload runs.
		final int id = ++loadRequestId;
		Thread t1 = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(seconds * 1000);
					onDelayedLoad(id);
				} catch (Exception e1) {
					AdManager.log(adName+" delayed load failed: "+e1.getMessage());
				}
			}
		});
		t1.start();
	}

	/**
	 * Call from UI thread
	 */
	private void createInterstitial(Activity a1) {

		if (interstitialAd != null) return;

		if (!initialised || AdManager.paused) {
			return;    // don't log
		}

		String id = getInterstitialId();

		if (id.length() < 4) {
			AdManager.log(adName+" no inter publisher id");
			return;
		}

		AdManager.log(adName+" attempt create inter ad");

		if (a1 != null) {
			activity = a1;
		}
		// Cleared before the subclass is asked, so the flag is true again only once
		// setInterstitial receives a non-null object.
		interstitialLoaded = false;

		Object inter2 = null;

		try {
			inter2 = createInterstitialAd(a1);
		} catch (Exception e1) {
			AdManager.log(adName+" error creating inter advert: "+e1.getMessage());
			return;
		}

		if (inter2 == null) {
			AdManager.log(adName+" no inter adverts returned");
			return;
		}

		setInterstitial(inter2);

	}

	private boolean showInterstitial(Activity a1) {

		if (AdManager.paused || !AdManager.interEnabled) {
			clearInterstitial(a1, false);
			return false;
		}

		// With nothing held, this call only starts a load and reports false; a later call can then
		// show it.
		if (interstitialAd == null) {
			preloadInterstitial(a1);
			return false;
		}

		if (!canLoad()) {
			AdManager.log(adName+" skip inter load - too many clicks");
			return false;
		}

		boolean result = onShowInterstitial(a1);

		AdManager.log(adName+" inter shown: "+result);

		// After a successful show the object is released and the next is created if preloading is
		// on; after a failed show the object is still held, so preloadInterstitial returns without
		// loading.
		if (result) {
			clearInterstitial(a1, true);
		} else {
			preloadInterstitial(a1);
		}

		return result;
	}

}
