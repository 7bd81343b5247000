/*
 * Exposes two drawable resource ids from R under generic names.
 */
package com.evvinia.lib.utility;

public final class ImageResourceIds {
  public static final int firstId = R.drawable.ab_paint_holo_dark;
  public static final int secondId = R.drawable.ab_paint_d_dh;
}
