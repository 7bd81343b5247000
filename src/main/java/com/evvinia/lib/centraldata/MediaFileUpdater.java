package com.evvinia.lib.centraldata;

/**
 * String ids for the advert prompt, advanced key, support mail and page titles.
 */
public final class MediaFileUpdater {
	public static final int advertTitle = R.string.cd_advert_title;
	public static final int advertMessage = R.string.cd_advert_message;
	public static final int positiveButton = R.string.cd_advert_positive;
	public static final int negativeButton = R.string.cd_advert_negative;
	public static final int neutralButton = R.string.cd_advert_neutral;
	public static final int statusText = R.string.cd_advert_status;
	public static final int noKey = R.string.cd_no_key;
	public static final int noConnection = R.string.cd_no_connection;
	public static final int noKeyResponse = R.string.cd_no_key_response;
	public static final int incorrectKey = R.string.cd_incorrect_key;
	public static final int keySet = R.string.cd_key_set;
	public static final int emailSubject = R.string.cd_email_subject;
	public static final int emailBody = R.string.cd_email_body;
	public static final int emailChooserText = R.string.cd_email_chooser;
	public static final int appName = R.string.app_name;
}
