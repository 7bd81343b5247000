/*
 * Gates entry behind the password kept in ShelfSettings. On resume it reloads settings and
 * finishes at once with RESULT_OK when no password is set; otherwise it opens the keyboard on the
 * password field. The check button compares the typed text with ShelfSettings.password or
 * ShelfSettings.emergencyCategory: a match finishes with RESULT_OK, and a mismatch shows a toast
 * and leaves RESULT_CANCELED.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.CentralData;
import com.evvinia.lib.centraldata.ServerUrls;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.UiUtils;

public class AppPassword extends Activity {

	/**
	 * Runs skipIfNoPassword first, which resets the result to RESULT_CANCELED, so a wrong entry
	 * never leaves RESULT_OK behind; returns true only when the activity finishes.
	 */
	private boolean checkEnteredPassword() {
		if (skipIfNoPassword())
			return true;

		TextView etPass = (TextView) findViewById(ResourceIds.passwordEdit);
		String passwordEntered = etPass.getText().toString();

		if (!passwordEntered.equals(ShelfSettings.password)
				&& !passwordEntered.equals(ShelfSettings.emergencyCategory)) {
			// bad password
			UiUtils.showToast(this, LanguageStrings.getStringById(this, StringIds.passwordIncorrect));
			return false;
		}

		setResult(RESULT_OK);
		finish();
		return true;
	}

	/**
	 * Sets RESULT_CANCELED first, so backing out reports a cancel; with an empty password it
	 * switches to RESULT_OK, finishes and returns true so callers stop.
	 */
	private boolean skipIfNoPassword() {

		boolean result = false;
		setResult(RESULT_CANCELED);

		// if NO password then quit password activity
		if (ShelfSettings.password.length() == 0) {
			setResult(RESULT_OK);
			finish();
			result = true;
		}

		return result;
	}

	public void checkpassword_clicked(final View view) {
		checkEnteredPassword();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// Initialise AppSettings
		ShelfSettings.initSettings(this);

		if (AppPrefs.keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		setContentView(LayoutIds.appPassword);

		// Keeps the label's layout text and appends ": " plus the help URL built by CentralData.
		TextView tv = (TextView) findViewById(ResourceIds.passwordLabel);
		tv.setText(tv.getText().toString() + ": "
				+ CentralData.buildCloudUrl(0, ServerUrls.helpMenuUrl));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Initialise AppSettings
		ShelfSettings.initSettings(this);

		// if NO password then quit password activity
		if (skipIfNoPassword())
			return;

		UiUtils.showSoftInput(this, findViewById(ResourceIds.passwordEdit), true);

	}

}
