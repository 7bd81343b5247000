package com.evvinia.lib.shelfapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app from its launcher entry under Robolectric, walks the startup steps of a first run
 * to the home screen and shows what the home screen shows (README: mvn -B test -Dtest=AppStartRunner).
 * The host's part: install-time permissions are granted at install, runtime prompts are allowed,
 * and each startup dialog is answered with its positive button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartRunner {

	/** Runs the main looper (and its clock) a little, letting the app's worker threads post back. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try { Thread.sleep(10); } catch (InterruptedException e) { }
	}

	/** The launcher's intent for this package, built from the manifest's MAIN / LAUNCHER entry. */
	static ActivityController<? extends Activity> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
				"android.permission.ACCESS_WIFI_STATE", "android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.WAKE_LOCK");
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/**
	 * Answers what the start screen asks (runtime permissions: allowed; dialogs: positive button)
	 * until it starts another screen, and returns that screen's intent (null after 20 s).
	 */
	static Intent walk(ActivityController<? extends Activity> c) {
		Activity start = c.get();
		ShadowActivity.PermissionsRequest answered = null;
		for (int i = 0; i < 200; i++) {
			idle();
			Intent next = shadowOf(start).getNextStartedActivity();
			if (next != null && next.getComponent() != null)
				return next;
			ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
			if (asked != null && asked != answered) {
				answered = asked;
				c.pause();
				shadowOf(start).grantPermissions(asked.requestedPermissions);
				Intent result = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
						.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.requestedPermissions.length]);
				shadowOf(start).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, result);
				c.resume();
			}
			Dialog d = null; // the newest dialog still showing
			for (Dialog shown : ShadowDialog.getShownDialogs())
				if (shown.isShowing())
					d = shown;
			if (d != null)
				answer(d);
		}
		return null;
	}

	static void answer(Dialog d) {
		View yes = d instanceof AlertDialog ? ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE) : null;
		if (yes == null || yes.getVisibility() != View.VISIBLE)
			yes = d.findViewById(ResourceIds.yesCheckbox);
		if (yes != null)
			yes.performClick();
	}

	/** Launches the app and walks its startup sequence; returns the home screen, resumed. */
	static ActivityController<ShelfAppHome> startToHome() throws Exception {
		Intent home = walk(launch());
		ActivityController<ShelfAppHome> c = Robolectric.buildActivity(ShelfAppHome.class, home).setup();
		idle();
		return c;
	}

	static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	@Test
	public void run() throws Exception {
		ShelfAppHome home = startToHome().get();
		System.out.println("Title: " + home.getSupportActionBar().getTitle());
		Menu drawer = ((NavigationView) home.findViewById(app.drawer.ViewIds.navigationViewId)).getMenu();
		for (int i = 0; i < drawer.size(); i++)
			System.out.println("Drawer: " + drawer.getItem(i).getTitle());
		ViewGroup rows = home.findViewById(R.id.hubRows);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (rows.getChildAt(i).getVisibility() == View.VISIBLE)
				System.out.println("Row: " + texts(rows.getChildAt(i)));
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			System.out.println("Dialog: " + shadowOf(d).getTitle());

		View screen = home.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("buildDir", "target"), "home.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
