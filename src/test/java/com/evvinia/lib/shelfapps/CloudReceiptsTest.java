/*
 * Checks that a pro receipt found in a signed-in user's cloud folder is loaded when the home
 * screen starts, lifts the item limit to 5000 and is written back in the app's own receipt form.
 * The single test starts a local cloud server, serves an ads config naming one product and lists
 * that product with the billing test list. It then signs in a Firebase user and files the receipt
 * under the hex of the device id before it launches the home screen.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import ads.CipherUtil;
import ads.IapManager;
import cloudstub.CloudStubServer;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.AppInfo;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Receipts kept in the cloud; purchases stay in the app's statics, so the class has a sandbox of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "cloud.receipts.sandbox")
public class CloudReceiptsTest {
	/**
	 * Per test; its root holds both the server's data and the "site" folder.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test public void proReceiptFromTheCloudLiftsTheItemLimit() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		CloudStubServer server = new CloudStubServer(tmp.getRoot());
		server.start(0);
		// A fixed device id for the device that stores the receipt.
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		// on wifi: the ads config (the store's products) is fetched on an unmetered network only
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		File site = new File(tmp.getRoot(), "site");
		site.mkdirs();
		// The config names only the pro product, and the store's list below has the same id.
		Files.write(new File(site, "ads").toPath(), "::V:V:7::I:S:GG##PROMODE!com.shelf.pro##shelfapps::".getBytes());
		BillingClient.testSkuDetails.add(new SkuDetails("{\"productId\":\"com.shelf.pro\",\"title\":\"Pro\",\"price\":\"1.99\"}"));
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_cloud_server", server.baseUrl()).commit();
		FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("user1", "u@example.com", "U"));
		// bought on another device and saved to the user's cloud receipts
		File receipts = new File(server.userFolder("user1"), "receipts");
		receipts.mkdirs();
		String receipt = CipherUtil.scramble("com.shelf.pro[!]2024-01-01 10:00:00[!]z[!]token-1");
		// Must run before the file name is built, because it fills AppInfo.deviceId.
		ShelfSettings.initSettings(ctx); // the device id
		File stored = new File(receipts, hex(AppInfo.deviceId) + ".txt");
		Files.write(stored.toPath(), receipt.getBytes());
		// the home screen loads the receipts from the cloud, then saves the device's receipts (in its own form) back
		Robolectric.buildActivity(ShelfAppHome.class, new Intent(ctx, ShelfAppHome.class).putExtra("firstCall", "1")).setup();
		// The loop needs both results together: the 5000 limit, and the stored file matching the
		// app's own receipts; it gives up after 100 rounds of about 300 ms.
		for (int k = 0; k < 100 && (AppPrefs.listLimit != 5000 || !new String(Files.readAllBytes(stored.toPath())).equals(IapManager.getReceipts())); k++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(100);
		}
		assertEquals(IapManager.getReceipts(), new String(Files.readAllBytes(stored.toPath())));
		assertEquals(5000, AppPrefs.listLimit);
		// Stopping the server and signing out keep this user out of later tests in the sandbox.
		server.stop();
		FirebaseAuth.getInstance().signOut();
	}

	/**
	 * Each byte becomes two lowercase hex digits, masked to 0–255 first, so "ab" becomes "6162";
	 * the bytes come from the platform's default charset.
	 */
	static String hex(String s) { StringBuilder sb = new StringBuilder(); for (byte b : s.getBytes()) sb.append(String.format("%02x", b & 0xff)); return sb.toString(); }
}
