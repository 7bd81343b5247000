/*
 * Drives ads, consent and in-app purchases against a local cloud server that is started once for
 * the whole class. setUp writes an ads config into the server's site folder, points the app's
 * cloud preference at the server and refills the static billing test lists. Each test then opens
 * screens through Robolectric and idles the main looper so the app's worker threads can post back.
 * The helpers run in a fixed chain: startHome, then a ConnectCloud controller that is already set
 * up for openPurchases, then buy. Paid purchases stay in static state, so test f, which buys, must
 * sort last.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import ads.AdManager;
import ads.IapManager;
import cloudstub.CloudStubServer;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.evvinia.lib.centraldata.AppPrefs;
import com.google.android.gms.ads.AdView;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Ads, consent and purchases with the ads config served by the cloud stand-in, each run from the home
 * screen's start. Purchases stay in the app's statics for the whole sandbox, so the class runs in a
 * sandbox of its own (the extra instrumented package only sets it apart) and in name order: unpaid
 * cases before paid ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ads.sandbox")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdsPurchaseTest {
	/**
	 * Created once before the class and deleted after it; its root is both the server's data
	 * folder and the parent of the "site" folder that setUp writes to.
	 */
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Static so that the BeforeClass and AfterClass methods can reach it; every test talks to this
	 * one server.
	 */
	static CloudStubServer server;
	/**
	 * Test f buys index 0 to hide the banner (limit 500) and index 1 to reach the 5000 limit; all
	 * three ids go into both the config and the store's product list.
	 */
	static final String[] SKUS = {"com.shelf.noads", "com.shelf.pro", "com.shelf.cloud500"};
	Context ctx;

	@BeforeClass public static void startServer() throws Exception {
		server = new CloudStubServer(tmp.getRoot());
		// baseUrl() is read only after start, in setUp, so whatever port the server binds reaches
		// the app through the cloud preference.
		server.start(0);
	}

	@AfterClass public static void stopServer() { server.stop(); }

	@Before public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// A fixed device id, so every test shows the app the same device.
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// A connected wifi network, because the ads config is fetched on an unmetered network
		// only.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		String app = "shelfapps";
		File site = new File(tmp.getRoot(), "site");
		site.mkdirs();
		// Each entry ends with the app name, and the product ids are spliced in from SKUS so that
		// the config and the store name the same products.
		String config = "::V:V:7::D:D:AM##banner-1##" + app + "::D:A:AM##inter-1##" + app + "::I:S:GG##ADVERTS!" + SKUS[0] + "##" + app
				+ "::I:S:GG##PROMODE!" + SKUS[1] + "##" + app + "::I:S:GG##C0500!" + SKUS[2] + "##" + app + "::";
		Files.write(new File(site, "ads").toPath(), config.getBytes());
		// commit() writes synchronously, so the server URL is stored before any screen reads it.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_cloud_server", server.baseUrl()).commit();
		// the store knows the products; nothing is owned and a purchase is cancelled unless a test sets one
		BillingClient.testSkuDetails.clear();
		// Titles are "T " plus the id; buy finds its row by exactly this title.
		for (String sku : SKUS)
			BillingClient.testSkuDetails.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"title\":\"T " + sku + "\",\"price\":\"1.99\"}"));
		// Clearing both lists keeps owned items and purchase results from a previous test out of
		// this one.
		BillingClient.testPurchases.clear();
		BillingClient.testPurchaseResult = null;
	}

	/**
	 * Each round advances the looper clock by 200 ms and then sleeps 50 ms of real time so worker
	 * threads can run; idle(25) gives 5 s of looper time for about 1.25 s of wall time.
	 */
	static void idle(int n) throws Exception {
		for (int k = 0; k < n; k++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(50); }
	}

	/** The home screen as the start screen opens it. */
	ShelfAppHome startHome() throws Exception {
		// setup() runs create, start and resume before the 25 idle rounds let the config fetch and
		// the ad load finish.
		ShelfAppHome home = Robolectric.buildActivity(ShelfAppHome.class, new Intent(ctx, ShelfAppHome.class).putExtra("firstCall", "1")).setup().get();
		idle(25);
		return home;
	}

	/**
	 * Checks only the direct children of top_container, and counts an AdView only if it is
	 * visible.
	 */
	static boolean showsBanner(Activity a) {
		ViewGroup top = a.findViewById(R.id.top_container);
		for (int i = 0; i < top.getChildCount(); i++)
			if (top.getChildAt(i) instanceof AdView && top.getChildAt(i).getVisibility() == View.VISIBLE) return true;
		return false;
	}

	/** The purchase screen, opened by the cloud screen's purchase button. */
	ShelfPreferencesIAP openPurchases(ActivityController<ConnectCloud> cloud) throws Exception {
		// A null view is enough for the click handler; it starts the purchase screen for result,
		// which the shadow records instead of launching.
		cloud.get().iap_cloud_clicked(null);
		// Consumes the recorded intent; this throws if the click started nothing.
		Intent i = shadowOf(cloud.get()).getNextStartedActivityForResult().intent;
		ShelfPreferencesIAP iap = Robolectric.buildActivity(ShelfPreferencesIAP.class, i).setup().get();
		idle(8);
		return iap;
	}

	/**
	 * Calls the click listener of every row whose title matches the product; when no row matches,
	 * it does nothing except idle.
	 */
	static void buy(ShelfPreferencesIAP iap, String sku) throws Exception {
		PreferenceScreen screen = iap.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference p = screen.getPreference(i);
			if (p.getTitle().toString().equals("T " + sku)) p.getOnPreferenceClickListener().onPreferenceClick(p);
		}
		idle(10);
	}

	static Purchase purchase(String sku, String token, int state) throws Exception {
		// The JSON carries the id, token and a fixed time, and the signature is empty; the tests
		// pass state 1 for paid and 4 for pending.
		return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state + "}", "");
	}

	@Test public void a_homeShowsBannerFromServerConfig() throws Exception {
		ShelfAppHome home = startHome();
		assertTrue(showsBanner(home));
	}

	@Test public void b_consentAnswerKeptAndUsed() throws Exception {
		// Granted up front so the start screen reaches the consent dialog without stopping at
		// permission prompts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.INTERNET",
				"android.permission.ACCESS_NETWORK_STATE", "android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.POST_NOTIFICATIONS");
		ShelfAppStart start = Robolectric.buildActivity(ShelfAppStart.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		idle(10);
		Dialog consent = ShelfListTest.dialog("Privacy");
		consent.findViewById(ResourceIds.yesCheckbox).performClick();
		idle(5);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_gdpr_consent_given", false));
		assertTrue(AdManager.personalized);
		// Once consent is stored, asking again shows no dialog and returns null.
		assertNull(ConsentHelper.showConsentDialog(start, null, false, false));
	}

	@Test public void c_purchaseScreenListsProductsAndUnpaidPurchaseKeepsAds() throws Exception {
		startHome();
		ActivityController<ConnectCloud> cloud = Robolectric.buildActivity(ConnectCloud.class).setup();
		ShelfPreferencesIAP iap = openPurchases(cloud);
		// One row for each of the three products in the config.
		assertEquals(3, iap.getPreferenceScreen().getPreferenceCount());
		buy(iap, SKUS[0]);
		// With testPurchaseResult left null by setUp, the purchase is cancelled and the app
		// reports it with this toast.
		assertEquals("The purchase did not complete.", ShadowToast.getTextOfLatestToast());
		assertFalse(AppPrefs.isEntitled());
		// A fresh home screen still loads the banner, because nothing was bought.
		assertTrue(showsBanner(startHome()));
	}

	@Test public void d_licenceKeyIsRefused() throws Exception {
		ShelfPreferences prefs = Robolectric.buildActivity(ShelfPreferences.class).setup().get();
		((EditTextPreference) prefs.findPreference("pref_advanced_key")).setText("KEY-1234");
		idle(10);
		assertEquals("The key is not valid", ShadowToast.getTextOfLatestToast());
		// A refused key leaves pref_v empty and grants no licence.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_v", ""));
		assertFalse(AppPrefs.hasLicense());
	}

	@Test public void e_pendingStorePurchaseDoesNotEntitle() throws Exception {
		// An owned purchase in state 4 is seen when the store is queried, but it must not unlock
		// anything.
		BillingClient.testPurchases.add(purchase(SKUS[0], "pending-1", 4));
		startHome();
		ActivityController<ConnectCloud> cloud = Robolectric.buildActivity(ConnectCloud.class).setup();
		openPurchases(cloud);
		assertEquals(1, IapManager.getProductDetails().size());
		assertFalse(AppPrefs.isEntitled());
	}

	@Test public void f_paidPurchasesHideAdsAndRaiseCloudLimit() throws Exception {
		startHome();
		ActivityController<ConnectCloud> cloud = Robolectric.buildActivity(ConnectCloud.class).setup();
		ShelfPreferencesIAP iap = openPurchases(cloud);
		// Must be set before buy, because the purchase flow returns this result.
		BillingClient.testPurchaseResult = purchase(SKUS[0], "paid-1", 1);
		buy(iap, SKUS[0]);
		assertFalse(showsBanner(startHome()));
		assertFalse(AppPrefs.hasPremiumTier());
		// Buying index 0 alone gives the 500 limit and no premium tier.
		assertEquals(500, AppPrefs.listLimit);
		BillingClient.testPurchaseResult = purchase(SKUS[1], "paid-2", 1);
		buy(iap, SKUS[1]);
		// the receipts go to the cloud copy in the background, which then sets the limit
		for (int k = 0; k < 40 && AppPrefs.listLimit != 5000; k++) idle(1);
		assertEquals(5000, AppPrefs.listLimit);
		// The server filed exactly one receipts file under user folder "a".
		assertEquals(1, new File(server.userFolder("a"), "receipts").list().length);
	}
}
