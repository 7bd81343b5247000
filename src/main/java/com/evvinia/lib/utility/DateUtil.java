package com.evvinia.lib.utility;

import java.text.DateFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// date formats and conversions; stored dates are "yyyy-MM-dd" and times "yyyy-MM-dd HH:mm:ss"
public class DateUtil {

    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static SimpleDateFormat DATE_TIME_FORMATTER = dateTimeFormat;
    public static SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static SimpleDateFormat DATE_FORMAT = dateOnlyFormat;
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    /** Display patterns, picked by the date format preference. */
    public static String[] formats = new String[]{"yyyy-MM-dd", "dd/MM/yyyy", "MM/dd/yyyy", "dd.MM.yyyy", "dd-MM-yyyy", "yyyy/MM/dd", "d MMM yyyy", "MMM d, yyyy"};

    // full dates that normalizeDate understands, tried in order
    private static final String[] datePatterns = new String[]{"yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "yyyy-MM-dd'T'HH:mm:ss", "MMMM d, yyyy", "MMM d, yyyy", "d MMMM yyyy", "d MMM yyyy", "dd MMM yyyy", "MMM. d, yyyy"};
    private static final String[] monthPatterns = new String[]{"MMMM yyyy", "MMM yyyy", "yyyy-MM", "yyyy/MM"};

    public static Calendar currentCalendar() {
        return Calendar.getInstance();
    }

    public static Calendar getCalendar() {
        return currentCalendar();
    }

    public static long currentMillis() {
        return System.currentTimeMillis();
    }

    // No time (0) gives "": callers test the text for blank (BackupManager.runBackupIfDue).
    public static String formatMillis(long millis) {
        if (millis <= 0) return "";
        synchronized (dateTimeFormat) {
            return dateTimeFormat.format(new Date(millis));
        }
    }

    // A millisecond count given as text, formatted; other text is returned as it is.
    public static String formatMillisString(String millis) {
        try {
            return formatMillis(Long.parseLong(millis.trim()));
        } catch (Exception e) {
            return millis;
        }
    }

    public static String formatDate(Calendar calendar) {
        synchronized (dateOnlyFormat) {
            return dateOnlyFormat.format(calendar.getTime());
        }
    }

    public static String formatTime(Calendar calendar) {
        synchronized (timeFormat) {
            return timeFormat.format(calendar.getTime());
        }
    }

    // Reads "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null when neither fits.
    public static Date parseDate(String text) {
        if (text == null) return null;
        Date date = parse(text.trim(), "yyyy-MM-dd HH:mm:ss");
        return date != null ? date : parse(text.trim(), "yyyy-MM-dd");
    }

    private static Date parse(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = format.parse(text, pos);
        return (date != null && pos.getIndex() == text.length()) ? date : null;
    }

    /**
     * Rewrites a date as "yyyy-MM-dd", or "yyyy-MM" when it has no day; a bare year and text
     * that is no date are returned as they are.
     */
    public static String normalizeDate(String text) {
        if (text == null) return null;
        String value = text.trim().replaceAll("\\s+", " ");
        if (value.matches("\\d{4}")) return value;
        for (String pattern : datePatterns) {
            Date date = parse(value, pattern);
            if (date != null) return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
        }
        for (String pattern : monthPatterns) {
            Date date = parse(value, pattern);
            if (date != null) return new SimpleDateFormat("yyyy-MM", Locale.US).format(date);
        }
        return text;
    }

    // "3", "03", "Mar", "March" (English or the device language) give "03"; anything else is
    // returned as it is.
    public static String monthNumber(String month) {
        if (month == null) return null;
        String m = month.trim().replace(".", "");
        if (m.matches("\\d{1,2}")) {
            int n = Integer.parseInt(m);
            return (n >= 1 && n <= 12) ? (n < 10 ? "0" + n : "" + n) : month;
        }
        for (Locale locale : new Locale[]{Locale.ENGLISH, Locale.getDefault()}) {
            DateFormatSymbols symbols = DateFormatSymbols.getInstance(locale);
            String[][] names = new String[][]{symbols.getMonths(), symbols.getShortMonths()};
            for (String[] list : names) {
                for (int i = 0; i < 12 && i < list.length; i++) {
                    String name = list[i].replace(".", "").toLowerCase(locale);
                    // a full name or any abbreviation of three letters or more, e.g. "Sept"
                    if (name.equals(m.toLowerCase(locale)) || (m.length() >= 3 && name.startsWith(m.toLowerCase(locale)))) {
                        return (i < 9 ? "0" : "") + (i + 1);
                    }
                }
            }
        }
        return month;
    }
}
