/*
 * Exposes one string resource id from R as a static field.
 */
package com.evvinia.lib.utility;

public final class StringResourceIds {
  public static final int abShareEditTag = R.string.ab_share_edit_tag;
}
