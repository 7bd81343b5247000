package com.evvinia.lib.centraldata;

public final class LanguageStringIds {
	public static final int appTitleResId = R.string.app_name;
}
