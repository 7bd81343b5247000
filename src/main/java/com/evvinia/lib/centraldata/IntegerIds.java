/*
 * Names the two integer resources that AppPrefs.initPrefs reads: one sets the initialized flag and
 * the other the default shelf type.
 */
package com.evvinia.lib.centraldata;

public final class IntegerIds {
	public static final int primaryResId = R.integer.svc_enabled;
	public static final int secondaryResId = R.integer.svc_update;
}
