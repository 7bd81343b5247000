/*
 * Collects three string resource ids, for a title, a message and a button, so callers can refer to
 * them through one class.
 */
package com.evvinia.lib.centraldata;

public final class StringIds {
	public static final int titleResId = R.string.cd_error;
	public static final int messageResId = R.string.cd_corruption_file_backup_server_failed;
	public static final int buttonResId = R.string.btn_retry;
}
