/*
 * Static string helpers clean and normalize shelf entries: titles, series names, sort keys, volume
 * numbers, author names, certificates, color pairs, durations and dates. Most title cleaning runs
 * through formatTitle, whose punctuation handling, title casing and article removal follow the
 * ShelfSettings flags that wrappers such as normalizeTitle and toSortTitle pass in. Volume numbers
 * are stored as an encoded pair "^+^number^+^text", built by joinEncodedPair and formatVolume and
 * read back by extractNumberPart. The class keeps no state of its own, so its results follow
 * whatever ShelfSettings holds at the time of the call.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.StringUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TitleParser {

    /**
     * Control codes below 32 and the no-break space (160) count as unprintable.
     */
    private static boolean isPrintable(char ch) {
        return ch > 31 && ch != 160;
    }

    /**
     * Sorting counts as enabled unless ShelfSettings.twoPartCodes is -1.
     */
    public static boolean isSortEnabled() {
        return ShelfSettings.twoPartCodes != -1;
    }

    public static String trimPrintable(String input) {
        if (input == null) {
            return "";
        }
        // No-break spaces and the U+FFFD replacement character become plain spaces before
        // trimming. The loop then peels unprintable characters off either end, trimming after each
        // removal, until both ends are printable or nothing is left.
        String result = input.replace("\u00A0", " ").replace("\uFFFD", " ").trim();
        int int_count = result.length();

        while (result.length() > 0) {
            if (!isPrintable(result.charAt(0))) {
                result = result.substring(1).trim();
            } else {
                // int_count is reset to the current length after every pass, so int_index always
                // points at the last character.
                int int_index = int_count - 1;
                if (isPrintable(result.charAt(int_index))) {
                    break;
                }
                result = result.substring(0, int_index).trim();
            }
            int_count = result.length();
        }
        return result;
    }

    public static String normalizeTitle(String strTitle) {
        if (StringUtil.isBlank(strTitle)) {
            return "";
        }
        // Title casing is on and article removal off. A blank result, such as a title made only of
        // punctuation when cleanEndText is set, falls back to the original text.
        String strResult = formatTitle(strTitle, true, false, false, false, ShelfSettings.cleanEndText);
        if (StringUtil.isBlank(strResult)) {
            return strTitle;
        }
        return strResult;
    }

    //normalize series
    public static String normalizeSortTitle(String strTitle) {
        if (StringUtil.isBlank(strTitle)) {
            return "";
        }
        // Works like normalizeTitle, but the series casing and word-removal settings decide casing
        // and article removal.
        String strResult = formatTitle(strTitle, ShelfSettings.cleanCapsSeries, ShelfSettings.cleanRemoveWordsSeries, false, false, ShelfSettings.cleanEndText);
        if (StringUtil.isBlank(strResult)) {
            return strTitle;
        }
        return strResult;
    }

    /**
     * Punctuation is trimmed from both ends, backslashes become forward slashes and trailing
     * slashes are stripped, so a path written with either slash style ends in the same form.
     */
    public static String normalizePath(String strPath) {
        strPath = trimPunctuation(strPath);
        strPath = strPath.replace("\\", "/").trim();
        strPath = StringUtil.stripTrailing(strPath, "/").trim();
        return strPath;
    }

    public static String trimPunctuation(String input) {
        if (input == null) {
            return "";
        }
        int int_count = input.length();
        String strItem = input;
        while (strItem.length() > 0) {
            // Each pass removes one listed punctuation character from the front, or failing that
            // from the end, and trims whitespace. The loop stops when neither end is listed, and
            // null gives "".
            if (ShelfSettings.punctuationCharsQuoted.indexOf(strItem.charAt(0)) >= 0) {
                strItem = strItem.substring(1).trim();
            } else if (ShelfSettings.punctuationCharsQuoted.indexOf(strItem.charAt(int_count - 1)) >= 0) {
                strItem = strItem.substring(0, int_count - 1).trim();
            } else {
                break;
            }
            int_count = strItem.length();
        }
        strItem = strItem.trim();
        return strItem;
    }

    /*keeps or strips surrounding punctuation, optionally capitalizes and removes a leading article*/
    public static String formatTitle(String strTitle, boolean enableCaps, boolean enableRemoveArticle, boolean isSearch, boolean isOutput, boolean shouldCleanEnd) {

        if (StringUtil.isBlank(strTitle)) {
            return "";
        }

        // Output mode turns casing off here and upper-cases the whole title at the end instead.
        if (isOutput) {
            enableCaps = false;
        }
        strTitle = strTitle.trim();

        String strLeading = "";
        String strTrailing = "";
        String strItem = "";

        // With end cleaning, surrounding punctuation is dropped. Without it, the leading and
        // trailing punctuation runs are cut off, set aside and put back unchanged around the
        // processed title.
        if (shouldCleanEnd) {
            strTitle = trimPunctuation(strTitle);
        } else {
            int int_count = 0;
            while (int_count < strTitle.length() && ShelfSettings.punctuationCharsQuoted.indexOf(strTitle.charAt(0)) >= 0) {
                strItem = strTitle.substring(0, 1);
                strLeading += strItem;
                strTitle = strTitle.substring(1).trim();
                int_count++;
            }
            int_count = strTitle.length() - 1;
            while (int_count >= 0 && ShelfSettings.punctuationCharsQuoted.indexOf(strTitle.charAt(int_count)) >= 0) {
                strItem = strTitle.substring(int_count);
                strTrailing = strItem + strTrailing;
                strTitle = strTitle.substring(0, int_count).trim();
                int_count = strTitle.length() - 1;
            }

            strLeading = strLeading.trim();
            strTrailing = strTrailing.trim();
        }
        String strExclude = "";
        // Only search mode passes ShelfSettings.cleanNoCapWords to title casing as words to leave
        // uncapitalized.
        if (isSearch) {
            strExclude = ShelfSettings.cleanNoCapWords;
        }


        String strArticle = null;
        int idxArticle = -1;
        ArrayList<int[]> position_list = new ArrayList<int[]>();
        if (enableCaps) {
            // position_list is filled only by this call, so article detection and removal happen
            // only when casing is enabled.
            strTitle = StringUtil.toTitleCase(strTitle, ShelfSettings.punctuationChars, strExclude, position_list);
        }
        if (position_list.size() > 0) {
            // The first recorded span gives the start and the inclusive end of the candidate
            // article, which is why the substring end is positions[1] + 1.
            int[] positions = position_list.get(0);
            strArticle = strTitle.substring(positions[0], positions[1] + 1);
            idxArticle = positions[0];
        }

        // The span is compared case-insensitively with each configured article. On a match,
        // everything up to the end of that article is dropped and the rest trimmed, and with
        // shouldCleanEnd set any punctuation left at the new start is trimmed as well.
        if (strArticle != null && enableRemoveArticle && ShelfSettings.articleWords != null && ShelfSettings.articleWords.length > 0) {
            found_loop:
            for (int int_index = 0; int_index < ShelfSettings.articleWords.length; int_index++) {
                if (strArticle.equalsIgnoreCase(ShelfSettings.articleWords[int_index])) {
                    strTitle = strTitle.substring(idxArticle + ShelfSettings.articleWords[int_index].length()).trim();
                    if (shouldCleanEnd) {
                        strTitle = trimPunctuation(strTitle);
                    }
                    break found_loop;
                }
            }
        }

        if (isOutput) {
            strTitle = strTitle.toUpperCase();
        }
        strTitle = strTitle.trim();

        // The leading and trailing runs are empty when shouldCleanEnd was set, so only the cleaned
        // title remains.
        return strLeading + strTitle + strTrailing;

    }

    public static String toSortTitle(String strTitle) {
        if (StringUtil.isBlank(strTitle)) {
            return "";
        }

        // Sort keys use search mode, so cleanNoCapWords stay uncapitalized, and cleanUpper
        // switches the result to all caps.
        String strResult = formatTitle(strTitle, ShelfSettings.cleanCaps, ShelfSettings.cleanRemoveWords, true, ShelfSettings.cleanUpper, ShelfSettings.cleanEndText);

        if (StringUtil.isBlank(strResult)) {
            return strTitle;
        }
        return strResult;
    }


    /**
     * Rewrites a leading volume number into the encoded form. "3-5 Foo" splits into "3-5" and
     * "Foo", giving formatVolume("3", "5", "Foo") and "^+^3-05^+^Foo". A lone "12. Title" gives
     * "^+^12^+^Title", because a single number goes to the second slot and the year "0" is
     * skipped. Running it again on an encoded result returns the same string, and values with no
     * leading number come back unchanged.
     */
    public static String normalizeNumber(String strNumber) {
        String strFirst = extractNumberPart(strNumber, true);
        if (strFirst != null && strFirst.length() > 0) {
            String strRemain = extractNumberPart(strNumber, false);
            strNumber = formatVolume("" + parseVolumeNumber(strFirst, true), "" + parseVolumeNumber(strFirst, false), strRemain);
        }
        return strNumber;
    }

    /**
     * For "a-b" the first part is a and the second is b. A value with no dash has only a second
     * part, so "7" gives 0 first and 7 second. A dash at either end, or text that does not parse,
     * gives 0.
     */
    public static int parseVolumeNumber(String value, boolean parseFirst) {
        if (value == null || value.length() == 0) {
            return 0;
        }
        int idx = value.indexOf("-");
        try {
            if (idx < 0) {
                if (parseFirst) {
                    return 0;
                }
                return Integer.parseInt(value);
            } else if (parseFirst) {
                if (idx == 0) {
                    return 0;
                }
                return Integer.parseInt(value.substring(0, idx));
            } else if (idx == value.length() - 1) {
                return 0;
            } else {
                return Integer.parseInt(value.substring(idx + 1));
            }
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static String stripLeadingZeros(String number) {
        // Strips any mix of leading '0' and '-' characters: "00-7" gives "7" and "000" gives "".
        while (number.startsWith("0") || number.startsWith("-")) {
            number = number.substring(1);
        }
        return number;
    }

    /*values starting with ^+^ hold an encoded number and text pair*/
    public static String extractNumberPart(String value, boolean firstPart) {
        // For the encoded form "^+^first^+^second", the leading marker is removed and the text is
        // split at the next marker. Without a second marker, the first part is "" and everything
        // after the leading marker is the second.
        if (value.startsWith("^+^")) {
            value = value.substring("^+^".length());
            String separator = "^+^";
            int idx = value.indexOf(separator);
            if (idx < 0) {
                if (firstPart) {
                    return "";
                }
                return value;
            }
            if (firstPart) {
                return value.substring(0, idx);
            }
            return value.substring(idx + separator.length());
        }
        // Plain text must start with digits, with optional leading whitespace and trailing .,-/:)
        // characters. "12. Title" yields "12" and the remainder "Title". A second number right
        // after the first is joined to it with a dash, so "3-5 Foo" yields "3-5" and "Foo".
        Pattern pattern = Pattern.compile("\\s*([0-9]{1,})[.,\\-/:)]*");
        Matcher matcher = pattern.matcher(value);
        boolean found = matcher.find();
        // A match that does not begin at index 0 counts as no number, so the first part is "" and
        // the second is the whole value.
        if (!found || matcher.start() != 0) {
            return firstPart ? "" : value;
        }
        String strFirstNumber = matcher.group(1);
        String strSuffix = value.substring(matcher.end());

        matcher = pattern.matcher(strSuffix);
        found = matcher.find();
        if (found && matcher.start() == 0) {
            String strSecondNumber = matcher.group(1);
            strFirstNumber += "-" + strSecondNumber;
            strSuffix = strSuffix.substring(matcher.end());
        }

        if (firstPart) {
            return strFirstNumber;
        }

        return strSuffix.trim();
    }

    public static String joinEncodedPair(String first, String second) {
        // The result always starts with the marker, even when first is empty: "" and "x" give
        // "^+^^+^x". Because of that, trim can only remove trailing whitespace from second.
        String combined = "^+^" + first + "^+^" + second;
        return combined.trim();
    }

    public static String formatVolume(String year, String volume, String subtitle) {
        // Volumes are padded to at least two digits ("" becomes "00", "5" becomes "05"). The year
        // is added in front with a dash unless it is empty or "0", so formatVolume("3", "5",
        // "Foo") gives "^+^3-05^+^Foo".
        if (volume == null || volume.length() == 0) {
            volume = "00";
        }
        if (volume.length() == 1) {
            volume = "0" + volume;

        }
        String volumeCode = volume;
        if (year != null && year.length() > 0 && !year.equalsIgnoreCase("0")) {
            volumeCode = year + "-" + volumeCode;
        }


        return joinEncodedPair(volumeCode, subtitle);
    }

    public static String incrementNumberPrefix(String strName) {
        if (StringUtil.isBlank(strName)) {
            return strName;
        }
        int int_index = 0;
        // Counts the run of leading digits, parses it and writes it back one higher, so "09 Foo"
        // becomes "10 Foo" and the leading zero is lost. Text without a leading digit, or digits
        // that parseIntOr cannot read, comes back unchanged.
        while (int_index < strName.length() && "1234567890".contains(strName.substring(int_index, int_index + 1))) {
            int_index++;
        }
        if (int_index <= 0) {
            return strName;
        }
        int int_count = StringUtil.parseIntOr(strName.substring(0, int_index), -1);
        if (int_count < 0) {
            return strName;
        }
        int_count++;
        strName = int_count + (int_index < strName.length() ? strName.substring(int_index) : "");
        return strName;
    }


    public static String stripIgnoredWords(String strName) {
        // With no reduce list, the name is only trimmed. Otherwise each non-blank comma-separated
        // entry is removed where it stands as a whole word; the lookarounds stop a match inside a
        // longer word or number, and each match with its surrounding whitespace becomes a single
        // space.
        if (ShelfSettings.seriesReduceList == null || ShelfSettings.seriesReduceList.length() == 0) {
            return strName.trim();
        }
        strName = " " + strName + " ";

        String strArray[] = ShelfSettings.seriesReduceList.split("[,]");

        for (String strReplace : strArray) {
            if (strReplace.trim().length() == 0) continue;
            strReplace = "\\s*(?<![\\p{L}\\p{N}])" + StringUtil.quote(strReplace.trim()) + "(?![\\p{L}\\p{N}])\\s*";
            strName = strName.replaceAll(strReplace, " ");
        }

        // Punctuation left at either end after the removals is trimmed as well.
        strName = trimPunctuation(strName);
        strName = strName.trim();

        return strName;
    }


    public static String swapNameOrder(String strName, boolean authorFlip) {
        // Names containing ';' are returned untouched.
        if (strName.contains(";")) {
            return strName;
        }

        int idxFirst = strName.lastIndexOf(' ');
        int idxComma = strName.indexOf(',');

        // Flip mode moves the word after the last space to the front, so "Mary Ann Lee" becomes
        // "Lee, Mary Ann". It does nothing when a comma appears after the first character or there
        // is no space. Unflip mode reverses a comma form, so "Lee, Mary Ann" becomes "Mary Ann
        // Lee".
        if (authorFlip) {
            if (idxComma <= 0 && idxFirst >= 0) {
                strName = strName.substring(idxFirst + 1).trim() + ", " + strName.substring(0, idxFirst).trim();
            }
            return strName;
        }

        if (idxComma < 0) {
            return strName;
        }
        strName = strName.substring(idxComma + 1).trim() + " " + strName.substring(0, idxComma).trim();

        return strName;
    }

    public static Integer[] sortedIndices(List<String> list) {
        // Builds the identity order 0..n-1 and sorts it with IndexComparator over list. A
        // comparator failure is swallowed, so callers still get an array of list.size() entries.
        Integer[] indices = new Integer[list.size()];
        for (int i = 0; i < indices.length; ++i) {
            indices[i] = i;
        }
        try {
            Arrays.sort(indices, new IndexComparator(list));
        } catch (Exception ignored) {
        }
        return indices;
    }

    /*split a string at the first separator; edition-like parts are kept with the main text*/
    public static String[] splitOnSeparator(String strData, String strSeparator, boolean favorRight, boolean excludeEditionSeparator, boolean isFold) {

        String[] strArray = new String[2];
        strArray[0] = strData;
        strArray[1] = null;

        // A missing separator, or one at index 0, returns {strData, null}.
        int idxStart = strData.indexOf(strSeparator);
        if (idxStart <= 0) {
            return strArray;
        }

        // Text holding edition, version, part, series or season, or starting with Dr Who or Doctor
        // Who, flips which side is favored. For "Alien: Special Edition" with ":" and favorRight
        // set, the right side holds "edition", so favorRight turns false and the result is
        // {"Alien", "Special Edition"}.
        if (excludeEditionSeparator) {
            if (favorRight) {
                String strItem = strData.substring(idxStart).toLowerCase();
                if (strItem.matches("(.*?)((edition)|(version)|(part)|(series)|(season))(.*?)")) {
                    favorRight = false;
                }
                strItem = strData.substring(idxStart + strSeparator.length()).trim().toLowerCase();
                if (strItem.matches("((dr\\s*who)|(doctor\\s*who))(.*?)")) {
                    favorRight = false;
                }
            } else {
                String strItem = strData.substring(0, idxStart).toLowerCase();
                if (strItem.matches("(.*?)((edition)|(version)|(part)|(series)|(season))(.*?)")) {
                    favorRight = true;
                }
                strItem = strData.substring(0, idxStart).toLowerCase();
                if (strItem.matches("((dr\\s*who)|(doctor\\s*who))(.*?)")) {
                    favorRight = true;
                }
            }
        }

        String strDisplay = null;
        String strAll = null;
        if (favorRight) {
            // When the side that would be split off also holds an edition-like word, nothing is
            // split and {strData, ""} is returned.
            if (excludeEditionSeparator && strData.substring(idxStart).toLowerCase().matches("(.*?)((edition)|(version)|(part)|(series)|(season))(.*?)")) {
                strArray[0] = strData;
                strArray[1] = "";
                return strArray;
            }
            strDisplay = strData.substring(0, idxStart).trim();
            strAll = strData.substring(idxStart + 1).trim();
        } else {
            if (excludeEditionSeparator && strData.substring(0, idxStart).toLowerCase().matches("(.*?)((edition)|(version)|(part)|(series)|(season))(.*?)")) {
                strArray[0] = strData;
                strArray[1] = "";
                return strArray;
            }
            strDisplay = strData.substring(idxStart + 1).trim();
            strAll = strData.substring(0, idxStart).trim();
        }

        // The display part is cut again at any later separator, so only its first segment is kept.
        if (strDisplay.length() > 0) {
            int int_index = strDisplay.indexOf(strSeparator);
            if (int_index > 0) {
                strDisplay = strDisplay.substring(0, int_index).trim();
            }
        }

        // The result order is {remaining text, display part}; with favorRight the display part is
        // the text before the separator.
        strArray[0] = strAll;
        strArray[1] = strDisplay;

        return strArray;
    }

    public static String[] splitAtLastSeparator(String value, String separator) {
        // Unlike splitAtLast, the separator stays at the start of the suffix and neither part is
        // trimmed: "Saga #2" with "#" gives {"Saga ", "#2"} once ignored words are stripped. A
        // separator at index 0, or none at all, gives {name, ""}.
        String name = stripIgnoredWords(value);
        int sepIndex = name.lastIndexOf(separator);
        String suffix;
        if (sepIndex > 0) {
            suffix = name.substring(sepIndex);
            name = name.substring(0, sepIndex);
        } else {
            suffix = "";
        }
        return new String[]{name, suffix};
    }

    /**
     * Splits at the last separator, which is dropped: "Saga #2" with "#" gives {"Saga", "2"}.
     * Without a separator the whole value comes first and the second part is "".
     */
    public static String[] splitAtLast(String value, String separator) {
        int sepIndex = value.lastIndexOf(separator);
        if (sepIndex < 0) {
            return new String[]{value, ""};
        }
        return new String[]{value.substring(0, sepIndex).trim(), value.substring(sepIndex + separator.length()).trim()};
    }

    public static String[] parseSeriesSuffix(FieldInfo seriesCol, String value, boolean isNumeric, boolean isNonNegative, String delimiter) {
        // A null column falls back to ShelfSettings.columnInfo(10). Text from the first '(' found
        // after index 0 is dropped before any number is looked for.
        if (seriesCol == null) {
            seriesCol = ShelfSettings.columnInfo(10);
        }
        String name = stripIgnoredWords(value);
        int idx = name.indexOf('(');
        if (idx > 0) {
            name = name.substring(0, idx).trim();
        }
        String subtitle = "";
        // For a numeric column, a '#' splits name and number, so "Foundation #3 (Trilogy)" gives
        // {"Foundation", "3"}. Without a '#', and only when isNumeric is set, a last word made
        // only of digits and dots is taken instead, so "Foundation 3" gives the same result.
        // isNonNegative first strips every other character from the number, which also removes a
        // minus sign.
        if (seriesCol.isNumeric()) {
            int delimIndex = name.indexOf('#');
            if (delimIndex > 0) {
                subtitle = name.substring(delimIndex + 1).trim();
                name = name.substring(0, delimIndex).trim();
                if (isNonNegative) {
                    subtitle = subtitle.replaceAll("[^0-9.]", "");
                }
            } else if (isNumeric) {
                delimIndex = name.lastIndexOf(' ');
                if (delimIndex > 0) {
                    String candidate = name.substring(delimIndex + 1).trim();
                    if (isNonNegative) {
                        candidate = candidate.replaceAll("[^0-9.]", "");
                    }
                    if (candidate.length() > 0 && candidate.matches("[0-9.]{1,}")) {
                        name = name.substring(0, delimIndex).trim();
                        subtitle = candidate;
                    }
                }
            }
        }

        // A delimiter found after index 0 cuts the name there and leaves the number part as it is.
        if (delimiter != null && delimiter.length() > 0 && name.length() > 0) {
            int end = name.indexOf(delimiter);
            if (end > 0) {
                name = name.substring(0, end).trim();
            }
        }

        return new String[]{name, subtitle};
    }

    public static String[] splitTrailingNumber(String value) {
        // Walks back over trailing digits: "Vol12" gives {"Vol", "12"}, "123" gives {"", "123"},
        // and "Vol" or "" give {value, ""}. The warning log runs on every call.
        int int_count = value.length() - 1;
        int int_index = int_count;
        while (int_index >= 0 && "1234567890".contains(value.substring(int_index, int_index + 1))) {
            int_index--;
        }

        DebugLog.logWarning("ITEM EDIT", "copy title @" + int_index + " vs " + int_count);
        if (int_index >= int_count) {
            return new String[]{value, ""};
        }
        if (int_index < 0) {
            return new String[]{"", value};
        }
        return new String[]{value.substring(0, int_index + 1), value.substring(int_index + 1)};
    }


    /*certificate*/
    public static String toCertificate(String value) {
        // Checks run in this order, so words win over digits: "Parental Guidance 13" gives PG-13
        // and "universal 18" gives U. Among the numbers, 18 is tested before 15, 12 and 17, and 12
        // together with "adult" gives 12A. Anything else loses its parenthesised text and is
        // upper-cased, so "m (mature)" gives "M".
        value = value.toLowerCase();
        if (value.contains("universal")) {
            return "U";
        }
        if (value.contains("for all")) {
            return "U";
        }
        if (value.contains("parental guidance")) {
            if (value.contains("13")) {
                return "PG-13";
            }
            return "PG";
        }
        if (value.contains("restricted")) {
            return "R";
        }
        if (value.contains("general")) {
            return "G";
        }

        if (value.contains("18")) {
            return "18";
        }
        if (value.contains("15")) {
            return "15";
        }
        if (value.contains("12")) {
            if (value.contains("adult")) {
                return "12A";
            }
            return "12";
        }
        if (value.contains("17")) {
            return "NC-17";
        }
        if (value.contains("no child")) {
            return "NC-17";
        }

        return value.replaceAll("[(](.*?)[)]", "").trim().toUpperCase();
    }

    public static int[] parseIntPair(String value) {
        // The value must split into exactly two parts at commas: "3,5" gives {3, 5}, while null,
        // "", "3" or "1,2,3" give {0, 0}. Each half is parsed on its own and spaces are not
        // trimmed, so "x,5" gives {0, 5} and "3, 5" gives {3, 0}.
        int[] numbers = new int[]{0, 0};
        if (value == null || value.length() == 0) {
            return numbers;
        }
        String[] parts = value.split(Pattern.quote(","));
        if (parts.length != 2) {
            return numbers;
        }
        try {
            numbers[0] = Integer.parseInt(parts[0]);
        } catch (Exception ignored) {
        }
        try {
            numbers[1] = Integer.parseInt(parts[1]);
        } catch (Exception ignored) {
        }
        return numbers;
    }

    /**
     * A color value "background,text" as {background, text}.
     */
    public static int[] parseColors(String value) {
        return parseIntPair(value);
    }

    /**
     * A typed name with surrounding blanks and non-printable characters removed; null gives "".
     */
    public static String cleanTitle(String strTitle) {
        return trimPrintable(strTitle);
    }

    public static String cleanTitle(String strTitle, boolean enableCaps, boolean enableRemoveArticle, boolean isSearch, boolean isOutput, boolean shouldCleanEnd) {
        return formatTitle(strTitle, enableCaps, enableRemoveArticle, isSearch, isOutput, shouldCleanEnd);
    }

    public static String formatDate(String value, String pattern) {
        return reformatDate(value, pattern);
    }

    public static String formatIntPair(int first, int second) {
        // This is the inverse of parseIntPair: {0, 0} becomes "", which parseIntPair reads back as
        // {0, 0}.
        if (first == 0 && second == 0) {
            return "";
        }
        return first + "," + second;
    }

    public static String formatIntArray(int[] numbers) {
        // Only the first two entries are used, so the array needs at least two.
        return formatIntPair(numbers[0], numbers[1]);
    }

    public static int parseDurationMinutes(String value) {
        // Returns minutes from "h:mm" or "h.mm", with the colon preferred, or from a bare number:
        // "1:30" and "1.30" give 90, and "95" gives 95. Null, empty, a separator at index 0 or
        // unparsable text give -1.
        if (value == null || value.length() == 0) {
            return -1;
        }
        int separatorIndex = value.indexOf(':');
        if (separatorIndex < 0) {
            separatorIndex = value.indexOf('.');
        }
        try {
            if (separatorIndex > 0) {
                return (Integer.parseInt(value.substring(0, separatorIndex)) * 60) + Integer.parseInt(value.substring(separatorIndex + 1));
            }
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return -1;
        }
    }

    public static String normalizeSeriesName(String value) {
        // Two passes run, first with ")(" and then ") (", and each strips one trailing ')' and
        // keeps the side of the marker chosen by the '#'. Then the first case-sensitive "Dr Who"
        // or "DrWho" becomes "Doctor Who".
        value = trimAroundMarker(value, ")(");
        value = trimAroundMarker(value, ") (");


        value = value.replaceFirst("Dr\\s*Who", "Doctor Who");
        return value;
    }

    private static String trimAroundMarker(String value, String marker) {
        if (value.endsWith(")")) {
            value = value.substring(0, value.length() - 1);
        }
        int sharpIndex = value.indexOf("#");
        int markerIndex = value.indexOf(marker);
        // A marker after index 0 splits the value. If the first '#' lies after the marker, the
        // text after the marker is kept, so "Box)(Saga #2)" becomes "Saga #2"; otherwise the text
        // before it is kept.
        if (markerIndex > 0) {
            if (sharpIndex > markerIndex) {
                value = value.substring(markerIndex + marker.length()).trim();
            } else {
                value = value.substring(0, markerIndex).trim();
            }
        }
        return value;
    }

    public static String clearSpecialShelf(String value) {
        // The configured labels and the fixed words "unshelved" and "Search" are all compared
        // case-insensitively, and a match becomes "".
        if (value.equalsIgnoreCase(ShelfSettings.unshelvedLabel)) {
            value = "";
        }
        if (value.equalsIgnoreCase(ShelfSettings.searchLabel)) {
            value = "";
        }
        if (value.equalsIgnoreCase("unshelved")) {
            value = "";
        }
        if (value.equalsIgnoreCase("Search")) {
            value = "";
        }
        return value;
    }

    //returns the trailing number after the last space, or the value without it
    public static String trailingDigitsPart(String value, boolean forNumber) {
        // For "Season 2", forNumber gives "2" and otherwise "Season". A last word containing
        // anything but digits, '.' or ':' gives "" for the number and the value as it was. Null or
        // empty input gives "" either way.
        String remainder = "";
        if (value == null || value.length() == 0) {
            return "";
        }
        int idx = value.lastIndexOf(' ');
        if (idx > 0) {
            remainder = value.substring(idx).trim();
            if (remainder.matches("[0-9.:]*")) {
                value = value.substring(0, idx).trim();
            } else {
                remainder = "";
            }
        }
        if (forNumber) {
            return remainder;
        }
        return value;
    }

    public static String reformatDate(String value, String inputPattern) {
        // Null or empty input or pattern, and the pattern "yyyy-MM-dd", return the value
        // unchanged. Otherwise the value is parsed with DateUtil.dateOnlyFormat and written out in
        // the given pattern, and a failure at either step also returns it unchanged.
        if (value == null || inputPattern == null || value.length() == 0 || inputPattern.length() == 0) {
            return value;
        }
        if (inputPattern.equalsIgnoreCase("yyyy-MM-dd")) {
            return value;
        }
        try {
            Date parsedDate = DateUtil.dateOnlyFormat.parse(value);
            SimpleDateFormat formatter = new SimpleDateFormat(inputPattern);
            return formatter.format(parsedDate);
        } catch (Exception ignored) {
        }
        return value;
    }

    public static String padLeadingNumber(String strName) {
        // Only names starting with a digit change: their leading zeros are stripped and they are
        // padded with "0" to the width in ShelfSettings.prefixSequence, with 1 as the parseIntOr
        // default. Null or blank input gives "".
        if (strName == null) {
            return "";
        }
        strName = strName.trim();
        if (strName.isEmpty()) {
            return "";
        }
        if (!"1234567890".contains(strName.substring(0, 1))) {
            return strName;
        }
        int width = StringUtil.parseIntOr(ShelfSettings.prefixSequence, 1);
        strName = StringUtil.padStart(StringUtil.stripPrefixes(strName, "0"), "0", width);
        return strName;
    }
}
