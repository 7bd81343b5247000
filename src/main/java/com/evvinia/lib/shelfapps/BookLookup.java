/*
 * Looks up book details for a code or title by running a set of configured source entries and
 * collecting each found value as a row of (column id, index, text) in a MatrixCursor. lookup
 * derives the wanted column markers from the request's mode, selectParsers orders the enabled
 * entries by type, locale and markers, and each entry runs through a generic HTML page parser or
 * one of three loaders built on XmlCursorHandler parsers that share the found-column and
 * used-column lists. Page text comes through fetchCached, which retries downloads and keeps
 * responses in the static webCache keyed by a source index. A static lookupGeneration counter lets
 * a newer run stop older ones: each run stamps its progress object and stops when the counter
 * moves on. updateListAsync walks many stored items on a worker thread under the same generation
 * check.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.Html;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.CentralData;
import com.evvinia.lib.utility.ActivityHelper;
import com.evvinia.lib.utility.BarcodeScanner;
import com.evvinia.lib.utility.BarcodeTools;
import com.evvinia.lib.utility.ChecksumHelper;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * All members are static, so the cache, the status strings and the generation counter are one
 * shared set for the whole process.
 */
@SuppressWarnings({"ConstantConditions", "UnusedReturnValue"})
public class BookLookup {

    // Maps a source index such as "3", "4" or "11" to a pair {filter, response}; fetchCached reads
    // it, blanks an entry before refetching and stores a new pair only for cachable calls.
    public static HashMap<String, String[]> webCache = new HashMap<>();
    // Reset to empty after each source in lookup unless persistLookup is set.
    public static String currentSource = "";
    // Cleared at the start of every fetch and set to the downloaded text on success; lookup also
    // clears it after each source unless persistLookup is set.
    public static String lastResponse = "";
    public static String lastCode = "";
    // Incremented to start a new run; a run whose stamped callId no longer equals it stops at its
    // next check, while a stamped callId of 0 is never stopped because every check requires callId
    // > 0.
    public static long lookupGeneration = 0;
    // When true, lookup keeps currentSource, lastCode and lastResponse after each source instead
    // of clearing them.
    public static boolean persistLookup = false;
    // While false, lookup clears spec.flagged at the start of every run, and spec.flagged is what
    // the loaders pass as forceTest, which turns on caching in fetchCached.
    private static boolean retainSession;

    // Splits the input into a main part and an optional second part, feeds the second part (or, in
    // single mode, a main part containing '#') to applyLookupDefault as column 10 with auth as the
    // name flag, and returns the main part. The literal true and false land in
    // applyLookupDefault's sort and single parameters, so the separator passed on is null.
    public static String lookupSource(GenericParser parser, int sources, String in, String delimiter, boolean isNameField, boolean sort, boolean auth, boolean single) {
        String[] li = TitleParser.splitOnSeparator(in, delimiter, isNameField, sort, auth);
        String c = li[1];
        if (c != null && c.length() > 0) {
            applyLookupDefault(10, false, parser, sources, c, auth, true, false);
        } else if (single && li[0].contains("#")) {
            applyLookupDefault(10, false, parser, sources, li[0], auth, true, false);
        }
        return li[0];
    }

    // parseSeriesSuffix splits the normalized text into a value and a suffix; the suffix goes into
    // the parser under the column's sign field, or, with forceOld and no suffix, the sources
    // number itself as text. The value, after ignored words are stripped, is added under the
    // column's own kind and also returned; input that reduces to empty adds nothing under kind and
    // returns "".
    public static String applyLookup(int lookupType, boolean forceOld, GenericParser parser, int sources, String in, boolean isNameField, boolean singleOut, String sep) {
        String val = TitleParser.normalizeSeriesName(in);
        FieldInfo ci = ShelfSettings.columnInfo(lookupType);
        String[] li = TitleParser.parseSeriesSuffix(ci, val, isNameField, singleOut, sep);
        val = li[0];
        String m = li[1];
        if (m.length() > 0) {
            parser.addValue(ci.getSign(), sources, m, sources > 1, false);
        } else if (forceOld) {
            parser.addValue(ci.getSign(), sources, "" + sources, sources > 1, false);
        }
        if (val.length() > 0) {
            val = TitleParser.stripIgnoredWords(val);
        }
        if (val.length() > 0) {
            parser.addValue(ci.kind, sources, TitleParser.normalizeSortTitle(val), true, true);
        }
        return val;
    }

    // Same as applyLookup but turns the single flag into the separator: a comma when true, null
    // when false.
    public static String applyLookupDefault(int lookupType, boolean forceOld, GenericParser parser, int sources, String in, boolean isNameField, boolean sort, boolean single) {
        return applyLookup(lookupType, forceOld, parser, sources, in, isNameField, sort, single ? "," : null);
    }

    // Writes one found value as a row {column, sign, value} into cr after column-specific cleanup
    // and records the column in set; valid tells which columns already hold a value. Nothing is
    // written for column 0, a null or blank value, a column whose info is not visible by default,
    // or a value that becomes empty after cleanup.
    public static void setFieldValue(MatrixCursor cr, List<Integer> set, List<Integer> valid, List<String> wanted, Integer column, int sign, String value, boolean multrowimages, boolean containsNumber) {
        //avoid html entities
        if (column != 0 && value != null && value.trim().length() > 0) {
            // Decoding runs before any column check so every later test and transform sees plain
            // text rather than markup or entities.
            value = Html.fromHtml(value).toString();
            if (wanted != null && wanted.contains("#MULIMAGES#")) //noinspection ConstantConditions,ConstantConditions
            {
                // In multi-image mode only column 5 passes; the flag is forced on so the test
                // below lets image rows repeat.
                if (column != 5) {
                    DebugLog.logDebug("INFO", "Not Set Field " + column + "_" + sign + " = (images only)");
                    return;
                }
                multrowimages = true;
            }
            FieldInfo ci = ShelfSettings.columnInfo(column);
            if (!ci.isVisibleByDefault()) {
                DebugLog.logDebug("INFO", "Not Set Field " + column + "_" + sign + " = " + value + " (not valid and used)");
                return;
            }
            // setrow is false only when valid already holds this column's kind and the column is
            // not a numeric one still missing its sign column. Example: a numeric column whose
            // kind is in valid but whose sign is not is still written, so its sign value can
            // arrive too.
            boolean setrow = !(valid.contains(ci.kind) && !(ci.isNumeric() && !valid.contains(ci.getSign())));
            // Multi-image rows bypass the already-set test when the wanted list is null or names
            // this column.
            if ((multrowimages && (wanted == null || wanted.contains("#COL={col}#".replace("{col}", "" + ci.kind)))) || setrow) {
                int ctype = ci.type;

                if (column == 2) {
                    value = TitleParser.toSortTitle(value);
                }
                if (column == 10 && value.length() > 0) {
                    value = TitleParser.normalizeSortTitle(TitleParser.stripIgnoredWords(value));
                }
                //extract number
                if (column == 25) {
                    // The part returned with true is parsed as minutes and written as its own row
                    // under the sign column, before the main row; the part returned with false
                    // becomes the value that is normalized and written below.
                    String t = TitleParser.trailingDigitsPart(value, true);
                    if (t != null && t.length() > 0) {
                        value = TitleParser.trailingDigitsPart(value, false);
                        String mins = "" + TitleParser.parseDurationMinutes(t);
                        cr.addRow(new Object[]{ci.getSign(), sign, mins});
                    }
                    value = TitleParser.normalizeNumber(value);
                }

                if (column == 15) {
                    value = TitleParser.normalizeTitle(value);
                    if (ShelfSettings.reverseContributors) {
                        value = TitleParser.swapNameOrder(value, true);
                    }
                }
                if (ctype == 4 || ctype == 5) {
                    value = ChecksumHelper.cleanCode(value);
                }

                // turn the UTF-8 byte pair C2 92 into an apostrophe
                if (column == 17 || ctype == 13) {
                    // Both bytes of each matched pair are overwritten with code 39 so the array
                    // length stays the same, then the doubled quote is collapsed; getBytes and new
                    // String both use the platform default charset.
                    byte[] values = value.getBytes();
                    for (int k = 0; k < values.length - 1; k++) {
                        if (values[k] == -62 && values[k + 1] == -110) {
                            values[k] = 39;
                            values[k + 1] = 39;
                        }
                    }
                    value = (new String(values)).replace("''", "'");
                }
                value = value.trim();

                if (value.length() <= 0) {
                    DebugLog.logDebug("INFO", "Not Set Field " + column + "_" + sign + " = (blank)");
                    return;
                }

                // The row is added before set is updated, and set gains the column only once
                // however many rows it receives.
                cr.addRow(new Object[]{column, sign, value});
                DebugLog.logDebug("INFO", "Set Field " + column + "_" + sign + " = " + value);

                if (!set.contains(column)) {
                    set.add(column);
                }
            } else {
                DebugLog.logDebug("INFO", "Not Set Field " + column + "_" + sign + " = " + value + " (already set)");
            }
        }

    }

    // The fetch overloads differ only in the id and ActivityHelper they pass; all reach
    // fetchCached with forcekey off and no cookies.
    public static String fetchUrl(String filterValue, String url, String index, int skipTestIfAbove, boolean doSave, String id, boolean forceTest) {
        return fetchUrlFull(filterValue, url, index, false, skipTestIfAbove, doSave, id, forceTest, null);
    }

    public static String fetchUrlWithCallback(String filterValue, String url, String index, int skipTestIfAbove, boolean doSave, String id, boolean forceTest, ActivityHelper act) {
        return fetchUrlFull(filterValue, url, index, false, skipTestIfAbove, doSave, id, forceTest, act);
    }


    public static String fetchUrlSimple(String filterValue, String url, String index, int skipTestIfAbove, boolean doSave, boolean forceTest) {
        return fetchUrlFull(filterValue, url, index, false, skipTestIfAbove, doSave, null, forceTest, null);
    }

    public static String fetchUrlFull(String filterValue, String url, String index, boolean forcekey, int skipTestIfAbove, boolean doSave, String id, boolean forceTest, ActivityHelper act) {
        return fetchCached(filterValue, url, index, forcekey, skipTestIfAbove, doSave, id, forceTest, act, null);
    }

    // The only entry point that forwards a cookie list to the direct loader.
    public static String preloadPage(String filterValue, String url, String index, boolean forcekey, int skipTestIfAbove, boolean doSave, String id, boolean forceTest, ActivityHelper act, List<String> cookies) {
        return fetchCached(filterValue, url, index, forcekey, skipTestIfAbove, doSave, id, forceTest, act, cookies);
    }

    // Returns the downloaded text for url, or "" when every attempt fails. Caching applies only
    // when forceTest or forcekey is set and index is non-empty: a stored pair is returned when its
    // filter equals the current one ignoring case, and a fresh result is stored when it is longer
    // than skipTestIfAbove or is the literal "[]". With skipTestIfAbove 0, any non-empty result is
    // stored.
    public static String fetchCached(String filterValue, String url, String index, boolean forcekey, int skipTestIfAbove, boolean doSave, String id, boolean forceTest, ActivityHelper act, List<String> cookies) {

        String filter = filterValue;
        String k = StringUtil.fillPlaceholders(url);
        boolean cachable = (forceTest || forcekey);
        String ti = cachable ? index : null;
        String[] info = null;
        String result = null;
        Date sdate = new Date();

        if (ti != null && ti.length() > 0) {
            info = webCache.get(ti);
        }
        // Cleared up front so a failed fetch leaves lastResponse empty rather than holding the
        // previous page.
        lastResponse = "";
        if (forcekey) {
            SimpleDateFormat df = DateUtil.dateTimeFormat;
            // With forcekey the filter becomes the current time in the shared date-time format, so
            // the stored pair records when it was fetched rather than what was asked for.
            filter = df.format(sdate);
            if (info != null && info.length >= 2) {
                try {
                    Calendar gc = DateUtil.getCalendar();
                    gc.setTime(sdate);
                    gc.add(Calendar.MINUTE, -5);
                    String testcode = df.format(gc.getTime());
                    // reuse a cached response stored less than five minutes ago
                    if (filter.length() == info[0].length() && (testcode.compareTo(info[0]) < 0)) {
                        return info[1];
                    }
                } catch (Exception ignored) {
                }
            }
        }

        // An exact filter match, such as the same code asked for again under the same index,
        // returns the cached text without a download.
        if (info != null && info[0] != null && info[0].equalsIgnoreCase(filter)) {
            DebugLog.logDebug("INFO", "Load From Cache " + ti + " " + filter);
            return info[1];
        }

        if (ti != null && ti.length() > 0) {
            DebugLog.logDebug("INFO", "Add to web cache " + ti + " " + filterValue + " " + filter);
            if (info != null) {
                // An outdated entry is blanked before downloading, so a failed fetch leaves no
                // stale pair behind and the next read finds nothing cached.
                webCache.put(ti, null);
            }
        }

        // Tries up to ShelfSettings.listRowCount times, stopping at the first non-null result; if
        // that count is 0 or less no download happens and "" is returned.
        for (int lc = 0; lc < ShelfSettings.listRowCount; lc++) {
            try {
                if (k.contains("{u:")) {
                    k = CentralData.buildCloudUrl(0, k);
                }
                // Code expansion uses the caller's filterValue, not the time-based filter, so
                // forcekey never changes the URL.
                k = BarcodeTools.expandCodes(k, filterValue);
                k = StringUtil.fillPlaceholders(k);

                DebugLog.logDebug("INFO", "Load From Web (" + (act != null ? "webview" : "direct") + "): " + k);
                // With an ActivityHelper the page loads through it; otherwise the direct loader is
                // used and it alone receives the cookies.
                if (act != null) {
                    result = act.loadString(k, doSave, id);
                } else {
                    result = ChecksumHelper.loadString(k, doSave, id, cookies);
                }
            } catch (Exception e) {
                DebugLog.logError("INFO", "load string from web error: " + e.getMessage());
                result = null;
            }
            if (result == null) {
                DebugLog.logError("INFO", "no string loaded - will retry");
            } else {
                break;
            }
            // Waits 400 ms between attempts when syncTimeout is set and 200 ms otherwise; the wait
            // also follows the last failed attempt.
            StringUtil.sleepQuietly(ShelfSettings.syncTimeout ? 400L : 200L);
        }
        if (result == null) {
            return "";
        }
        // Results at or below skipTestIfAbove are returned but not cached, except the literal
        // "[]".
        if (((result.length() > skipTestIfAbove) || result.trim().equalsIgnoreCase("[]")) && ti != null && ti.length() > 0 && cachable) {
            webCache.put(ti, new String[]{filter, result});
        }
        lastResponse = result;
        return result;
    }

    // Fetches the page for the code converted by BarcodeTools.toIsbn13 under cache index "11" and
    // feeds it to BookItemParser, which shares the found and used column lists and the result
    // cursor with the caller. Always returns true; an empty page or a parse error is only logged.
    private static boolean loadBookDeposit(String code, MatrixCursor result, List<Integer> rcd, List<Integer> loggedIsbns, List<String> fields, String src, boolean force) {
        String data = fetchUrlSimple(BarcodeTools.toIsbn13(code), src, "11", 0, false, force);
        if (data.length() == 0) {
            DebugLog.logWarning("DATA ERROR", "No book deposit xml data returned");
        } else {
            XmlCursorHandler bp = new BookItemParser(code);
            bp.foundColumns = rcd;
            bp.usedColumns = loggedIsbns;
            bp.wantedFields = fields;
            bp.cursor = result;
            String e = bp.parseString(data);
            if (e != null) {
                DebugLog.logWarning("XML ERROR", "Books Deposit xml parse error: " + e);
            }
        }
        return true;
    }

    // Codes that BarcodeTools.isIsbn rejects return true at once without a fetch; otherwise the
    // page under cache index "4" goes to BookFeedParser along with the image-only flag. Always
    // returns true.
    private static boolean loadGgBooks(String code, MatrixCursor result, List<Integer> rcd, List<Integer> loggedIsbns, List<String> fields, String src, boolean isrc, boolean force) {
        if (!BarcodeTools.isIsbn(code)) {
            return true;
        }
        String data = fetchUrlSimple(code, src, "4", 0, false, force);
        if (data.length() == 0) {
            DebugLog.logWarning("DATA ERROR", "No gg books xml data returned");
        } else {
            XmlCursorHandler bp = new BookFeedParser(code, isrc);
            bp.foundColumns = rcd;
            bp.usedColumns = loggedIsbns;
            bp.wantedFields = fields;
            bp.cursor = result;
            String e = bp.parseString(data);
            if (e != null) {
                DebugLog.logWarning("XML ERROR", "gg books xml parse error: " + e);
            }
        }
        return true;
    }

    // Resets the per-run counters on the page parser, points it at the caller's lists and cursor,
    // then fetches and parses one page, or for entries marked #LIST as many pages as the #P
    // markers give, with maxDepth 50. Later markers override earlier ones, so an entry with both
    // #P2# and #P5# fetches five pages. Always returns true.
    private static boolean loadGenericHtml(GenericPageParser gp, MatrixCursor result, List<Integer> rcd, List<Integer> loggedIsbns, List<String> fields) {
        int c = 1;
        gp.itemCount = 0;
        gp.inSection = false;
        gp.maxDepth = 0;
        gp.seriesCount = 0;

        gp.foundColumns = rcd;
        gp.usedColumns = loggedIsbns;
        gp.wantedFields = fields;
        gp.cursor = result;
        if (gp.entry.containsText("#LIST")) {
            c = 1;
            gp.maxDepth = 50;
            if (gp.entry.containsText("#P1#")) {
                c = 1;
            }
            if (gp.entry.containsText("#P2#")) {
                c = 2;
            }
            if (gp.entry.containsText("#P3#")) {
                c = 3;
            }
            if (gp.entry.containsText("#P5#")) {
                c = 5;
            }
            if (gp.entry.containsText("#P10#")) {
                c = 3;
            }
            // For list lookups the error message passed to fetchPage is cleared before the first
            // page.
            gp.spec.errorMessage = null;
        }
        for (int i = 1; i <= c; i++) {
            FieldSpec fs = gp.spec;
            CopyProgress k = fs.converter;
            if (k != null) {
                // Checked before each page so a newer run stops the remaining pages; a callId of 0
                // is never stopped.
                if (k.callId > 0 && k.callId != lookupGeneration) {
                    return true;
                }
            }
            String data = gp.fetchPage(i, fs.errorMessage, fs.valueType);
            if (data == null || data.length() == 0) {
                DebugLog.logWarning("DATA ERROR", "No Generic html data returned");
            } else {
                if (gp.entry.containsText("#LIST")) {
                    // For list lookups a row in column 99 carrying the entry's source id precedes
                    // each page's parsed rows in the cursor.
                    result.addRow(new Object[]{99, 0, gp.entry.sourceId});
                }
                Exception ex = gp.parse(data);
                if (ex != null) {
                    DebugLog.logWarning("XML ERROR", "Generic html parse error: " + ex.getMessage());
                }
            }
        }
        return true;
    }

    // Uses cache index "3" and passes "UTF-8" as the fetch id; a reply starting with "<html" is
    // treated like no data, so that page never reaches the XML parser.
    private static boolean loadGoodreads(String code, MatrixCursor result, List<Integer> rcd, List<Integer> loggedIsbns, List<String> fields, String src, boolean force) {
        String data = fetchUrl(code, src, "3", 0, false, "UTF-8", force);
        if (data.length() == 0 || data.startsWith("<html")) {
            DebugLog.logWarning("DATA ERROR", "No goodreads xml data returned");
        } else {
            XmlCursorHandler bp = new BookFieldParser(code);
            bp.foundColumns = rcd;
            bp.usedColumns = loggedIsbns;
            bp.wantedFields = fields;
            bp.cursor = result;
            String e = bp.parseString(data);
            if (e != null) {
                DebugLog.logWarning("XML ERROR", "Goodreads xml parse error: " + e);
            }
        }
        return true;
    }

    public static MatrixCursor lookupCursor(FieldSpec spec) {
        return lookup(spec);
    }

    // Runs lookup on a new thread named after the code, then notifies the progress object; the
    // null check is needed because lookup returns before creating a converter when there is no
    // code, title or hint.
    public static void lookupInBackground(final FieldSpec spec) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                lookup(spec);
                if (spec.converter != null) {
                    spec.converter.notifyChanged();
                }

            }
        }, "Lookup Info: " + spec.name);
        t.start();
    }

    // Starts a new generation, which stops runs stamped with an older one, then copies id, code
    // and title of the chosen rows out of data on the calling thread and saves each on a worker
    // thread. Without manage every row is taken; with manage and save, rows with a blank price;
    // with manage alone, rows whose title equals the code ignoring case or is numeric.
    public static void updateListAsync(final Context ctx, final ItemList list, final long lastId, final Cursor data, final boolean manage, final boolean save, final CopyProgress prog, final boolean extended, final ActivityHelper callback) {
        if (ctx == null || data == null) {
            return;
        }

        list.updating = true;
        ShelfSettings.refreshLinks();
        prog.callId = ++lookupGeneration;
        // The screens check a run's generation under these names.
        prog.generation = prog.requestId = prog.lookupId = prog.callId;
        prog.message = null;

        // Without notification permission the run ends here with a localized message on prog,
        // before any row is read.
        if (!UiUtils.hasNotificationPermission(ctx)) {
            prog.message = LanguageStrings.getStringById(ctx, StringIds.notificationPermissionMessage);
            prog.notifyChanged();
            return;
        }
        // Column indexes are read once; the loop below expects all four columns to be present in
        // data.
        final int ii = data.getColumnIndex("_id");
        final int ic = data.getColumnIndex("code");
        final int it = data.getColumnIndex("_title");
        final int ip = data.getColumnIndex("price");
        final ArrayList<Long> ids = new ArrayList<Long>();
        final ArrayList<String> codes = new ArrayList<String>();
        final ArrayList<String> titles = new ArrayList<String>();
        String s, m, p;
        boolean setrow;

        boolean res = data.moveToFirst();
        while (res) {
            s = data.getString(ic);
            m = data.getString(it);
            p = data.getString(ip);
            setrow = !manage;
            if (!setrow) {
                if (save) {
                    setrow = StringUtil.isBlank(p);
                } else {
                    // Example: a row with code "12345" and title "12345" is picked, as the title
                    // still equals the code.
                    setrow = m.equalsIgnoreCase(s) || BarcodeTools.isNumeric(m);
                }
            }
            if (setrow) {
                ids.add(data.getLong(ii));
                codes.add(s);
                titles.add(m);
            }
            res = data.moveToNext();
        }

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // The previous what value is saved so the finally block restores it after
                // completion, an error or a generation change.
                final int oldp = prog.what;
                try {
                    DebugLog.logDebug("LOOKUP LIST", "start");

                    for (int i = 0; i < ids.size(); i++) {
                        // Checked before each item: another list update, or a lookup with a
                        // supplied progress object and spec.visible set, bumps lookupGeneration
                        // and ends this loop.
                        if (prog.callId != lookupGeneration) {
                            DebugLog.logDebug("LOOKUP LIST", "stopping, calling id mismatch");
                            return;
                        }
                        Long id = ids.get(i);
                        final String code = codes.get(i);
                        // Empty codes and the code "0" are skipped without any progress
                        // notification.
                        if (code == null || code.length() == 0 || code.equalsIgnoreCase("0")) {
                            continue;
                        }
                        final String data = titles.get(i);
                        DebugLog.logDebug("LOOKUP LIST", id + ": " + code);
                        Uri row = ContentUris.withAppendedId(ShelfContentProvider.itemUri, id);
                        // Each item gets its own progress object, whose result cursor is released
                        // right after the save.
                        final CopyProgress prog2 = new CopyProgress(0L, 0, code, null);
                        prog.title = data;
                        // The same what code that lookup sets while its sources run is reported
                        // before each item, together with the item's title.
                        prog.what = 10151;
                        prog.notifyChanged();
                        ShelfDialogs.saveCursorItem(ctx, list, code, data, row, true, save, prog2, false, id, extended, callback);
                        BookLookup.releaseCursor(prog2);
                    }
                } catch (Exception e) {
                    prog.message = e.getMessage();
                    DebugLog.logDebug("LOOKUP LIST", "general error: " + e.getMessage());
                } finally {
                    DebugLog.logDebug("LOOKUP LIST", "finish");
                    prog.what = oldp;
                    prog.notifyChanged();

                }
            }
        }, "Async List Update");
        t.start();
    }

    // Closes an open cursor and swallows any error; returns null so a caller can close and clear a
    // reference in one assignment.
    public static Object closeCursor(MatrixCursor m) {
        try {
            if (m != null && !m.isClosed()) {
                m.close();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static void lookupItems(Context ctx, ItemList list, long lastId, Cursor data, boolean manage, boolean save, CopyProgress prog, boolean extended, ActivityHelper callback) {
        updateListAsync(ctx, list, lastId, data, manage, save, prog, extended, callback);
    }

    public static MatrixCursor findItem(FieldSpec spec) {
        return lookupCursor(spec);
    }

    public static void finishLookup(CopyProgress prog) {
        releaseCursor(prog);
    }

    // The field is cleared before closing, so a second call finds nothing to close; if result is
    // not a MatrixCursor the cast throws before the field is cleared, and the exception is
    // swallowed.
    public static void releaseCursor(CopyProgress prog) {
        if (prog != null && prog.result != null) {
            try {
                MatrixCursor r = (MatrixCursor) prog.result;
                prog.result = null;
                closeCursor(r);
            } catch (Exception e) {
            }
        }
    }

    // Returns the source entries to run, in order. An entry matching spec.owner's raw id makes
    // spec.owner the only result, and with spec.text set, the entry whose raw id equals it is
    // returned alone. Otherwise each enabled entry is filtered by type, list mode, confirmation,
    // title support, image mode, forcemode and wanted fields, then placed by locale.
    private static ArrayList<ShelfEntry> selectParsers(FieldSpec spec, boolean forapi, String forcemode, List<String> wanted) {

        ArrayList<ShelfEntry> out = new ArrayList<>();
        ArrayList<ShelfEntry> back = new ArrayList<>();
        String loc = spec.prefix;
        ShelfEntry se;
        if (loc == null || loc.length() == 0) {
            // The locale list falls back from the request's prefix to the settings list and then
            // to "*", which matches every entry.
            loc = ShelfSettings.localesList;
        }
        if (loc == null || loc.length() == 0) {
            loc = "*";
        }
        String[] ln = loc.split(Pattern.quote(","));
        // counts holds, per slot, how many placed entries sit in that slot or an earlier one:
        // slots 0 to n-1 are the locales in order, and n to 2n-1 the same locales for in-depth or
        // other-type entries.
        int[] counts = new int[ln.length * 2];
        ShelfEntry nse;
        DebugLog.logDebug("Parsers", "*" + ShelfSettings.lookupLinks.size() + " loc=" + loc + " < type=" + spec.defaultIndexes + ", force=" + spec.owner + ", lst=" + spec.enabled + ", title=" + forapi + ", img=" + spec.hasNumber + ", req=" + forcemode + ", fields*" + wanted.size() + ", wv=" + SearchTemplates.enabled);

        for (int i1 = 0; i1 < ShelfSettings.lookupLinks.size(); i1++) {
            se = ShelfSettings.lookupLinks.get(i1);
            if (se.disabled) {
                continue;
            }
            if (spec.owner != null) {
                if (se.rawId.equalsIgnoreCase(spec.owner.rawId)) {
                    DebugLog.logDebug("Parsers", "provided source " + se.rawId);
                    out.add(spec.owner);
                    return out;
                }
            } else if (spec.text != null && !spec.text.isEmpty()) {
                if (se.rawId.equalsIgnoreCase(spec.text)) {
                    DebugLog.logDebug("Parsers", "single source " + se.rawId);
                    out.add(se);
                    return out;
                }
            } else {
                if (!se.hasAnyType(spec.defaultIndexes)) {
                    DebugLog.logDebug("parsers", "skip " + se.rawId + se.displayName + " not for type");
                    continue;
                }

                if (spec.enabled) {
                    if (!se.containsText("#LIST")) {
                        continue;
                    }
                } else if (se.containsText("#LIST")) {
                    DebugLog.logDebug("parsers", "skip " + se.rawId + se.displayName + " list lookup not for normal lookup");
                    continue;
                }
                if (spec.locked && se.containsText("#!CONFIRMED#")) {
                    DebugLog.logDebug("parsers", "skip " + se.rawId + se.displayName + " not for confirmed use");
                    continue;
                }
                if (forapi && (!se.containsText("#TITLE#") && !se.containsText("#TITLEQT#"))) {
                    DebugLog.logDebug("parsers", "skip " + se.rawId + se.displayName + " not for title lookup");
                    continue;
                }
                if (spec.hasNumber && !se.showImages && se.generic) {
                    DebugLog.logDebug("parsers", "skip " + se.rawId + se.displayName + " not for images");
                    continue;
                }
                // forcemode only filters generic entries; an empty forcemode lets all through.
                if (forcemode.length() != 0 && !se.text.contains(forcemode) && se.generic) {
                    DebugLog.logDebug("parsers", "skip " + se.rawId + se.displayName + " not for wanted fields " + forcemode + " vs " + se.text);
                    continue;
                }

                // Non-generic entries always pass; generic ones need at least one wanted marker in
                // their text.
                boolean skip = true;
                if (!se.generic) {
                    skip = false;
                }
                for (String s : wanted) {
                    if (se.text.contains(s)) {
                        skip = false;
                        break;
                    }
                }
                if (skip) {
                    DebugLog.logDebug("parsers", "skip " + se.rawId + se.displayName + " not for wanted fields " + se.text);
                    continue;
                }
                // The slot is the index of the first locale that is "*" or has a matching
                // #L-locale# marker on the entry. With loc "de,*", an entry marked #L-de# gets
                // slot 0 and an unmarked one gets slot 1.
                int slot = -1;
                for (int i = 0; i < ln.length && slot < 0; i++) {
                    String current = ln[i];
                    if (current.equals("*")) {
                        slot = i;
                    }
                    if (se.containsText("#L-?#".replace("?", current))) {
                        slot = i;
                    }
                }
                if (slot < 0) {
                    DebugLog.logDebug("parsers", "skip " + se.rawId + se.displayName + " not for locale" + se.text);
                    // Entries with no locale match are kept aside when they fit the shelf type,
                    // for use only if nothing else is selected.
                    if (se.hasType(AppPrefs.shelfType)) back.add(se);
                    continue;
                }
                boolean more = false;
                // Featured entries move to slot 0, ahead of every locale; an in-depth or
                // other-type marking below still shifts them into the second half.
                if (se.containsText(ShelfSearchSources.top)) {
                    slot = 0; //prefer featured
                }
                if (se.containsText("#INDEPTH#") || !se.hasType(AppPrefs.shelfType)) {
                    more = true;
                    slot = slot + ln.length;
                }
                // k is the number of entries in this slot or earlier, so inserting at k places the
                // entry after them and before later slots. With loc "de,*", a #L-de# entry goes
                // first at k 0, an unmarked one follows at k 1, and a second #L-de# entry is
                // inserted at 1, ahead of the unmarked one; entries flagged more always go to the
                // end.
                int k = counts[slot];
                DebugLog.logDebug("parsers", "use " + se.rawId + se.displayName + " @ " + slot + "/" + k + "/" + more + "," + se.types);
                if (!more && k < out.size()) {
                    out.add(k, se); //add to top
                } else {
                    out.add(se); //add to bottom
                }
                for (int i = slot; i < counts.length; i++) {
                    counts[i]++;
                }
            }
        }
        if (out.size() == 0) {
            DebugLog.logDebug("Parsers", "no main sources - using alt sources *" + back.size());
            out.addAll(back);
        }
        DebugLog.logDebug("Parsers", "matched sources *" + out.size());
        for (int i1 = 0; i1 < out.size(); i1++) {
            nse = out.get(i1);
            DebugLog.logDebug("Parsers", nse.rawId + nse.displayName);
        }
        return out;
    }

    // Runs one lookup and returns a cursor with columns column_id, column_index and value_text,
    // filled by the sources in order. The mode flags primary, hasNumber, searchable and enabled
    // are tested in that order, and the first one set decides the wanted markers and forcemode;
    // with none set, every default-visible source column not in selectedIndexes is wanted. Outside
    // list and image modes, each source's found columns are crossed off wanted and the run ends
    // once none remain.
    public static MatrixCursor lookup(FieldSpec spec) {
        spec.syncAliases();
        ShelfSettings.refreshLinks();
        MatrixCursor cr = null;
        cr = new MatrixCursor(new String[]{"column_id", "column_index", "value_text"});
        // A code of "0" counts as no code.
        if (spec.name == null || spec.name.equalsIgnoreCase("0")) {
            spec.name = "";
        }
        if (spec.title == null) {
            spec.title = "";
        }
        // With no code, title or hint the empty cursor is returned before any progress object is
        // made or the generation changes.
        if (spec.name.length() == 0 && spec.title.length() == 0 && (spec.hint == null || spec.hint.length() == 0)) {
            DebugLog.logWarning("INFO", "no code/title");
            return cr;
        }
        if (!retainSession) {
            spec.flagged = false;
        }
        spec.name = spec.name.trim().toLowerCase();
        spec.title = spec.title.trim();
        // An empty code after trimming means a title-only lookup, which limits sources to entries
        // marked #TITLE# or #TITLEQT#.
        final boolean api = spec.name.length() == 0;
        final String isbn = BarcodeScanner.cleanBarcode(spec.name, true);

        // A fresh progress object gets callId 0, so none of the cancellation checks apply to this
        // run; a supplied one takes the current generation, advanced first when spec.visible so
        // older runs stop.
        if (spec.converter == null) {
            spec.converter = new CopyProgress(0L, 0, null, null);
            spec.converter.callId = 0;
            spec.active = false;
        } else {
            if (spec.visible) {
                ++lookupGeneration;
            }
            spec.converter.callId = lookupGeneration;
        }
        // The screens check a run's generation under these names.
        spec.converter.generation = spec.converter.requestId = spec.converter.lookupId = spec.converter.callId;
        if (spec.converter.tag == null || spec.converter.tag.length() == 0) {
            spec.converter.tag = spec.name;
        }
        String forcemode = null;
        spec.converter.message = null;
        // The cursor is stored on the progress object before any source runs, so releaseCursor can
        // later close it.
        spec.converter.result = cr;
        final int oldp = spec.converter.what;

        List<String> wanted = new ArrayList<String>();
        if (spec.primary) {
            forcemode = "#ISBNLOOKUP#";
            wanted.clear();
            wanted.add("#COL={col}#".replace("{col}", "11"));
        } else if (spec.hasNumber) {
            forcemode = "#COL={col}#".replace("{col}", "5");
            wanted.clear();
            wanted.add("#COL={col}#".replace("{col}", "5"));
            // Unless checked, the #MULIMAGES# marker is added; it is the marker setFieldValue
            // tests to accept only column 5 and let image rows repeat.
            if (!spec.checked) {
                wanted.add("#MULIMAGES#");
            }
        } else if (spec.searchable) {
            forcemode = "#COL={col}#".replace("{col}", "30");
            wanted.clear();
            wanted.add("#COL={col}#".replace("{col}", "30"));
        } else if (spec.enabled) {
            wanted.clear();
            wanted.add("#COL={col}#".replace("{col}", "2"));
            wanted.add("#COL={col}#".replace("{col}", "5"));
            wanted.add("#COL={col}#".replace("{col}", "10"));
            wanted.add("#COL={col}#".replace("{col}", "15"));
            wanted.add("#COL={col}#".replace("{col}", "11"));
            wanted.add("#COL={col}#".replace("{col}", "28"));
            forcemode = "#LIST";
        } else {
            for (Integer i : ShelfSearchSources.sourceIds) {
                FieldInfo ci = ShelfSettings.columnInfo(i);
                if (!ci.isVisibleByDefault()) {
                    DebugLog.logDebug("INFO", "ignore field: " + i + " (not valid and used)");
                    continue;
                }
                if (spec.selectedIndexes != null && spec.selectedIndexes.contains(i)) {
                    continue;
                }
                wanted.add("#COL={col}#".replace("{col}", "" + i));
            }
            forcemode = "";
        }
        // The "::" message marks a default-mode lookup that has no column left to look for.
        if (wanted.size() == 0 && !spec.primary && !spec.hasNumber && !spec.searchable && !spec.enabled) {
            spec.converter.message = "::";
        }
        final ArrayList<ShelfEntry> ses = selectParsers(spec, api, forcemode, wanted);
        boolean f;
        List<Integer> rcd = new ArrayList<Integer>();
        // rcd gathers columns found by the parsers (cleared before each source only in ISBN mode)
        // and ld every column found so far; both are shared with the parsers.
        List<Integer> ld = new ArrayList<Integer>();

        DebugLog.logDebug("INFO", "lookup fields to go: " + Arrays.toString(wanted.toArray()));
        DebugLog.logDebug("INFO", "checking parse * " + ses.size());

        entryLoop:
        for (int i = 0; i < ses.size(); i++) {
            ShelfEntry se = ses.get(i);
            if (se.disabled) continue;
            f = false;
            // Checked before each source; a newer generation ends the loop and the cancelled
            // message is set after it.
            if (spec.converter.callId > 0 && spec.converter.callId != lookupGeneration) {
                DebugLog.logDebug("lookup stopping", "callback changed");
                break entryLoop;
            }

            // Entries marked ifNothing run only while nothing has been found, except in ISBN,
            // image and search modes, where every selected entry gets its turn.
            if (spec.primary || spec.hasNumber || spec.searchable || !se.ifNothing || rcd.size() == 0) {
                if ((spec.hasNumber && spec.checked && wanted.size() == 0) || (spec.searchable && spec.checked && wanted.size() == 0)) {
                    break entryLoop;
                }
                List<String> wanted2 = new ArrayList<String>();
                // A non-generic entry always qualifies and a generic one needs a wanted marker in
                // its text; wanted2 is a fresh copy, so later removals from wanted do not change
                // the list a parser received.
                f = !se.generic;

                for (String s : wanted) {
                    wanted2.add(s);
                    if (se.text.contains(s)) {
                        f = true;
                    }
                }
                if (!f) {
                    DebugLog.logWarning("INFO", "skip parser: " + se.displayName + " = (no fields to check)");
                    continue;
                }
                try {
                    // In ISBN mode every entry, generic or not, goes through the generic page
                    // parser, after rcd is cleared.
                    if (spec.primary) {
                        DebugLog.logWarning("INFO", "Start isbn lookup: " + se.displayName);
                        rcd.clear();
                        f = loadGenericHtml(new GenericPageParser(spec, se), cr, rcd, ld, wanted2);
                    } else {
                        DebugLog.logWarning("INFO", "Start lookup: " + se.displayName);
                        if (se.generic) {
                            f = loadGenericHtml(new GenericPageParser(spec, se), cr, rcd, ld, wanted2);
                        } else if (se.sourceId == 3) //goodreads
                        {
                            f = loadGoodreads(isbn, cr, rcd, ld, wanted2, StringUtil.fillPlaceholders(se.options[0]), spec.flagged);
                        } else if (se.sourceId == 4) //gg books
                        {
                            f = loadGgBooks(isbn, cr, rcd, ld, wanted2, StringUtil.fillPlaceholders(se.options[0]), se.imageOnlyMode, spec.flagged);
                        } else if (se.sourceId == 11) //book deposit
                        {
                            f = loadBookDeposit(isbn, cr, rcd, ld, wanted2, StringUtil.fillPlaceholders(se.options[0]), spec.flagged);
                        } else {
                            f = false;
                        }
                    }
                    if (!f) {
                        DebugLog.logError("INFO", "lookup Failed: " + se.displayName);
                    }
                    // Progress is reported after each source only when spec.active; a fresh
                    // progress object starts with active off.
                    if (spec.active) {
                        spec.converter.what = 10151;
                        spec.converter.notifyChanged();
                    }
                    // List and image modes skip field reduction, so they run every selected source
                    // until the generation changes.
                    if (spec.enabled || spec.hasNumber) {
                        continue;
                    }
                    //reduce fields
                    for (int ix = 0; ix < rcd.size(); ix++) {
                        String val;
                        // Each found column joins ld, and a numeric column stays wanted until its
                        // sign column is also in ld. Example: found columns 2 and 15, neither
                        // numeric, remove #COL=2# and #COL=15# from wanted.
                        int rf = rcd.get(ix);
                        if (!ld.contains(rf)) {
                            ld.add(rf);
                        }
                        FieldInfo ci = ShelfSettings.columnInfo(rf);

                        if (ci != null) {
                            if (ci.isNumeric()) {
                                if (!ld.contains(ci.getSign())) {
                                    continue;
                                }
                            }
                        }
                        val = "#COL={col}#".replace("{col}", rf + "");
                        wanted.remove(val);
                    }
                    if (wanted.size() == 0) {
                        DebugLog.logWarning("INFO", "end lookup: all fields located");
                        break entryLoop;
                    }
                    DebugLog.logDebug("INFO", "lookup fields to go: " + Arrays.toString(wanted.toArray()));
                } catch (Exception e) {
                    DebugLog.logError("INFO", "lookup Error: " + se.displayName + " # " + lookupGeneration + " :: " + spec.converter.callId + " " + e.getMessage());
                    if (spec.converter.message == null) {
                        spec.converter.message = e.getMessage();
                    }
                } finally {
                    // Status strings are cleared after each source, whether it succeeded or threw,
                    // unless persistLookup is set.
                    if (!persistLookup) {
                        currentSource = "";
                        lastCode = "";
                        lastResponse = "";
                    }
                }
            }
        }
        // A run overtaken by a newer generation still returns the rows it gathered, with the
        // cancelled message on its progress object.
        if (spec.converter.callId > 0 && spec.converter.callId != lookupGeneration) {
            spec.converter.message = ShelfSettings.searchCancelledMessage;
        }
        // The what value saved before the run is restored, undoing the per-source progress code.
        spec.converter.what = oldp;
        return cr;
    }

    // Short name the item editor calls.
    public static void start(FieldSpec spec) {
        lookupInBackground(spec);
    }
}
