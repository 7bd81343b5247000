/*
 * Exposes two view resource ids from R under generic names.
 */
package com.evvinia.lib.utility;

public final class ViewResourceIds {
  public static final int firstId = R.id.action_search_enter;
  public static final int secondId = R.id.action_delete;
}
