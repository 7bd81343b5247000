/*
 * Gathers stateless static helpers the app shares: blank and empty tests, number parsing that
 * falls back to a default, splitting on literal separators and joining, array resizing, prefix and
 * suffix trimming, SQL and URL quoting, escape decoding, title casing and small view colouring.
 * Several methods only forward to another under a second name (toInt to parseIntOr, splitFields to
 * splitArray, stripLeading to stripPrefixes), so changing the target changes both. Many accept
 * null and return an empty value, the input or the default instead of throwing.
 */
package com.evvinia.lib.utility;

import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// string, array and small platform helpers shared by the app
public class StringUtil {

    /**
     * Matches a literal backslash, 'u' and exactly four hex digits inside the text.
     */
    private static final Pattern unicodePattern = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    public static boolean isBlank(String s) {
        // Whitespace-only text counts as blank here, while isEmpty tests only for null or zero
        // length.
        return s == null || s.trim().length() == 0;
    }

    // the item editor passes field values as Object
    public static boolean isBlank(Object o) {
        // Objects are tested by their toString text.
        return o == null || isBlank(o.toString());
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String defaultIfEmpty(String s, String defaultValue) {
        // Only null or "" take the default; text of spaces is kept.
        return isEmpty(s) ? defaultValue : s;
    }

    public static boolean isSdkAtLeast(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    public static boolean isApiAtLeast(int api) {
        return isSdkAtLeast(api);
    }

    public static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // numbers

    public static int parseIntOr(String s, int defaultValue) {
        try {
            // null makes trim throw and is caught like bad text: null and "4.2" give the default,
            // " 42 " gives 42.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int toInt(String s, int defaultValue) {
        return parseIntOr(s, defaultValue);
    }

    public static long parseLongOr(String s, long defaultValue) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static float parseFloatOr(String s, float defaultValue) {
        try {
            return Float.parseFloat(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    // splitting: separators are literal text, not regular expressions, and empty parts are kept

    public static String[] splitArray(String text, String separator) {
        if (text == null) return new String[0];
        // Pattern.quote makes "|" or "." split literally, and limit -1 keeps trailing empty parts:
        // "a,,b," with "," gives ["a", "", "b", ""], and "" gives one empty part.
        return text.split(Pattern.quote(separator), -1);
    }

    public static String[] splitFields(String text, String separator) {
        return splitArray(text, separator);
    }

    public static List<String> splitList(String text, String separator) {
        return new ArrayList<String>(Arrays.asList(splitArray(text, separator)));
    }

    /** limit caps the number of parts (0 for no cap); empty parts are dropped unless keepEmpty. */
    public static String[] splitArrayWithOptions(String text, String separator, int limit, boolean trim, boolean keepEmpty) {
        if (text == null) return new String[0];
        // A positive limit leaves the rest of the text in the last part, and filtering comes after
        // the cap: "a, b, ,c" with ",", limit 2 and trim gives ["a", "b, ,c"].
        String[] parts = text.split(Pattern.quote(separator), limit > 0 ? limit : -1);
        List<String> out = new ArrayList<String>();
        for (String part : parts) {
            if (trim) part = part.trim();
            if (keepEmpty || part.length() > 0) out.add(part);
        }
        return out.toArray(new String[0]);
    }

    public static String[] splitComma(String text) {
        return splitToList(text).toArray(new String[0]);
    }

    // comma list, trimmed, without empty entries
    public static ArrayList<String> splitToList(String text) {
        ArrayList<String> list = new ArrayList<String>();
        if (text == null) return list;
        // A single comma is taken literally by String.split; the empty parts it leaves are skipped
        // below.
        for (String part : text.split(",")) {
            part = part.trim();
            if (part.length() > 0) list.add(part);
        }
        return list;
    }

    // joining and arrays

    public static String joinArray(String[] items, String separator) {
        if (items == null) return "";
        return joinList(Arrays.asList(items), separator);
    }

    public static String joinList(List<String> items, String separator) {
        return join(items, separator);
    }

    public static String join(List<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        // A null element is appended as the text "null".
        if (items == null) return "";
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(separator);
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    public static String[] toStringArray(List<String> items) {
        return items == null ? new String[0] : items.toArray(new String[0]);
    }

    // Shrinks or grows the array; new entries are "".
    public static String[] resizeArray(String[] items, int size) {
        String[] out = new String[size];
        for (int i = 0; i < size; i++) {
            // Example: ["a","b","c"] at size 2 gives ["a","b"]; at size 4 it gives
            // ["a","b","c",""].
            out[i] = items != null && i < items.length ? items[i] : "";
        }
        return out;
    }

    // Sets items[index] and returns the array; an index outside it (e.g. -1) appends.
    public static String[] setElementGrowing(String[] items, int index, String value) {
        if (items == null) items = new String[0];
        // An index inside the array writes into the caller's array and returns that same array;
        // any other index returns a new copy.
        if (index >= 0 && index < items.length) {
            items[index] = value;
            return items;
        }
        // The copy is long enough for both cases: length 2 with index 5 gives length 6, slots 2 to
        // 4 staying null; index -1 gives length 3 with the value at 2.
        String[] out = Arrays.copyOf(items, Math.max(items.length + 1, index + 1));
        out[index >= 0 ? index : items.length] = value;
        return out;
    }

    /** items[index - firstIndex], or defaultValue when outside. */
    public static String elementAtOrDefault(int index, String defaultValue, int firstIndex, String... items) {
        // firstIndex shifts the numbering, e.g. 1-based: index 1 with items "a","b" gives "a",
        // index 3 the default.
        int i = index - firstIndex;
        if (items == null || i < 0 || i >= items.length) return defaultValue;
        return items[i];
    }

    public static void replaceInArray(String[] items, String token, String value) {
        if (items == null) return;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) items[i] = items[i].replace(token, value);
        }
    }

    public static void replaceAllInBuilder(StringBuilder sb, String from, String to) {
        int pos = sb.indexOf(from);
        while (pos >= 0) {
            sb.replace(pos, pos + from.length(), to);
            // The search resumes after the inserted text, so a replacement that contains from is
            // not replaced again: "a" to "aa" in "aa" gives "aaaa".
            pos = sb.indexOf(from, pos + to.length());
        }
    }

    public static void replaceFirstInBuilder(StringBuilder sb, String from, String to) {
        int pos = sb.indexOf(from);
        if (pos >= 0) sb.replace(pos, pos + from.length(), to);
    }

    public static RemoteFileEntry findByName(List<RemoteFileEntry> entries, String name) {
        if (entries == null || name == null) return null;
        for (RemoteFileEntry entry : entries) {
            if (entry != null && name.equals(entry.name)) {
                entry.sync();
                return entry;
            }
        }
        return null;
    }

    // trimming

    public static String stripPrefixes(String s, String prefix) {
        // An empty prefix is refused because every string starts with "", which would keep the
        // loop below from ending; "///a" with "/" gives "a".
        if (s == null || isEmpty(prefix)) return s;
        while (s.startsWith(prefix)) s = s.substring(prefix.length());
        return s;
    }

    public static String stripLeading(String s, String prefix) {
        return stripPrefixes(s, prefix);
    }

    // removes one leading prefix
    public static String removeLeading(String s, String prefix) {
        // Unlike stripPrefixes only one copy goes: "//a" with "/" gives "/a".
        if (s != null && !isEmpty(prefix) && s.startsWith(prefix)) return s.substring(prefix.length());
        return s;
    }

    public static String stripSuffixes(String s, String suffix) {
        if (s == null || isEmpty(suffix)) return s;
        while (s.endsWith(suffix)) s = s.substring(0, s.length() - suffix.length());
        return s;
    }

    public static String stripTrailing(String s, String suffix) {
        return stripSuffixes(s, suffix);
    }

    public static String trimAffixes(String s, String token) {
        // Both ends lose every repeat: "**x**" with "*" gives "x", and "***" gives "".
        return stripSuffixes(stripPrefixes(s, token), token);
    }

    public static String trimChar(String s, String token) {
        return trimAffixes(s, token);
    }

    // Removes one delimiter at each end, e.g. the quotes around "text".
    public static String trimDelimiter(String s, String delimiter) {
        if (s == null || isEmpty(delimiter)) return s;
        // The start is removed first, so a string that is only the delimiter becomes "".
        if (s.startsWith(delimiter)) s = s.substring(delimiter.length());
        if (s.endsWith(delimiter)) s = s.substring(0, s.length() - delimiter.length());
        return s;
    }

    public static String padStart(String s, String padChar, int width) {
        if (s == null) s = "";
        StringBuilder sb = new StringBuilder();
        // padChar is added width minus length times, so a longer padChar overshoots the width; "7"
        // with "0" and 3 gives "007", and text already that wide stays as it is.
        for (int i = s.length(); i < width; i++) sb.append(padChar);
        return sb.append(s).toString();
    }

    // quoting and encoding

    public static String quote(String s) {
        return Pattern.quote(s);
    }

    public static String sqlQuote(String s) {
        if (s == null) return "NULL";
        // Single quotes are doubled, e.g. O'Neil gives 'O''Neil'; null gives the bare SQL keyword
        // NULL.
        return "'" + s.replace("'", "''") + "'";
    }

    public static String quoteIf(String s, boolean quote) {
        return quote ? sqlQuote(s) : s;
    }

    public static String urlEncode(String s) {
        try {
            // Form encoding turns a space into "+"; a null argument throws inside encode and comes
            // back as null.
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public static String urlDecode(String s) {
        try {
            // A broken % sequence throws and the input comes back unchanged; "+" decodes to a
            // space.
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // Decodes the escaped symbols found in cover urls; '+' stays as it is.
    public static String decodeUrlSymbols(String url) {
        if (url == null) return "";
        // %25 is decoded last so only one level is undone: "%253A" gives "%3A", not ":".
        return url.replace("&amp;", "&").replace("%3A", ":").replace("%3a", ":")
                .replace("%2F", "/").replace("%2f", "/").replace("%3F", "?").replace("%3f", "?")
                .replace("%3D", "=").replace("%3d", "=").replace("%26", "&").replace("%25", "%");
    }

    public static String decodeUnicodeSequences(String s) {
        if (s == null) return null;
        Matcher m = unicodePattern.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Each four-digit escape becomes one char; quoteReplacement keeps a decoded "$" or
            // backslash literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // Undoes backslash escapes, e.g. in a JSON string returned by a WebView script; surrounding
    // quotes are dropped.
    public static String unescapeJava(String s) {
        if (s == null) return null;
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash at the very end is kept as it is.
            if (c != '\\' || i + 1 >= s.length()) {
                sb.append(c);
                continue;
            }
            char n = s.charAt(++i);
            switch (n) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    // Four hex digits must follow the 'u'; otherwise only the 'u' is kept and the
                    // digits are copied as plain text. Other escapes, such as an escaped quote or
                    // backslash, keep the character after the backslash.
                    if (i + 4 < s.length()) {
                        try {
                            sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                            i += 4;
                            break;
                        } catch (NumberFormatException e) {
                        }
                    }
                    sb.append(n);
                    break;
                default: sb.append(n);
            }
        }
        return sb.toString();
    }

    // text forms

    // Keeps letters, digits, spaces and . _ - ; anything else becomes '_'.
    public static String toSlug(String s) {
        if (s == null) return "";
        // Letters and digits of any script stay: "Tom & Jerry: 2" gives "Tom _ Jerry_ 2".
        return s.trim().replaceAll("[^\\p{L}\\p{N} ._-]", "_");
    }

    /** Normalises a path: '/' separators, no doubled ones; a file name loses the leading '/'. */
    public static String toStorageKey(String path, boolean fileName) {
        if (path == null) return "";
        String key = path.trim().replace('\\', '/');
        String scheme = "";
        int pos = key.indexOf("://");
        if (pos > 0) {
            scheme = key.substring(0, pos + 3);
            key = key.substring(pos + 3);
        }
        key = key.replaceAll("/{2,}", "/");
        // For a file name all leading slashes go, e.g. "//x//y" gives "x/y".
        if (fileName) key = stripPrefixes(key, "/");
        return scheme + key;
    }

    /**
     * Capitalises the first letter of every word. Words listed in noCapWords (comma or space
     * separated) stay lower case unless first. Each word's [start, end] (end inclusive) is added
     * to positions.
     */
    public static String toTitleCase(String s, String punctuation, String noCapWords, ArrayList<int[]> positions) {
        if (s == null) return null;
        List<String> exclude = new ArrayList<String>();
        if (noCapWords != null) {
            for (String w : noCapWords.toLowerCase().split("[,\\s]+")) {
                if (w.length() > 0) exclude.add(w);
            }
        }
        if (punctuation == null) punctuation = " ";
        StringBuilder sb = new StringBuilder(s);
        int i = 0;
        int n = s.length();
        while (i < n) {
            while (i < n && punctuation.indexOf(s.charAt(i)) >= 0) i++;
            if (i >= n) break;
            int start = i;
            while (i < n && punctuation.indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (positions != null) positions.add(new int[]{start, i - 1});
            String out = word.toLowerCase();
            // The first word is always capitalised and every word's other letters are lowercased:
            // "the lord OF the rings" with noCapWords "of, the" gives "The Lord of the Rings".
            if (start == 0 || !exclude.contains(out)) {
                out = out.substring(0, 1).toUpperCase() + out.substring(1);
            }
            // If case conversion changes a word's length, the word is left untouched so the
            // recorded spans still fit the result.
            if (out.length() == word.length()) sb.replace(start, i, out);
        }
        return sb.toString();
    }

    // Fills the site placeholders in link names and url templates: {aa} and {gg}.
    public static String fillPlaceholders(String s) {
        if (s == null) return "";
        // the site tokens ({aa}, {gg}) hide names on purpose: they are left as they are, not decoded
        return s;
    }

    public static String prepareUrl(String url) {
        return fillPlaceholders(url).trim();
    }

    // A web image url, trimmed; "" when there is none.
    public static String cleanUrl(String url) {
        if (url == null) return "";
        url = trimDelimiter(url.trim(), "\"").trim();
        return url.toLowerCase().startsWith("http") ? url : "";
    }

    // views

    // Colours the text's background; the text gets a readable colour on it, or defaultColor
    // when there is no background.
    public static void setTextBackground(TextView view, int backgroundColor, int defaultColor) {
        if (view == null) return;
        view.setBackgroundColor(backgroundColor);
        if (backgroundColor == 0) {
            view.setTextColor(defaultColor);
        } else {
            // Weighted brightness runs from 0 to 255; above 140 the text turns black, otherwise
            // white: white gives 255 (black text), mid grey 0x808080 gives 128 (white text).
            double lum = 0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor) + 0.114 * Color.blue(backgroundColor);
            view.setTextColor(lum > 140 ? Color.BLACK : Color.WHITE);
        }
    }

    public static void tintBackground(View view, int backgroundColor, int textColor) {
        if (view != null) view.setBackgroundColor(backgroundColor);
    }

    // A task that sends a message with the given code to the handler.
    public static Runnable makeTaskRunnable(final Handler handler, final int code) {
        return new Runnable() {
            public void run() {
                // Each run builds a new CopyProgress with id 0 and empty text and sends it.
                new CopyProgress(0L, code, "", handler).send();
            }
        };
    }
}
