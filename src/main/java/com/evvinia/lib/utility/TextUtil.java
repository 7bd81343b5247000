package com.evvinia.lib.utility;

import java.util.Calendar;

// text helpers for parsed files
public class TextUtil {

    public static String[] splitArray(String text, String separator) {
        return StringUtil.splitArray(text, separator);
    }

    // entity-encoded xml text to plain text
    public static String decodeText(String text) {
        return HtmlUtils.unescape(text);
    }

    // the calendar's date as year, month and day joined by separator, e.g. "2024.01.31"
    public static String formatTimestamp(Calendar calendar, String separator) {
        return String.format(java.util.Locale.US, "%04d%s%02d%s%02d", calendar.get(Calendar.YEAR), separator,
                calendar.get(Calendar.MONTH) + 1, separator, calendar.get(Calendar.DAY_OF_MONTH));
    }
}
