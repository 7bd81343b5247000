/*
 * Android activity that only displays the activity_test_aa layout when created.
 */
package com.evvinia.lib.adverts;

import android.app.Activity;
import android.os.Bundle;

public class TestAA extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires this superclass call; skipping it makes the activity fail to start.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_aa);
	}
}
