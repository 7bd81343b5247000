/*
 * Exposes four layout resource ids from R under generic field names for other code.
 */
package com.evvinia.lib.utility;

public final class LayoutResourceIds {
  public static final int firstId = R.layout.search_dialog;
  public static final int secondId = R.layout.dialog_verification_code;
  public static final int thirdId = R.layout.dialog_waiting_code;
  public static final int fourthId = R.layout.activity_settings;
}
