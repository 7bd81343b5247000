/*
 * Turns a fetched web page, a pre-loaded file or a block of uploaded cloud rows into numbered
 * field values, driven by tagged regex rules held in escapeOptions.rules. fetchPage fills rawText,
 * either straight through fetchFinalPage or through fetchSearchPage, whose passes each fetch a URL
 * and extract the next one from the result. doParse then narrows rawText with applyFilter and runs
 * parseRecord once, or once per section match for list sources. parseRecord pulls values with
 * extractValue and routes them through saveValue, saveUri or saveField, which clean and convert
 * each value before handing it to addValue. The methods share rawText, baseUri (which must be set
 * before resolveUrl handles relative links), seriesCount, itemCount, inSection and the
 * textValues/numValues buffers, so fetchPage has to run before doParse on the same instance.
 */
package com.evvinia.lib.shelfapps;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.CentralData;
import com.evvinia.lib.centraldata.ServerUrls;
import com.evvinia.lib.utility.ActivityHelper;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.BarcodeTools;
import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.HtmlUtils;
import com.evvinia.lib.utility.ImageUtils;
import com.evvinia.lib.utility.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generic page parser: uses the source's regex rules to fetch pages and extract their fields.
 */
public class GenericPageParser extends GenericParser {

    /**
     * Matches each anchor element lazily, across lines and in any letter case, and captures its
     * inner text; the match ends at "</a" without needing the closing ">". extractAnchors reads
     * the last group of each match.
     */
    protected static final Pattern anchorPattern = Pattern.compile("[<]a[^>]*[>](.*?)[<][/]a", Pattern.DOTALL | Pattern.CASE_INSENSITIVE); // <a (anything) > ==== </a

    public String baseUri = "";
    /**
     * Running index handed to BookLookup for each series value. It is reset only by the
     * constructor, goes up once per series lookup, and goes back down in saveField when a title
     * lookup returns its input unchanged.
     */
    protected int seriesCount = 0;
    /**
     * When true, parseRecord numbers records from itemCount and skips field rules without
     * #SECTION#, and extractValue stops treating #REP# rules as multi-match rules.
     */
    public boolean inSection = false; // set while parsing list sections, limits the fields saved per record

    /**
     * Parallel per-slot buffers for field 25, indexed by record sequence; doParse resizes them to
     * level + 1. saveField writes into them only while seq is below their length, so before
     * doParse every write is dropped, and flushValues later emits them as pairs.
     */
    protected String[] textValues = new String[]{};
    protected String[] numValues = new String[]{};

    //constructors
    public GenericPageParser(FieldSpec buffer, ShelfEntry escapeOptions) {
        // buffer and spec end up referring to the same object, as do escapeOptions and entry, so a
        // change made through one name shows through the other.
        this.buffer = buffer;
        this.escapeOptions = escapeOptions;
        // The series counter starts at zero for each parser instance; nothing else in this class
        // resets it between records.
        seriesCount = 0;
        this.spec = buffer;
        this.entry = escapeOptions;
        buffer.syncAliases();
        escapeOptions.rules.linkRules();
    } //ctor

    // ==========Main
    private Exception parseRecord() {
        // The primary rule decides whether a record exists at all: if it extracts nothing, no
        // field is saved and the record is not counted.
        String text = extractField(escapeOptions.rules.primaryRule); // gets the text to parse using the main rule
        if (text.length() == 0) {
            DebugLog.logWarning("GENERIC PARSE", "No data found");
            return null;
        }
        // A single plain record always gets number 1. List, collection or depth-limited parsing
        // instead takes the next itemCount. For example, with itemCount starting at 0 and maxDepth
        // 3, the first two calls save records 1 and 2, and the third call raises itemCount to 3
        // and returns before saving anything.
        int seq = 1; //seq is the record number
        if (maxDepth <= 0 && !buffer.collection && (!inSection)) {
            seq = 1;
        } else {
            itemCount++;
            seq = itemCount;
            if (maxDepth > 0 && itemCount >= maxDepth) {
                return null;
            }
        }
        String[] data = {};
        String val = "";
        // Uploaded cloud text is parsed by its own row format and never reaches the regex field
        // rules. The zero-based index seq - 1 is passed on, and store-extra mode is chosen for
        // collections or #LISTS# sources.
        if (escapeOptions.containsText("#UPLOADED#")) {
            parseUploaded(seq - 1, (buffer.collection || escapeOptions.containsText("#LISTS#")));
            return null;
        }

        //process main fields
        if (!buffer.coverOnly) {
            saveValue(escapeOptions.rules.primaryRule, seq, text, false);
        }
        // The URI value is saved even in cover-only mode, and saveUri resolves it against baseUri.
        val = extractField(escapeOptions.rules.uriRule);  //uri save
        if (val.length() > 0) {
            saveUri(escapeOptions.rules.uriRule, seq, val);
        }

        if (!buffer.coverOnly) {
            val = extractField(escapeOptions.rules.textRule);  // plain text save
            if (val.length() > 0) {
                // Line breaks are turned into CRLF before the text is saved; see
                // saveTextWithBreaks.
                saveTextWithBreaks(escapeOptions.rules.textRule, seq, val, false);
            }
        }

        // process extra fields
        for (int i = 0; i < escapeOptions.rules.fieldRules.length; i++) {
            // Each rule runs inside its own try block, so an exception in one rule is logged and
            // the remaining rules still run.
            try {
                ShelfRule r = escapeOptions.rules.fieldRules[i];
                // A rule runs only if it has a positive fieldId. In cover-only mode its field must
                // be 5, and inside a section it must carry #SECTION#.
                if ((r.fieldId > 0) && ((!buffer.coverOnly) || (r.fieldId == 5))
                        && ((!inSection) || (r.containsText("#SECTION#")))) {   // saves main fields only
                    val = extractField(r);
                    if (val.length() > 0) {
                        data = new String[]{val};
                        // #MULTI# splits on ';' into consecutive sequence numbers, except for
                        // collections. For example, "Ann; Bob" at seq 2 saves "Ann" to slot 2 and
                        // "Bob" to slot 3, trimmed. Fields 5 and 28 go through saveUri, so each
                        // part is resolved as a URL.
                        if (r.containsText("#MULTI#") && (!buffer.collection)) {
                            data = val.split(";");
                        }
                        // set multi values to consecutive numbered fields
                        for (int j = 0; j < data.length; j++) {
                            if ((r.fieldId == 5) || (r.fieldId == 28)) {
                                saveUri(r, seq + j, data[j].trim());
                            } else {
                                saveValue(r, seq + j, data[j].trim(), true);
                            }
                        }//j

                    } else {
                        // #BLANKS# writes an empty value when the rule matched nothing, so that
                        // slot is still set for this record.
                        if (r.containsText("#BLANKS#")) {
                            if ((r.fieldId == 5) || (r.fieldId == 28)) {
                                saveUri(r, seq, "");
                            } else {
                                saveValue(r, seq, "", true);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.logError("PARSER", "Error: " + e.getMessage());
                e.printStackTrace();
            }

        }//i
        // set values for field
        if (!buffer.coverOnly) {
            // Buffered field-25 pairs are written only after every rule has run, so all of this
            // record's values can be emitted together.
            flushValues();
        }

        // Every path returns null; the Exception return type is only checked by doParse for
        // logging.
        return null;
    } //ParseRecord

    /*
        Joins the values found in the text between consecutive matches of the rule,
        each prefixed with the text of its match
     */
    private String combineMatches(ShelfRule sc, Matcher m, String t) {
        // For a #COMBINE# rule, baseIndex is a 1-based index into combineRules naming the rule
        // applied to each segment. An index of 0 or past the end logs a message and yields "".
        if ((sc.baseIndex >= 1) && (sc.baseIndex <= escapeOptions.rules.combineRules.length)) {
            ShelfRule base = escapeOptions.rules.combineRules[sc.baseIndex - 1];
            // Each match of sc's pattern starts a segment that runs to the next match's start, or
            // to the end of the text. With no match at all, #PARSE# still processes the whole text
            // once, labelled "<p>"; normalizeText reduces that label to "", so no prefix is added.
            boolean found = m.find();
            boolean more = found || sc.containsText("#PARSE#");
            String vo = "";
            while (more) {
                int end = t.length();
                String label;
                int start;
                if (found) {
                    label = groupValue(sc, m);
                    start = m.start();
                    // The matcher is advanced before the segment is processed, because the next
                    // match's start is the end of this segment; the loop's next pass reuses this
                    // lookahead instead of calling find again.
                    more = m.find();
                    if (more) {
                        end = m.start();
                    }
                } else {
                    label = "<p>";
                    start = 0;
                    more = false;
                }
                // Segments whose label is empty are skipped unless #NOPREFIX# is set. For example,
                // the label "<b>Author</b>" becomes the prefix "Author-", so the value "Smith" is
                // emitted as "Author-Smith"; #NUM# or #NOPREFIX# leaves the prefix empty.
                if (((label != null) && (label.length() != 0)) || sc.containsText("#NOPREFIX#")) {
                    String prefix = normalizeText(label);
                    if (prefix.length() > 0) {
                        prefix += "-";
                    }
                    if (sc.containsText("#NUM#")) {
                        prefix = "";
                    }
                    if (sc.containsText("#NOPREFIX#")) {
                        prefix = "";
                    }
                    // The segment goes through the base rule's full extraction, so the base's own
                    // filters, groups and cleanups apply only within this segment's text.
                    String val = cleanText(base, extractValue(base, t.substring(start, end)));
                    if ((val.length() > 0) || sc.containsText("#BLANKS#")) {
                        // A base without #MULTI# or #REP# contributes one prefixed value per
                        // segment. Otherwise each ';' part gets its own prefix, so "A;B" under
                        // label "Cast" becomes "Cast-A;Cast-B". Values are joined with a bare ';',
                        // with no space.
                        if ((!base.containsText("#MULTI#")) && (!base.containsText("#REP#"))) {
                            if (vo.length() > 0) {
                                vo += ";";
                            }
                            vo += prefix + val.trim();
                        } else {
                            // #NO;# turns semicolons into " & " before the split, so the whole
                            // segment stays one prefixed entry.
                            if (sc.containsText("#NO;#")) {
                                val = val.replaceAll("\\s*[;]\\s*", " & ");
                            }
                            String[] parts = val.split(";");
                            for (int pi = 0; pi < parts.length; pi++) {
                                String part = parts[pi].trim();
                                if ((part.length() > 0) || sc.containsText("#BLANKS#")) {
                                    if (vo.length() > 0) {
                                        vo += ";";
                                    }
                                    vo += prefix + part;
                                }
                            }
                        }
                    }
                }
                // Carries the lookahead result into the next pass, because find was already called
                // on this matcher.
                found = more;
            }
            return vo;
        }
        DebugLog.logDebug("Generic Parse", "combined base not set");
        return "";
    } // combineMatches

    /*
        Performs upto two passes in a page
        the first pass uses search templates expects to land on a result page and extract the uri of the detail one
        the second pass to fetch the detail
     */
    private boolean fetchSearchPage(String org, boolean pure, int pagenum, String encoding, ActivityHelper host, String cachefile) {
        String url = "";
        // Both start empty each call. currentSource then records the first page fetched, which a
        // later pass reuses when its URL does not change.
        rawText = "";
        BookLookup.currentSource = "";

        // Without rules or at least one URL template, no request is made and the search reports
        // failure.
        if (escapeOptions == null || escapeOptions.rules == null || escapeOptions.options == null || escapeOptions.options.length == 0) {
            return false;
        }
        // T marks a title search and C a code search; the letter becomes part of the cache names
        // built below.
        String pref = (pure) ? "T" : "C";

        url = StringUtil.fillPlaceholders(escapeOptions.options[0]);
        if (escapeOptions.options.length <= 0) {
            //doesn't have template urls
        } else {
            // The template is picked at index shelfType - 1 when enough templates exist, and
            // options[0] is used otherwise. For example, shelfType 2 with three templates uses
            // options[1].
            int ti = AppPrefs.shelfType - 1;
            if (escapeOptions.options.length > ti) {
                url = escapeOptions.options[ti];
            }
            url = StringUtil.fillPlaceholders(url);
        }

        // A #BASE64# tag on the base rule switches the placeholder to {code64}, but only for code
        // searches, never title searches.
        if ((escapeOptions.rules.baseRule.containsText("#BASE64#")) && (!pure)) {
            url = url.replace("{code}", "{code64}"); // -- if base64 requested, not for titles
        }

        if (url.contains("{u:")) {
            url = CentralData.buildCloudUrl(0, url);
        } //cloud download

        // The base URI comes from the search URL, so relative links found on the search result
        // page resolve against it.
        setBaseUri(url);

        // check for pre-loaded html
        if (!StringUtil.isBlank(cachefile)) {
            DebugLog.logWarning("generic parse", "using pre loaded html: " + cachefile);
            this.rawText = FileHelper.readText(cachefile);
            if (!StringUtil.isBlank(this.rawText)) {
                BookLookup.lastResponse = this.rawText;
                return true;
            }
        }

        // ---- webpage
        boolean usews = false;
        boolean slp = false;
        // #WEBVIEW# uses the host view only when SearchTemplates.enabled is set. #WEBVIEW# and
        // #SLEEP# both turn on one-second pauses, which are taken only when the web view is not in
        // use.
        if (escapeOptions.containsText("#WEBVIEW#")) {
            usews = SearchTemplates.enabled;
            slp = true;
            DebugLog.logDebug("generic parse", "webview enabled " + usews + " / " + (host != null));
        }
        if (escapeOptions.containsText("#SLEEP#")) {
            slp = true;
        }

        // Passes run in order: the base rule first, then each combine rule tagged #SEARCH#, in
        // list order. If several combine rules carry #PRESEARCH#, the last one wins. #HEADER#
        // expressions are passed only to the pre-load request.
        ArrayList<ShelfRule> alts = new ArrayList<ShelfRule>();   // store additional search fields
        alts.add(escapeOptions.rules.baseRule);    //set base field as default
        ArrayList<String> headers = new ArrayList<String>();
        ShelfRule preh = null;
        // find option fields, in combine section
        for (ShelfRule cr : escapeOptions.rules.combineRules) {
            if (cr.containsText("#SEARCH#")) {
                alts.add(cr);
            }
            if (cr.containsText("#PRESEARCH#")) {
                preh = cr;
            }
            if (cr.containsText("#HEADER#")) {
                headers.add(cr.expression);
            }
        }//cr

        if (preh != null) {
            // load the site root first, then add the pre-search parameters to the search uri
            String base = url.substring(0, url.indexOf("/", 9));
            BookLookup.preloadPage("", base, "", false, 20, false, encoding, false, (usews) ? host : null, headers);
            DebugLog.logDebug("generic parse", "pre-loaded page");
            // The value the pre-search rule extracts, resolved as a URL, is appended to the search
            // URL as an extra "&" parameter, and pauses are turned on for the passes that follow.
            String xu = resolveUrl(extractField(preh), preh);
            DebugLog.logWarning("generic parse", "using pre-search uri params: " + xu);
            if (xu != null) {
                url += "&" + xu;
            }
            slp = true;
        } //preh

        String pu = "";

        for (int xi = 0; xi < alts.size(); xi++) {
            ShelfRule sf = alts.get(xi);
            String srt = sf.expression;
            // A pass whose rule has no expression is skipped without fetching, and the current URL
            // is kept for the next pass.
            if ((srt == null) || (srt.length() <= 0)) {
                continue;
            }
            if ((slp) && (!usews)) {
                StringUtil.sleepQuietly(1000);
            }
            url = url.replace("{page}", "" + pagenum);
            // now check
            String ftf = escapeOptions.sourceId + "_search_" + pref + "_" + pagenum + "_" + xi;
            if (sf.containsText("#WEBVIEW#")) {
                usews = SearchTemplates.enabled;
                slp = true;
            }
            if (sf.containsText("#SLEEP#")) {
                slp = true;
            }
            // When this pass's URL equals the previous pass's URL, the stored currentSource text
            // is reused instead of fetching again.
            if (url.equals(pu)) {
                rawText = BookLookup.currentSource;
            } else {
                rawText = BookLookup.fetchUrlWithCallback(org, url, ftf, 20, escapeOptions.containsText("#LONGERTIMEOUT#"), encoding, buffer.session, (usews) ? host : null);
            }
            // A response under 100 characters counts as no results and ends the whole search as a
            // failure. #!AMP# keeps HTML entities escaped in search pages.
            if (rawText.length() < 100) {
                DebugLog.logWarning("GENERIC PARSE", "No Search returned for " + org + "," + url);
                return false;
            } else {
                if (escapeOptions.containsText("#!AMP#")) {
                    DebugLog.logWarning("GENERIC PARSE", "NO unescape main");
                } else {
                    rawText = HtmlUtils.unescape(rawText);
                }
            }
            if (StringUtil.isBlank(BookLookup.currentSource)) {
                BookLookup.currentSource = rawText;
            }
            pu = url;

            // This pass's rule extracts the URL for the next pass, or for the final fetch after
            // the last pass.
            url = resolveUrl(extractField(sf), sf);
            url = StringUtil.fillPlaceholders(url);
            // An empty extraction fails the search, unless #S-OPT# marks the pass as optional, in
            // which case the current URL is carried forward.
            if (url.length() == 0) {
                if (sf.containsText("#S-OPT#")) {
                    url = pu;
                } else {
                    DebugLog.logWarning("GENERIC PARSE", "No Search matched");
                    return false;
                }
            }
            if (!pu.equals(url)) {
                // A changed URL has any target URL embedded in its query unwrapped, unless
                // #!HTTPQ# is set.
                if (!sf.containsText("#!HTTPQ#")) {
                    url = extractEmbeddedUrl(url, "download");
                }
                DebugLog.logDebug("GENERIC PARSE", "Search uri: " + url);
            } else {
                url = pu;
            }
            // rawText is cleared between passes so that a short response cannot be confused with
            // leftover text from the previous page.
            rawText = "";
        }

        if ((slp) && (!usews)) {
            StringUtil.sleepQuietly(1000);
        }

        // The URL left by the last pass is downloaded as the detail page. For a lone base rule,
        // that means one search fetch followed by one final fetch of the link extracted from it.
        return fetchFinalPage(url, org, pref, pagenum, encoding, (usews) ? host : null);
    } // fetchSearchPage

    private String extractEmbeddedUrl(String url, String source) {
        int i = url.lastIndexOf("http");
        if (i > 7) {
            DebugLog.logDebug("GENERIC PARSE", "extract http from query " + source + ": " + url + " @ " + i);
            url = url.substring(i);
            i = url.indexOf("&");
            if (i > 0) {
                url = url.substring(0, i);
            }
            url = StringUtil.urlDecode(url);
        }
        return url;
    }

    /**
     * Returns the first combine rule that carries the tag and has a non-blank expression, or null
     * when none does.
     */
    private ShelfRule findFieldByTag(String fild) {
        for (int j = 0; j < escapeOptions.rules.combineRules.length; j++) {
            ShelfRule sr = escapeOptions.rules.combineRules[j];
            if ((sr.containsText(fild)) && (!StringUtil.isBlank(sr.expression))) {
                return sr;
            }
        }//j  - find filter field
        return null;
    }

    private String applyCleanups(ShelfRule sc, String val) {
        // The steps run in a fixed order on the output of the step before. Parenthesised and
        // bracketed text goes first; then ';' becomes " & ", so source semicolons are not mistaken
        // for separators; then anchor, break, ampersand and comma splitting, each of which
        // produces a "; "-joined list.
        if (sc.containsText("#!()#")) {
            // remove ()
            val = val.replaceAll("[(].*?[)]", "").trim();
        }
        if (sc.containsText("#![]#")) {
            // remove []
            val = val.replaceAll("[\\[].*?[]]", "").trim();
        }
        if (sc.containsText("#NO;#")) {
            val = val.replaceAll("\\s*[;]\\s*", " & ");
        }
        if (sc.containsText("#ANC#")) {
            val = extractAnchors(sc, val);
        }
        if (sc.containsText("#BR#")) {
            val = splitBreaks(sc, val);
        }
        if (sc.containsText("#AMP#")) {
            val = splitAmpersand(sc, val);
        }
        if (sc.containsText("#CSV#")) {
            val = splitCommas(sc, val);
        }
        return val;
    }

    private String buildPattern(ShelfRule rr, boolean esc) {
        String ptn;
        // Placeholders are filled first, then code placeholders are expanded with the esc flag.
        // Any remaining brace token containing "code" is then replaced by the raw code, so a
        // pattern never keeps an unfilled code token.
        ptn = StringUtil.fillPlaceholders(rr.expression);
        ptn = BarcodeTools.expandCodePlaceholders(ptn, buffer.code, esc);
        ptn = ptn.replaceAll("[{].*?code.*?[}]", buffer.code);
        return ptn;
    }

    /*
        Parses uploaded cloud rows and stores their column values.
     */
    private boolean parseUploaded(int seq, boolean storeExtra) {
        DebugLog.logDebug("tests", "parsing uploaded");
        // Without the row separator the text is not treated as uploaded data, and nothing is
        // saved.
        if (!rawText.contains("$@R$")) {
            DebugLog.logDebug("tests", "uploaded seperator not found");
            return false;
        }
        String lst = "$@R$";
        String fl = "[|-Y-|]";
        String ffl = "[|-U-|]";
        String fz = "[!]";
        String q = "\"";
        // The separators are quoted because '$', '|' and '!' are regex metacharacters.
        String[] rows = rawText.split(Pattern.quote(lst));
        if (rows.length < 1) {
            DebugLog.logDebug("tests", "no data returned");
            return false;
        }
        String fzp = Pattern.quote(fl);
        fz = Pattern.quote(fz);

        cleanFieldNames();

        //read through data
        for (int i = 0; i < rows.length; i++) {
            String row = rows[i];
            if (!row.isEmpty()) {
                // Each row has its outer quotes trimmed and is split on "[!]". Cell 0 is stored as
                // id2, cell 1 as id, cells 2 and 3 build the image URL, and cell 4 holds the
                // column data. A row with fewer than five cells stops the whole parse with false,
                // after earlier rows have already been saved.
                String[] fls = StringUtil.trimDelimiter(row, q).split(fz);
                if (fls.length < 5) {
                    DebugLog.logDebug("tests", "invalid row format");
                    return false;
                }  //5th is the plain text one we need to extract
                String[] data = new String[]{"", "", "", "", "", "", "", "", ""};
                // 0=id, 1=cover url, 2-7=collected column values, 8=id2
                String imgUri = "";
                data[0] = fls[1]; // id
                data[8] = fls[0]; // id2
                // A cover URL is built from the server root and cells 0, 3 and 1 only when cell 2
                // is non-empty and does not start with '-'. In store-extra mode it is kept in
                // data[1]; otherwise it is saved at once as field 5, slot 1.
                if ((fls[2].isEmpty()) || (fls[2].startsWith("-"))) {
                    // no cloud image
                } else {
                    imgUri = ServerUrls.connectUrls[0] + "cloudimages/" + fls[0] + "/" + fls[3] + "-" + fls[1] + ".jpg"; // construct cover url
                    if (storeExtra) {
                        data[1] = imgUri;
                    } else {
                        addValue(5, 1, imgUri, true, false);
                    }
                }
                // Cell 4 splits on "[|-Y-|]": the first chunk lists header names and each later
                // chunk is one column record, whose fields are split on "[|-U-|]".
                String all = fls[4];
                fls = all.split(fzp);
                if (fls.length < 2) {  // nothing to do
                } else {

                    List<String> headers = StringUtil.splitList(fls[0], ffl);
                    // Each header position is shifted back by two to index into a record's fields.
                    // For example, "column_id" at header position 3 is read from ds[1]. A missing
                    // header gives -3, which skips this row's columns.
                    int si = headers.indexOf("column_id") - 2;
                    int ix = headers.indexOf("column_index") - 2;
                    int dv = headers.indexOf("value_numeric") - 2;
                    int tv = headers.indexOf("value_text") - 2;
                    int tl = headers.indexOf("lookup_value_text") - 2;
                    if ((si < 0) || (ix < 0) || (dv < 0) || (tv < 0) || (tl < 0)) {
                        DebugLog.logDebug("tests", "column not found " + si + "," + ix + "," + dv + "," + tv + "," + tl + "," + headers);

                    } else {
                        int sid = -1;
                        int idx = -1;
                        for (int j = 1; j < fls.length; j++) {
                            String[] ds = StringUtil.splitFields(fls[j], ffl);
                            String dataValue, dataTextV;
                            try {
                                // A record with a non-numeric id or index, or too few fields,
                                // throws here and only that record is skipped.
                                sid = Integer.parseInt(ds[si]);
                                idx = Integer.parseInt(ds[ix]);
                                dataValue = ds[dv];
                                dataTextV = ds[tv];
                                if (dataTextV.isEmpty()) {
                                    dataTextV = ds[tl];
                                } //uses lookup value if actual text is empty
                            } catch (Exception ex) {
                                DebugLog.logDebug("tests", "upload data parse error " + ex.getMessage());
                                continue;
                            }
                            // Column ids of 0 or below are skipped; the condition below stores
                            // only ids under 33 that are not in the listed exclusions.
                            if (sid <= 0) {
                                DebugLog.logDebug("GENERIC PARSE", "Skip Upload field, no column id");
                                continue;
                            }

                            // some columns not requiring saving
                            if ((sid < 33) && (sid != 8) && (sid != 7) && (sid != 9) && (sid != 3) && (sid != 23) && (sid != 22) && (sid != 1) && (sid != 28) && (sid != 21) && (sid != 6) && (sid != 20)) {
                                if (sid == 5) {
                                    // store images
                                    // (imgUri.isEmpty()) there is no cover image already
                                    if ((imgUri.isEmpty()) || (buffer.coverOnly)) {
                                        if (storeExtra) {
                                            data[1] = dataTextV;
                                        } else {
                                            addValue(sid, idx, dataTextV, true, false);
                                        }
                                    }
                                } else {
                                    // extract other fields
                                    if (!buffer.coverOnly) {
                                        FieldInfo fi = ShelfSettings.columnInfo(sid);
                                        // Columns whose info is missing or has type 0 are not
                                        // saved.
                                        if ((fi != null) && (fi.type != 0)) {

                                            if (!dataTextV.isEmpty()) {
                                                // In store-extra mode only the first non-blank text
                                                // of columns 2, 10, 11, 15 and 4 is kept, in slots
                                                // 2, 3, 4, 5 and 7, plus column 10's numeric value
                                                // in slot 6. Outside that mode, type-13 columns are
                                                // saved with multi false and all others with multi
                                                // true.
                                                if (storeExtra) {
                                                    // for collection -- not storing the fields
                                                    if ((sid == 2) && (StringUtil.isBlank(data[2]))) {
                                                        data[2] = dataTextV;
                                                    }
                                                    if ((sid == 10) && (StringUtil.isBlank(data[3]))) {
                                                        data[3] = dataTextV;
                                                    }
                                                    if ((sid == 10) && (StringUtil.isBlank(data[6]))) {
                                                        data[6] = dataValue;
                                                    }
                                                    if ((sid == 11) && (StringUtil.isBlank(data[4]))) {
                                                        data[4] = dataTextV;
                                                    }
                                                    if ((sid == 15) && (StringUtil.isBlank(data[5]))) {
                                                        data[5] = dataTextV;
                                                    }
                                                    if ((sid == 4) && (StringUtil.isBlank(data[7]))) {
                                                        data[7] = dataTextV;
                                                    }
                                                } else {
                                                    if (fi.type == 13) {
                                                        addValue(sid, idx, dataTextV, false, false);
                                                    } else {
                                                        addValue(sid, idx, dataTextV, true, false);
                                                    }
                                                }
                                            }//tv
                                            // A numeric value of "0" or "0.00" counts as absent
                                            // and is not saved to the numeric column.
                                            if ((dataValue.equals("0")) || (dataValue.equals("0.00"))) {
                                                dataValue = "";
                                            }
                                            if (!dataValue.isEmpty()) {
                                                if (!storeExtra) {
                                                    addValue(fi.numericColumn(), idx, dataValue, true, false);
                                                }
                                            }//dv
                                        }
                                    } //extract otherfields
                                }
                            } //switch of type
                        }//j- all items

                        // Store-extra mode emits one entry per row at index seq + i, and only when
                        // column 2 text was found. For example, data[2] "Dune", data[3] "Saga" and
                        // data[6] "1" give the name "Dune : Saga #1"; field 15 gets data[5] with "
                        // : " and data[7] appended when present.
                        if ((storeExtra) && (!StringUtil.isBlank(data[2]))) {
                            // return store values
                            int ix2 = seq + i;
                            addValue(10, ix2, data[3], true, true);
                            addValue(11, ix2, data[4], true, true);
                            addValue(5, ix2, data[1], true, true);
                            String dataName1 = data[2];
                            if (!StringUtil.isBlank(data[3])) {
                                dataName1 += " : " + data[3];
                                if (!StringUtil.isBlank(data[6])) {
                                    dataName1 += " #" + data[6];
                                }
                            }
                            addValue(2, ix2, dataName1, true, true);
                            String dataValue1 = data[5];
                            if (!StringUtil.isBlank(data[7])) {
                                dataValue1 += " : " + data[7];
                            }
                            addValue(15, ix2, dataValue1, true, true);
                            // The signed query gets its {id} and {id2} tokens replaced by the
                            // row's id cells. It is then given the list prefix and the "[|-V-|]"
                            // marker, the same form saveUri uses for field 28 on list sources.
                            String zu = CentralData.buildSignedQuery("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=CLIENT_ID_PLACEHOLDER&date={date}&z={checksum}&action=regsd&id={id}&sh={id2}",
                                    new String[]{"{id}", "{id2}"},
                                    new String[]{data[0], data[8]});
                            String xzu = this.escapeOptions.listPrefix + "[|-V-|]" + zu;
                            addValue(28, ix2, xzu, true, true);
                        } //store extra
                    } //column mapping
                }//fls
            }//row
        }//i rows
        return true;
    }

    // ============= Save fields

    /*
        This one is used to persist field values
     */
    protected void saveField(ShelfRule sc, int fi, int seq, String value, boolean multi) {
        // #NOSAVE# drops the value before any cleaning or field-specific handling happens.
        if (sc.containsText("#NOSAVE#")) {
            return;
        }
        // general cleaning
        String val = cleanText(sc, value);
        DebugLog.logDebug("generic parse", "clean " + fi + " #=" + val);

        // The value is lower-cased before normalizeTitle, so the original capitals do not carry
        // through.
        if (sc.containsText("#CASE#")) {
            val = TitleParser.normalizeTitle(val.toLowerCase());
            DebugLog.logDebug("generic parse", "clean " + fi + " #case=" + val);
        }

        if (sc.containsText("#NODQ#")) {
            val = val.replace("\"", "");
            DebugLog.logDebug("generic parse", "clean " + fi + " #NODQ=" + val);
        }

        if (sc.containsText("#NODASH#")) {
            val = val.replace("-", "").replaceAll("\\s+", " ").trim();
            DebugLog.logDebug("generic parse", "clean " + fi + " #NO- =" + val);
        }

        // Every character other than ASCII letters, digits, '_' and '-' becomes a space, and runs
        // of spaces collapse; "a/b:c" becomes "a b c".
        if (sc.containsText("#SEPS#")) {
            val = val.replaceAll("[^a-zA-Z0-9_\\-]", " ").trim().replaceAll("\\s+", " ").trim();
            DebugLog.logDebug("generic parse", "clean " + fi + " #SEPS=" + val);
        }

        // Trailing dots, and spaces before them, are stripped: "Vol. 2..." becomes "Vol. 2".
        if (sc.containsText("#.#")) {
            val = val.replaceAll("\\s*[.]*$", "").trim();
            DebugLog.logDebug("generic parse", "clean " + fi + " #PER =" + val);
        }

        // Only digits, '.' and ',' are kept, and commas become dots, so "€12,50" becomes "12.50";
        // trimAffixes then trims '.' from the ends.
        if (sc.containsText("#$#")) {
            val = val.replaceAll("[^0-9.,]", "").trim().replace(",", ".").trim();
            val = StringUtil.trimAffixes(val, ".");
            DebugLog.logDebug("generic parse", "clean " + fi + " #PRI =" + val);
        }

        // processing of specific fields -- name order, series, date, duration
        if (fi == 15) {
            // Field 15 swaps name order according to ShelfSettings.reverseContributors, while
            // field 19 always calls swapNameOrder with false.
            val = TitleParser.swapNameOrder(val, ShelfSettings.reverseContributors);
        }
        if (fi == 19) {
            val = TitleParser.swapNameOrder(val, false);
        }
        if (fi == 10) {
            // Series values are handed to applyLookup with the separator chosen by tag. When
            // several tags are present the last one checked wins, so #SERIES~# beats the others,
            // and the method returns without calling addValue itself.
            seriesCount++;
            String sp = null;
            // different separators
            if (sc.containsText("#SERIES,#")) {
                sp = ",";
            }
            if (sc.containsText("#SERIES:#")) {
                sp = ":";
            }
            if (sc.containsText("#SERIES;#")) {
                sp = ";";
            }
            if (sc.containsText("#SERIES-#")) {
                sp = "-";
            }
            if (sc.containsText("#SERIES~#")) {
                sp = "~";
            }
            BookLookup.applyLookup(10, false, this, seriesCount, val, true, true, sp);
            return;
        }
        if (fi == 14) {
            val = TitleParser.toCertificate(val);
        }
        if (fi == 16) {
            val = TitleParser.trimPunctuation(val);
        }
        // find series and save it also
        if (fi == 2) {
            // Only for source id 69, a value containing "(ss" is cleared before series handling.
            if (escapeOptions.sourceId == 69) {
                if (val.contains("(ss")) {
                    val = "";
                }
            }

            // Bracketed and parenthesised spans are removed before the series tags below look at
            // the value.
            val = val.replaceAll("[\\[](.*?)[]]", "").trim();
            val = val.replaceAll("[(](.*?)[)]", "").trim();
            boolean del = true;
            if (sc.containsText("#SERIES(#")) {
                int ai = val.lastIndexOf('(');
                if (ai > 0) {
                    String se = val.substring(0, ai).trim() + " ~ " + StringUtil.trimDelimiter(val.substring(ai + 1).trim(), ")").trim();
                    val = se;
                }
                int xi = val.indexOf('#', ai + 1);
                if (xi < 0 && ai > 0) {
                    int zi = val.lastIndexOf(' ');
                    if (zi > 0) {
                        String ty = val.substring(zi);
                        if (ty.matches("\\s*[0-9]*")) {
                            ty = val.substring(zi).trim();
                            String se = val.substring(0, zi) + " #" + ty;
                            val = se;
                        }
                    }
                }
                if (!sc.containsText("#SERIES~#")) {
                    sc.tag += "#SERIES~#";
                }
                del = false;
            }
            if ((del) && (sc.containsText("#S:T I#"))) {
                // series:title #num
                del = false;
                // #S:T I# reorders "series: title" into "title ~ series". When no '#' follows, a
                // trailing number is marked with '#', so "Saga 3: Dune" becomes "Dune ~ Saga #3".
                int ai = val.indexOf(':');
                if (ai > 0) {
                    String se = val.substring(ai + 1).trim() + " ~ " + val.substring(0, ai).trim();
                    val = se;
                }
                int xi = val.indexOf('#', ai + 1);
                if (xi < 0 && ai > 0) {
                    int zi = val.lastIndexOf(' ');
                    if (zi > 0) {
                        String ty = val.substring(zi);
                        if (ty.matches("\\s*[0-9]*")) {
                            ty = val.substring(zi).trim();
                            String se = val.substring(0, zi) + " #" + ty;
                            val = se;
                        }
                    }
                }
                // Tags are appended to the shared rule object, so they persist and apply to every
                // later value parsed with this rule.
                if (!sc.containsText("#SERIES~#")) {
                    sc.tag += "#SERIES~#";
                }
            }

            if ((del) && (sc.containsText("#S I T#"))) {
                // series #num title
                // assume it always has a series/#order
                int ai = val.indexOf('#');
                if (ai > 0) {
                    ai = val.indexOf(' ', ai);
                }
                if (ai > 0) {
                    String se = val.substring(ai + 1).trim() + " ~ " + val.substring(0, ai).trim();
                    val = se;
                }
                if (!sc.containsText("#SERIES~#")) {
                    sc.tag += "#SERIES~#";
                }
                if (!sc.containsText("#HASH#")) {
                    sc.tag += "#HASH#";
                }
            }

            // Unless #NOSER# is set, lookupSource splits out the series using '~' by default. Tags
            // are checked in the order -, -F, ',', ':', '~', and the last match wins. If the
            // result equals the input, ignoring case, no series was taken, so the counter is
            // rolled back.
            if (!sc.containsText("#NOSER#")) {
                seriesCount++;
                String sp = "~";
                if (sc.containsText("#SERIES-#")) {
                    sp = "-";
                }
                if (sc.containsText("#SERIES-F#")) {
                    sp = "-";
                }
                if (sc.containsText("#SERIES,#")) {
                    sp = ",";
                }
                if (sc.containsText("#SERIES:#")) {
                    sp = ":";
                }
                if (sc.containsText("#SERIES~#")) {
                    sp = "~";
                }
                String t2 = BookLookup.lookupSource(this, seriesCount, val, sp, sc.containsText("#SERIES-F#"), false, true, sc.containsText("#HASH#"));
                if (t2.equalsIgnoreCase(val)) {
                    seriesCount--;
                }
                val = t2;
            }
            if (sc.containsText("#SERIESCOPY#")) {
                // #SERIESCOPY# uses a fresh series slot and passes the already-processed title to
                // applyLookupDefault as a series value.
                seriesCount++;  // work on the new found series copy
                BookLookup.applyLookupDefault(10, false, this, seriesCount, val, true, true, false);
            }
        }
        // date conversions
        if (fi == 4) {
            // Each date tag fixes the order of the parts. When the part count does not fit, the
            // value falls back to DateUtil.normalizeDate. Single-digit parts are zero-padded,
            // two-digit years get "20" prepended, and the month part goes through
            // DateUtil.monthNumber. For example, #M/D/Y# turns "3/7/24" into "2024-" +
            // monthNumber("03") + "-07".
            if (sc.containsText("#M/D/Y#")) {
                // US
                String rd[] = val.split("[/]");
                if (rd.length != 3) {
                    val = DateUtil.normalizeDate(val);
                } else {
                    if (rd[0].length() == 1) {
                        rd[0] = "0" + rd[0];
                    }
                    if (rd[1].length() == 1) {
                        rd[1] = "0" + rd[1];
                    }
                    if (rd[2].length() == 2) {
                        rd[2] = "20" + rd[2];
                    }
                    val = rd[2] + "-" + DateUtil.monthNumber(rd[0]) + "-" + rd[1];
                }
            } else if (sc.containsText("#D/M/Y#")) {
                // EU
                // DD/MM/YYYY
                String rd[] = val.split("[/]");
                if (rd.length != 3) {
                    val = DateUtil.normalizeDate(val);
                } else {
                    if (rd[0].length() == 1) {
                        rd[0] = "0" + rd[0];
                    }
                    if (rd[1].length() == 1) {
                        rd[1] = "0" + rd[1];
                    }
                    if (rd[2].length() == 2) {
                        rd[2] = "20" + rd[2];
                    }
                    val = rd[2] + "-" + DateUtil.monthNumber(rd[1]) + "-" + rd[0];
                }
            } else if (sc.containsText("#M-D-Y#")) {
                // US
                String rd[] = val.split("[\\-]");
                if (rd.length != 3) {
                    val = DateUtil.normalizeDate(val);
                } else {
                    if (rd[1].length() == 1) {
                        rd[1] = "0" + rd[1];
                    }
                    if (rd[0].length() == 1) {
                        rd[0] = "0" + rd[0];
                    }
                    if (rd[2].length() == 2) {
                        rd[2] = "20" + rd[2];
                    }
                    val = rd[2] + "-" + DateUtil.monthNumber(rd[0]) + "-" + rd[1];
                }
            } else if (sc.containsText("#Y-M-D#")) {
                // YYYY-MM-DD
                String rd[] = val.split("[\\-]");
                if (rd.length != 3) {
                    val = DateUtil.normalizeDate(val);
                } else {
                    if (rd[1].length() == 1) {
                        rd[1] = "0" + rd[1];
                    }
                    if (rd[2].length() == 1) {
                        rd[2] = "0" + rd[2];
                    }
                    if (rd[0].length() == 2) {
                        rd[0] = "20" + rd[0];
                    }
                    val = rd[0] + "-" + DateUtil.monthNumber(rd[1]) + "-" + rd[2];
                }

            } else if (sc.containsText("#D-M-Y#")) {
                // EU
                String rd[] = val.split("[\\-]");
                if (rd.length != 3) {
                    val = DateUtil.normalizeDate(val);
                } else {
                    if (rd[0].length() == 1) {
                        rd[0] = "0" + rd[0];
                    }
                    if (rd[2].length() == 1) {
                        rd[2] = "0" + rd[2];
                    }
                    if (rd[2].length() == 2) {
                        rd[2] = "20" + rd[2];
                    }
                    val = rd[2] + "-" + DateUtil.monthNumber(rd[1]) + "-" + rd[0];
                }
            } else if (sc.containsText("#D M Y#")) {
                // EU
                String rd[] = val.split("\\s+");
                if (rd.length < 3) {
                    val = DateUtil.normalizeDate(val);
                } else {
                    if (rd[2].length() == 2) {
                        rd[2] = "20" + rd[2];
                    }
                    if (rd[0].length() == 1) {
                        rd[0] = "0" + rd[0];
                    }
                    val = rd[2] + "-" + DateUtil.monthNumber(rd[1]) + "-" + rd[0];
                }
            } else if (sc.containsText("#MD,Y#")) {
                // Commas become spaces first, so "March 7, 2024" splits into three parts: month,
                // day, year.
                String rd[] = val.replace(",", " ").split("\\s+");
                if (rd.length < 3) {
                    val = DateUtil.normalizeDate(val);
                } else {
                    if (rd[2].length() == 2) {
                        rd[2] = "20" + rd[2];
                    } //MD,Y
                    if (rd[1].length() == 1) {
                        rd[1] = "0" + rd[1];
                    }
                    val = rd[2] + "-" + DateUtil.monthNumber(rd[0]) + "-" + rd[1];
                }
            } else if (sc.containsText("#D,MY#")) {
                String rd[] = val.replace(",", " ").split("\\s+");
                if (rd.length < 3) {
                    val = DateUtil.normalizeDate(val);
                } else {
                    if (rd[2].length() == 2) {
                        rd[2] = "20" + rd[2];
                    } //D,MY
                    if (rd[0].length() == 1) {
                        rd[0] = "0" + rd[0];
                    }
                    val = rd[2] + "-" + DateUtil.monthNumber(rd[1]) + "-" + rd[0];
                }
            } else if (sc.containsText("#DM,Y#")) {
                String rd[] = val.replace(",", " ").split("\\s+");
                if (rd.length < 3) {
                    val = DateUtil.normalizeDate(val);
                } else {
                    if (rd[2].length() == 2) {
                        rd[2] = "20" + rd[2];
                    } //DM,Y
                    if (rd[0].length() == 1) {
                        rd[0] = "0" + rd[0];
                    }
                    if (rd[1].length() == 1) {
                        rd[1] = "0" + rd[1];
                    }
                    val = rd[2] + "-" + DateUtil.monthNumber(rd[1]) + "-" + rd[0];
                }
            } else if (sc.containsText("#M-Y#")) {
                // Year and month formats produce "YYYY-" plus the month with no day part; for
                // #M-Y#, "3-24" becomes "2024-" + monthNumber("03").
                String rd[] = val.replace(",", " ").split("[\\-]");
                if (rd.length < 2) {
                    val = DateUtil.normalizeDate(val);
                } else {
                    if (rd[1].length() == 2) {
                        rd[1] = "20" + rd[1];
                    }
                    if (rd[0].length() == 1) {
                        rd[0] = "0" + rd[0];
                    }
                    val = rd[1] + "-" + DateUtil.monthNumber(rd[0]);
                }
            } else if (sc.containsText("#Y-M#")) {
                String rd[] = val.replace(",", " ").split("[\\-]");
                if (rd.length < 2) {
                    val = DateUtil.normalizeDate(val);
                } else {
                    if (rd[0].length() == 2) {
                        rd[0] = "20" + rd[0];
                    }
                    if (rd[1].length() == 1) {
                        rd[1] = "0" + rd[1];
                    }
                    val = rd[0] + "-" + DateUtil.monthNumber(rd[1]);
                }
            } else if (sc.containsText("#M Y#")) {
                String rd[] = val.replace(",", " ").split("\\s+");
                if (rd.length < 2) {
                    val = DateUtil.normalizeDate(val);
                } else {
                    if (rd[1].length() == 2) {
                        rd[1] = "20" + rd[1];
                    }
                    if (rd[0].length() == 1) {
                        rd[0] = "0" + rd[0];
                    }
                    val = rd[1] + "-" + DateUtil.monthNumber(rd[0]);
                }
            } else if (sc.containsText("#D.MY#")) {
                String rd[] = val.replace(".", " ").split("\\s+");
                if (rd.length < 3) {
                    val = DateUtil.normalizeDate(val);
                } else {
                    if (rd[2].length() == 2) {
                        rd[2] = "20" + rd[2];
                    }
                    if (rd[0].length() == 1) {
                        rd[0] = "0" + rd[0];
                    }
                    if (rd[1].length() == 1) {
                        rd[1] = "0" + rd[1];
                    }
                    val = rd[2] + "-" + DateUtil.monthNumber(rd[1]) + "-" + rd[0];
                }
            } else if (sc.containsText("#D/M-Y#")) {
                String rd[] = val.replace("/", "-").split("[\\-]");
                if (rd.length < 3) {
                    val = DateUtil.normalizeDate(val);
                } else {
                    if (rd[2].length() == 2) {
                        rd[2] = "20" + rd[2];
                    }
                    if (rd[0].length() == 1) {
                        rd[0] = "0" + rd[0];
                    }
                    if (rd[1].length() == 1) {
                        rd[1] = "0" + rd[1];
                    }
                    val = rd[2] + "-" + DateUtil.monthNumber(rd[1]) + "-" + rd[0];
                }
            } else if (sc.containsText("#D./M./Y#")) {
                // Slashes and dots both act as separators, so "7/3.2024" and "7.3.2024" give the
                // same result.
                String rd[] = val.replace("/", ".").replace(".", " ").split("\\s+");
                if (rd.length < 3) {
                    val = DateUtil.normalizeDate(val);
                } else {
                    if (rd[2].length() == 2) {
                        rd[2] = "20" + rd[2];
                    }
                    if (rd[0].length() == 1) {
                        rd[0] = "0" + rd[0];
                    }
                    if (rd[1].length() == 1) {
                        rd[1] = "0" + rd[1];
                    }
                    val = rd[2] + "-" + DateUtil.monthNumber(rd[1]) + "-" + rd[0];
                }
            } else if (sc.containsText("#YMD#")) {
                // #YMD# needs exactly eight characters: "20240307" splits into "2024", "03" and
                // "07".
                if (val.length() != 8) {
                    val = DateUtil.normalizeDate(val);
                } else {
                    String rd[] = new String[]{val.substring(0, 4), val.substring(4, 6), val.substring(6, 8)};
                    val = rd[0] + "-" + DateUtil.monthNumber(rd[1]) + "-" + rd[2];
                }
            } else if (sc.containsText("#MMMYYDD#")) {
                // #MMMYYDD# needs exactly seven characters: "MAR2407" gives month "MAR", year
                // "2024" and day "07".
                if (val.length() != 7) {
                    val = DateUtil.normalizeDate(val);
                } else {
                    String rd[] = new String[]{"", "", ""};
                    rd[1] = val.substring(0, 3);
                    rd[0] = val.substring(3, 5);
                    rd[2] = val.substring(5, 7);
                    if (rd[0].length() == 2) {
                        rd[0] = "20" + rd[0];
                    }
                    val = rd[0] + "-" + DateUtil.monthNumber(rd[1]) + "-" + rd[2];
                }
            } else {
                val = DateUtil.normalizeDate(val);
            }
        } // processing date
        if (fi == 25) {
            // #(DUR)# moves the last parenthesised number into the numeric buffer and drops the
            // character just before '('. For example, "Disc (90)" keeps "Disc" as text and stores
            // "90".
            if (sc.containsText("#(DUR)#")) {
                int ac = val.lastIndexOf("(");
                if (ac > 1) {
                    String fo = val.substring(ac + 1).replace(")", "").trim();
                    int ce = val.lastIndexOf(")");
                    if (ce > ac) {
                        fo = val.substring(ac + 1, ce).replace(")", "").trim();
                    }
                    val = val.substring(0, ac - 1).trim();
                    if ((fo.length() > 0) && (seq < numValues.length)) {
                        numValues[seq] = fo;
                    }
                }
            }
            // #H,M# stores hours and minutes as total minutes: "1,30" becomes "90". If either part
            // fails to parse, nothing is stored.
            if (sc.containsText("#H,M#")) {
                // store duration as minutes in the numeric duration value
                int ac = val.indexOf(",");
                if (ac > 1) {
                    String fo = val.substring(0, ac).trim(), fzo = val.substring(ac + 1).replace(")", "").trim();
                    long lel = 0L;
                    try {
                        lel = Integer.parseInt(fo) * 60 + Integer.parseInt(fzo);
                    } catch (Exception ex) {
                    }
                    if ((lel > 0) && (seq < numValues.length)) {
                        numValues[seq] = lel + "";
                    }
                }
            }
            // The first value written to a slot wins: #NUM# fills the numeric buffer and anything
            // else fills the text buffer, only when that slot is still empty. Both are emitted
            // later by flushValues rather than through addValue here.
            if (sc.containsText("#NUM#")) {
                if ((seq < numValues.length) && ((numValues[seq] == null) || (numValues[seq].length() == 0))) {
                    numValues[seq] = val;
                }
            } else {
                val = TitleParser.normalizeNumber(val);
                if ((seq < textValues.length) && ((textValues[seq] == null) || (textValues[seq].length() == 0))) {
                    textValues[seq] = val;
                }

            }
            return;
        }
        // For other fields #H,M# replaces the value itself with minutes, so "2,15" becomes "135".
        // If parsing fails the original text is kept.
        if (sc.containsText("#H,M#")) {
            // store duration as minutes
            int ac = val.indexOf(",");
            if (ac > 1) {
                String fo = val.substring(0, ac).trim(), fzo = val.substring(ac + 1).replace(")", "").trim();
                long lel = 0L;
                try {
                    lel = Integer.parseInt(fo) * 60 + Integer.parseInt(fzo);
                } catch (Exception ex) {
                }
                if (lel > 0) {
                    val = lel + "";
                }
            }
        }
        // A field-11 value of "unknown", in any case, is saved as empty.
        if ((fi == 11) && (val.equalsIgnoreCase("unknown"))) {
            val = "";
        }

        int numFi = ShelfSettings.columnInfo(fi).numericColumn();
        // #+NUM# saves the text part from splitAtLast on '#' to the field and the number part to
        // its numeric column. #NUM++# replaces that number with the record's sequence number, and
        // a blank number part skips the numeric save.
        if (sc.containsText("#+NUM#")) {
            String[] fonz = TitleParser.splitAtLast(val, "#");
            addValue(fi, seq, fonz[0], multi, false);
            if (sc.containsText("#NUM++#")) {
                fonz[1] = seq + "";
                addValue(numFi, seq, fonz[1], multi, false);
                DebugLog.logDebug("GENERIC PARSE", "Save Text/Num(Seq) Field: " + fi + "/" + numFi + "/" + seq + "=" + fonz[0] + "/" + fonz[1]);
            } else if (!StringUtil.isBlank(fonz[1])) {
                addValue(numFi, seq, fonz[1], multi, false);
                DebugLog.logDebug("GENERIC PARSE", "Save Text/Num Field: " + fi + "/" + numFi + "/" + seq + "=" + fonz[0] + "/" + fonz[1]);
            }
        } else if (sc.containsText("#NUM#")) {
            DebugLog.logDebug("GENERIC PARSE", "Save Num Field: " + numFi + "=" + val);
            addValue(numFi, seq, val, multi, false);
        } else {
            DebugLog.logDebug("GENERIC PARSE", "Save Field: " + fi + "/" + seq + "=" + val + " *" + multi);
            addValue(fi, seq, val, multi, false);
        }
    }// save Field

    /**
     * Saves the value to the rule's own field.
     */
    protected void saveValue(ShelfRule sc, int seq, String value, boolean multi) {
        // Routes the value to the rule's own fieldId, unlike callers that pass an explicit field.
        saveField(sc, sc.fieldId, seq, value, multi);
    } //SaveValue

    protected void saveTextWithBreaks(ShelfRule sc, int seq, String value, boolean multi) {
        if (sc.containsText("#NOSAVE#")) {
            return;
        }
        // <br> becomes a line break
        String val = value;
        // Whitespace, including source newlines, is collapsed to single spaces first, so only
        // <br>, <br/> and <br /> tags become CRLF: "a\n b<br/>c" becomes "a b\r\nc".
        val = val.replaceAll("\\s+", " ");
        val = val.replaceAll("[<]br\\s*[/]?[>]", "\r\n");
        saveValue(sc, seq, val, multi);
    }

    protected void flushValues() {
        // Every slot, including empty or null ones and slot 0, goes into the list;
        // TitleParser.sortedIndices decides the order in which slots are written.
        if (textValues.length > 0) {
            ArrayList<String> al = new ArrayList<String>();
            int fi = 25;
            FieldInfo fz = ShelfSettings.columnInfo(fi);
            for (int iz = 0; iz < textValues.length; iz++) {
                al.add(textValues[iz]);
            }
            Integer[] idx = TitleParser.sortedIndices(al);
            // Text and its number are written at the same position 1, 2, … in sorted order, so
            // each pair stays together after sorting.
            for (int iz = 0; iz < idx.length; iz++) {
                int ui = idx[iz];
                String val = textValues[ui];
                String zal = numValues[ui];
                addValue(fz.kind, iz + 1, val, true, false);
                addValue(fz.numericColumn(), iz + 1, zal, true, false);
            }
        }
    }

    protected void saveUri(ShelfRule sc, int seq, String value) {
        if (sc.containsText("#NOSAVE#")) {
            return;
        }
        // #!DATA# drops values containing "data:" or "data=", or their percent-encoded forms, in
        // any letter case.
        if ((sc.containsText("#!DATA#")) && ((value.toLowerCase().contains("data:")) || (value.toLowerCase().contains("data=")) || (value.toLowerCase().contains("data%2c")) || (value.toLowerCase().contains("data%3a")))) {
            return;
        }
        String val = value;
        // Surrounding double quotes and then single quotes are trimmed before the value is
        // resolved against baseUri.
        val = resolveUrl(StringUtil.trimDelimiter(StringUtil.trimDelimiter(val, "\""), "'"), sc);
        // Field-5 URLs are cleaned, and a URL that ImageUtils flags as a placeholder image under
        // the rule's filter is not saved.
        if (sc.fieldId == 5) {
            val = ImageUtils.cleanImageUrl(val);
            if (ImageUtils.isPlaceholderImage(val, sc.placeholderFilter())) {
                return; // don't save placeholder as URI
            }
        }
        DebugLog.logDebug("GENERIC PARSE", "Save URI: " + sc.fieldId + "=" + val);
        // On list sources, field 28 values get the list prefix and the "[|-V-|]" marker in front
        // of the resolved URL.
        if ((escapeOptions.containsText("#LIST")) && (sc.fieldId == 28)) {
            val = this.escapeOptions.listPrefix + "[|-V-|]" + val;
        }
        DebugLog.logDebug("GENERIC PARSE", "Save Uri: " + sc.fieldId + "/" + seq + "=" + val);
        addValue(sc.fieldId, seq, val, true, false);
    } // SaveUri

    protected void setBaseUri(String u) {
        baseUri = StringUtil.fillPlaceholders(u);
        int i = baseUri.indexOf('?');
        if (i > 0) {
            baseUri = baseUri.substring(0, i);
        }
        i = baseUri.lastIndexOf('/');     // take away everything past the last /
        if (i > 7) {
            baseUri = baseUri.substring(0, i + 1);
        }
        DebugLog.logDebug("GENERIC PARSE", "Set base uri: " + baseUri + " from " + u);
    }

    /**
     * Main parse method, contains logic for handling simple records and LISTs Note: for LIST parsing it relies on a
     * parameter to be set so it knows when to call the standard PARSERECORD
     */
    @Override
    public Exception doParse() {
        // The filter runs before anything else, so single records and list sections both parse the
        // narrowed text.
        applyFilter();

        FieldInfo d = ShelfSettings.columnInfo(25);
        // The buffers are re-created on every parse, so field-25 values from an earlier page do
        // not carry over.
        textValues = new String[d.level + 1];
        numValues = new String[d.level + 1];

        if (!escapeOptions.containsText("#LIST")) {
            // just a record
            return parseRecord();
        } // LIST above

        ShelfRule sc = findFieldByTag("#SECTION#");
        // A list source without a #SECTION# rule falls back to a single record.
        if (sc == null) {
            return parseRecord();
        }//requires a LIST field
        // lastCode is cleared here and then set to the text of the first non-blank section.
        BookLookup.lastCode = "";
        inSection = true;

        String ptn = buildPattern(sc, true);
        DebugLog.logDebug("GENERIC", "Section expr is " + ptn);
        Pattern q;
        try {
            // #LBL# compiles without DOTALL, so '.' in the section pattern does not match across
            // lines.
            if (escapeOptions.containsText("#LBL#")) {
                q = Pattern.compile(ptn, Pattern.CASE_INSENSITIVE);
            } else {
                q = Pattern.compile(ptn, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            }
        } catch (Exception ex) {
            DebugLog.logWarning("GENERIC PARSE", "Section pattern compile failed:" + ex.getMessage());
            return null;
        }
        // The default limit is 30 sections. Later tags override earlier ones, so #MAX20# wins when
        // several are present. Because the count is raised before the check, at most mx - 1
        // sections are parsed: with #MAX3#, sections 1 and 2 parse and the third stops the loop.
        int seq = 0, mx = (sc.containsText("#MAX3#")) ? 3 : 30;
        mx = (sc.containsText("#MAX5#")) ? 5 : mx;
        mx = (sc.containsText("#MAX10#")) ? 10 : mx;
        mx = (sc.containsText("#MAX20#")) ? 20 : mx;
        String rt = rawText;
        try {
            Matcher m = q.matcher(rawText);
            while (m.find()) {
                String val = groupValue(sc, m);
                DebugLog.logDebug("GENERIC PARSE", "Section # " + seq + ": * " + val.length());
                // Blank section captures are skipped and not counted toward the limit.
                if (val.trim().length() == 0) {
                    continue;
                }
                seq++;
                if (seq >= mx) {
                    break;
                }
                // parseRecord reads rawText, so it is temporarily replaced with the section text
                // and restored after the loop, even when a section throws.
                rawText = val;
                if (StringUtil.isBlank(BookLookup.lastCode)) {
                    BookLookup.lastCode = rawText;
                }
                Exception ezz = parseRecord();
                if (ezz != null) {
                    DebugLog.logWarning("GENERIC PARSE", "section parse fields error:" + ezz.getMessage());
                }
            }

        } catch (Exception ex) {
            DebugLog.logWarning("GENERIC PARSE", "section parse error:" + ex.getMessage());
        }
        DebugLog.logDebug("GENERIC PARSE", "Sections * " + seq);
        rawText = rt;
        return null;
    } //doParse

    protected void applyFilter() {
        boolean rst = false;
        ShelfRule sc = findFieldByTag("#FILTER#");
        if (sc != null) {
            String ptn = buildPattern(sc, true);
            DebugLog.logDebug("GENERIC", "Filter for " + ptn);
            // Without the ">><<" marker, rawText becomes the last group of the first match, or the
            // whole match when the pattern has no groups. If there is no match, the text is left
            // as it was.
            int ai = ptn.indexOf(">><<");
            if (ai < 0) {
                rst = true;
            }
            if (rst) {
                // keep only the last group of the first match
                Pattern q;
                try {
                    q = Pattern.compile(ptn, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                } catch (Exception ex) {
                    DebugLog.logWarning("GENERIC PARSE", "Pattern compile failed:" + ex.getMessage());
                    return;
                }
                Matcher m = q.matcher(rawText);
                if (m.find()) {
                    rawText = m.group(m.groupCount());
                    DebugLog.logWarning("GENERIC PARSE", "filter applied * " + rawText.length());
                }
            } else {
                // With the marker, the text is first cut before the first match of the part before
                // ">><<", then cut after the end of the last match of the part after it. For
                // example, "END>><<START" on "START a START b END c" leaves " b ".
                String st = ptn.substring(0, ai), fz = ptn.substring(ai + 4);
                // keep only the text before the first match of the end marker
                Pattern q;
                try {
                    if (escapeOptions.containsText("#LBL#")) {
                        q = Pattern.compile(st, Pattern.CASE_INSENSITIVE);
                    } else {
                        q = Pattern.compile(st, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                    }
                } catch (Exception ex) {
                    // A compile failure leaves rawText as it stands at that point, and the second
                    // pattern's failure comes after the first cut has already been applied.
                    DebugLog.logWarning("GENERIC PARSE", "Pattern compile failed:" + ex.getMessage());
                    return;
                }
                Matcher m = q.matcher(rawText);
                if (m.find()) {
                    rawText = rawText.substring(0, m.start());
                }
                // then cut everything up to the end of the last match of the start marker
                try {
                    if (escapeOptions.containsText("#LBL#")) {
                        q = Pattern.compile(fz, Pattern.CASE_INSENSITIVE);
                    } else {
                        q = Pattern.compile(fz, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                    }
                } catch (Exception ex) {
                    DebugLog.logWarning("GENERIC PARSE", "Pattern compile failed:" + ex.getMessage());
                    return;
                }
                m = q.matcher(rawText);
                int zi2 = 0;
                while (m.find()) {
                    zi2 = m.end();
                }
                if (zi2 > 0) {
                    rawText = rawText.substring(zi2);
                }

            }
        }
    } //applyFilter

    // ===============cleaning fields

    protected String cleanText(ShelfRule sc, String value) {
        value = normalizeText(value);
        return value;
    } //cleanText

    protected String normalizeText(String s) {
        s = s.trim();
        // Tags become spaces, spans between the two quoted markers are removed, and whitespace
        // collapses, so "<b>Jane</b>\n Doe" becomes "Jane Doe".
        s = s.replaceAll("[<][^>]*[>]", " ");
        s = s.replaceAll(StringUtil.quote("\\*") + "(.*?)" + StringUtil.quote("*\\"), " ");
        s = s.replaceAll("\\s+", " ");
        s = s.trim();
        return s;
    } //NormalizeString

    // ============= Parsing Pages

    /**
     * Fetches the page for the current code or title, or the directed uri when one is set
     */
    public String fetchPage(int page, String cacheFileName, ActivityHelper host) {
        String txt = "";
        rawText = "";
        boolean ok = false;
        String et = null;
        // When both #UTF8# and #ISO# are present, ISO wins; a null encoding is passed on when
        // neither is set.
        if (escapeOptions.containsText("#UTF8#")) {
            et = "UTF-8";
        }
        if (escapeOptions.containsText("#ISO#")) {
            et = "ISO8859-1";
        }

        // A direct URI skips every search pass and is fetched as the final page, with cache marker
        // "D".
        if ((buffer.directUri != null) && (buffer.directUri.length() > 0)) {
            DebugLog.logDebug("GENERIC PARSE", "Directed download: " + buffer.directUri);
            ok = fetchFinalPage(buffer.directUri, buffer.code + "||" + buffer.title, "D", page, et, host);
        } else {

            // Null code or title is written back into the buffer as "", so later checks and
            // placeholders never see null.
            if (buffer.code == null) {
                buffer.code = "";
            }
            if (buffer.title == null) {
                buffer.title = "";
            }
            DebugLog.logDebug("GENERIC PARSE", "code/title: " + buffer.code + "/" + buffer.title);
            // search for code and title, it works by doing an intermediate request too
            if (buffer.code.length() > 0) {      //code
                ok = fetchSearchPage(buffer.code, false, page, et, host, cacheFileName);
            }
            // The title search runs only when the code search failed and the title differs from
            // the code, ignoring case; #TITLEQT# wraps the title in double quotes.
            if ((!ok) && (buffer.title.length() > 0) && (!buffer.title.equalsIgnoreCase(buffer.code))) {

                if (escapeOptions.containsText("#TITLEQT#")) {
                    ok = fetchSearchPage("\"" + buffer.title + "\"", true, page, et, host, cacheFileName);
                } else {
                    ok = fetchSearchPage(buffer.title, true, page, et, host, cacheFileName);   //title
                }
            }
        }

        // #CHECKAUTHOR#: adds an empty first cell to rows when the author rule finds nothing
        if ((ok) && (escapeOptions.sourceId == 69)) {
            for (ShelfRule cr : escapeOptions.rules.fieldRules) {
                if (cr.containsText("#CHECKAUTHOR#")) {
                    txt = extractValue(cr, rawText);
                    if ((txt == null) || (txt.length() == 0)) {
                        rawText = rawText.replaceAll("[<]tr[^>]*[>]\\s*[<]td", "<tr><td> </td><td");//create empty td
                    }
                    break;
                }
            }//cr
        }

        // A failed fetch returns "" rather than null.
        if (ok) {
            return rawText;
        } else {
            return "";
        }
    }

    /**
     * The final fetch for the specific page
     */
    protected boolean fetchFinalPage(String uri, String org, String pref, int pageCount, String encoding, ActivityHelper host) {
        boolean usews = false;
        // Unlike fetchSearchPage, the host view is used whenever SearchTemplates.enabled is set,
        // without needing a #WEBVIEW# tag.
        if (SearchTemplates.enabled) {
            usews = true;
        }

        String url = StringUtil.fillPlaceholders(uri);
        url = url.replace("{app}", "" + AppPrefs.shelfType);
        // {appD} is the numeric sum of shelfType and logLevel, so shelfType 2 and logLevel 1 give
        // "3".
        url = url.replace("{appD}", "" + (AppPrefs.shelfType + AppInfo.logLevel));
        url = url.replace("{page}", "" + pageCount);
        String ftf = escapeOptions.sourceId + "_" + pref + "_" + pageCount + "_page";
        DebugLog.logDebug("GENERIC PARSE", "final download: " + (((usews) && (host != null)) ? "web" : "data") + " " + url);
        rawText = BookLookup.fetchUrlFull(org, url, ftf, escapeOptions.containsText("#FIXF#"), 40, escapeOptions.containsText("#LONGERTIMEOUT#"), encoding, buffer.session, (usews) ? host : null);
        // A response under 40 characters counts as a failure and leaves rawText null.
        if (rawText.length() < 40) {
            rawText = null;
            DebugLog.logWarning("GENERIC PARSE", "No page returned for " + url);
            return false;
        }
        // The base URI moves to the final URL, so relative links on the detail page resolve
        // against it and not against the search page.
        setBaseUri(url);
        // convert html entities
        if (escapeOptions.containsText("#!AMP#")) {
            DebugLog.logWarning("GENERIC PARSE", "NO unescape final");
        } else {
            rawText = HtmlUtils.unescape(rawText);
        }

        // lastResponse keeps the first page recorded, whether from a cache file or an earlier
        // fetch.
        if (StringUtil.isBlank(BookLookup.lastResponse)) {
            BookLookup.lastResponse = rawText;
        }

        return true;
    } // fetchFinalPage

    /**
     * Uses escape options data and the baseuri to construct a full url from a partial value<br>
     * baseuri should be set before for relative links
     */
    protected String resolveUrl(String uri, ShelfRule sr) {
        String u = uri;
        if ((u != null) && (u.length() > 0)) {
            if (!u.toLowerCase().startsWith("http")) {
                if (u.startsWith("//")) {
                    return "https:" + u;
                } else if (u.startsWith("/")) {
                    int ix = baseUri.indexOf('/', 9);
                    if (ix > 0) {
                        u = baseUri.substring(0, ix) + u;
                    } else {
                        u = baseUri + u;
                    }
                } else {
                    u = baseUri + u;
                }// sep
            }// starts w/httpuri
        }//uri
        // The HTTPS upgrade applies when either the rule or the source carries #HTTPS#.
        if ((sr.containsText("#HTTPS#")) || escapeOptions.containsText("#HTTPS#")) {
            u = ImageUtils.toHttps(u);
        }
        return u;
    } //resolveUrl(uri,field)

    protected String[] cleanFieldNames() {
        String fi[] = new String[ShelfSettings.columnNames.length];
        for (int ix = 0; ix < fi.length; ix++) {
            // Produces a copy of the column names with all whitespace removed: "Release Date"
            // becomes "ReleaseDate".
            fi[ix] = ShelfSettings.columnNames[ix].replaceAll("\\s+", "");
        }
        return fi;
    } // cleanFieldNames

    // ================ parsing values to fields

    protected String groupValue(ShelfRule field, Matcher m) {
        // A positive index names a group directly, while zero or a negative index counts back from
        // the last group. With three groups, 0 gives group 3 and -1 gives group 2.
        if (field.groupIndex > 0) {
            return m.group(field.groupIndex);
        } else {
            return m.group(m.groupCount() + field.groupIndex);
        }
    }


    protected String splitAmpersand(ShelfRule sc, String val) {
        String zam = val;
        // Tags are removed first. #AND# turns the word "and", in three casings, into '&'. The text
        // is then split on '&', and each part has ';' replaced by ',' and is joined with "; ":
        // "Ann and Bob & Cy" gives "Ann; Bob; Cy".
        zam = zam.replaceAll("[<].*?[>]", " ");
        if (sc.containsText("#AND#")) {
            zam = zam.replaceAll("\\s*\\b(and|And|AND)\\b\\s*", " & ");
        }
        zam = zam.replaceAll("\\s+", " ");
        zam = zam.trim();
        String[] opts = zam.split("[&]");
        String vo = "";
        for (int ci = 0; ci < opts.length; ci++) {
            if (opts[ci].trim().length() > 0) {
                if (vo.length() > 0) {
                    vo += "; ";
                }
                vo += opts[ci].replace(";", ",").trim();
            }
        }
        return vo;
    }

    protected String extractAnchors(ShelfRule sc, String val) {
        // Only anchor text is kept; text outside anchors is dropped, and a value with no anchors
        // gives "".
        Matcher m = anchorPattern.matcher(val);
        String vo = "";
        while (m.find()) {
            if (vo.length() > 0) {
                vo += "; ";
            }
            vo += cleanText(sc, m.group(m.groupCount()).replace(";", ","));
        }
        return vo;
    } //ExtractAnchors

    protected String splitBreaks(ShelfRule sc, String val) {
        // Splits on any <br…> tag and drops blank parts: "a<br>b;c" becomes "a; b,c".
        String[] opts = val.split("[<]br[^>]*[>]");
        String vo = "";
        for (int ci = 0; ci < opts.length; ci++) {
            if (opts[ci].trim().length() > 0) {
                if (vo.length() > 0) {
                    vo += "; ";
                }
                vo += cleanText(sc, opts[ci].replace(";", ",").trim());
            }
        }
        return vo;
    } // SplitBreaks

    protected String splitCommas(ShelfRule sc, String val) {
        String zam = val, mx = ",";
        // Tags are removed before #>SV# runs, so only stray '>' characters left in the text act as
        // separators. With #AND#, "X, Y and Z" becomes "X; Y; Z".
        zam = zam.replaceAll("[<].*?[>]", " ");
        if (sc.containsText("#AND#")) {
            zam = zam.replaceAll("\\s*\\b(and|And|AND)\\b\\s*", " , ");
        }
        if (sc.containsText("#>SV#")) {
            zam = zam.replaceAll("[>]", " , ");
        }
        zam = zam.replaceAll("\\s+", " ");
        zam = zam.trim();
        String[] opts = zam.split(mx);
        String vo = "";
        for (int ci = 0; ci < opts.length; ci++) {
            if (opts[ci].trim().length() > 0) {
                if (vo.length() > 0) {
                    vo += "; ";
                }
                vo += opts[ci].replace(";", ",").trim();
            }
        }
        return vo;
    } // split commas

    /*
        Extracts and cleans the required text value - does not store it
     */
    protected String extractField(ShelfRule r) {
        // Reads whatever rawText currently holds, which is one section's text while doParse walks
        // a list.
        return extractValue(r, rawText);
    }

    /*
            Extracts and cleans the required text value - does not store it
            Uses the predefined regex rules in the escapeoptions
        */
    protected String extractValue(ShelfRule r, String t) {
        String val = "";
        // A null rule or an empty expression gives "" without any matching.
        if (r == null) {
            return val;
        }
        String dat = r.expression;
        if ((dat == null) || (dat.length() == 0)) {
            return val;
        }
        dat = StringUtil.fillPlaceholders(r.expression);
        ShelfRule sr = r;
        // Unless the rule is #COMBINE#, each base in the baseIndex chain wraps the current pattern
        // through {field} or {text}. For example, "(\d+) pages" with a base "<li>{field}</li>"
        // becomes "<li>(\d+) pages</li>".
        while ((sr.baseIndex > 0) && (!r.containsText("#COMBINE#"))) {
            sr = escapeOptions.rules.combineRules[sr.baseIndex - 1];    // process combine bases
            dat = sr.expression.replace("{field}", dat).replace("{text}", dat);
            dat = StringUtil.fillPlaceholders(dat);
        }
        dat = BarcodeTools.expandCodePlaceholders(dat, buffer.code, true);
        DebugLog.logDebug("GENERIC PARSE", "Check '" + r.fieldId + "' using " + dat);
        // get the subpart of html via html filter
        int ai = dat.indexOf("~~~");
        String fr = "";
        if (ai > 0) {
            fr = dat.substring(ai + 3);
            dat = dat.substring(0, ai);
            if (r.containsText("!~~!")) {
                // avoid filter requested
                fr = "";
            }
            if (fr.contains("!~~!")) {
                // avoid filter
                fr = "";
            }
            if (!StringUtil.isBlank(fr)) {

                Pattern p = Pattern.compile(fr, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(t);
                if (m.find()) {
                    if (fr.startsWith(".*")) {
                        t = m.group(m.groupCount());
                    } else {
                        t = m.group();
                    }
                    DebugLog.logDebug("GENERIC PARSE", "Filtered using " + fr);
                } else {
                    return "";
                }
            }
        }

        Pattern p;
        try {
            // A pattern that fails to compile gives "" instead of throwing.
            if (escapeOptions.containsText("#LBL#")) {
                p = Pattern.compile(dat, Pattern.CASE_INSENSITIVE);
            } else {
                p = Pattern.compile(dat, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
            }
        } catch (Exception e) {
            DebugLog.logWarning("GENERIC PARSE", "Pattern compile failed:" + e.getMessage());
            return val;
        }

        try {
            Matcher m = p.matcher(t);
            ShelfRule sc = r;
            // #COMBINE# rules hand the matcher to combineMatches, whose baseIndex then names the
            // per-segment rule instead of a wrapper.
            if (sc.containsText("#COMBINE#")) {
                return combineMatches(sc, m, t);
            } else if ((sc.containsText("#REP#")) && (!inSection)) {

                // #REP# joins every non-blank cleaned match with "; ". #BLANKS# lets blank
                // captures through to cleaning, but values that are empty after cleaning are still
                // skipped. The cap is the last of #MAX3#, #MAX5# and #MAX10# present, and there is
                // no cap otherwise.
                int mx = -1, zi = 0;
                if (sc.containsText("#MAX3#")) {
                    mx = 3;
                }
                if (sc.containsText("#MAX5#")) {
                    mx = 5;
                }
                if (sc.containsText("#MAX10#")) {
                    mx = 10;
                }
                String vo = "";

                while (m.find()) {
                    val = groupValue(sc, m);
                    if ((val.trim().length() == 0) && (!sc.containsText("#BLANKS#"))) {
                        continue;
                    }
                    DebugLog.logDebug("GENERIC PARSE", "Multi match '" + sc.fieldId + "' matched to " + val);
                    val = cleanText(sc, applyCleanups(sc, val));
                    if (val.length() <= 0) {
                        continue;
                    }
                    if (vo.length() > 0) {
                        vo += "; ";
                    }
                    vo += val;
                    zi++;
                    if ((mx > 0) && (zi >= mx)) {
                        break;
                    }
                } //m depth
                if (vo.length() == 0) {
                    DebugLog.logDebug("GENERIC PARSE", "Multi Match failed");
                }
                return vo;

            } else if (m.find()) {
                // first match
                val = groupValue(sc, m);
                // Only the first match is used; decoding and embedded-URL unwrapping run before
                // the cleanups, and cleanText is applied later when the value is saved.
                if (sc.containsText("#DECODE#")) {
                    val = StringUtil.urlDecode(val);
                }
                if (sc.containsText("#DECODEUTF#")) {
                    val = StringUtil.decodeUnicodeSequences(val);
                }
                if (sc.containsText("#HTTPQ#")) {
                    val = extractEmbeddedUrl(val, "field");
                }
                // cleanup
                val = applyCleanups(r, val);
            } else {
                DebugLog.logDebug("GENERIC PARSE", "Match failed");
                val = "";
            }
        } catch (Exception ex) {
            // Any error during matching, such as a group index outside the pattern's groups, is
            // logged and gives "".
            DebugLog.logDebug("Generic Parse", "match error: " + ex.getMessage());
            ex.printStackTrace();
            val = "";
        }
        return val;
    } // extractValue

} // class GenericPageParser
