/*
 * Keeps the app's settings in static fields that are mirrored to and from SharedPreferences.
 * initSettings runs initAll once per process. It loads the language and upgrades stored
 * preferences through a numbered ladder, then loadSettings copies each preference into the fields,
 * rebuilds the column table in columnInfos, columnOrder and columnIds, and caches per-shelf sort
 * and view state. reloadLinks rebuilds the lookup and web link lists from built-in templates, then
 * applies scripted edits stored in two preferences. sortFieldsForInsert turns a shelf's sort key
 * into SQL select aliases and an ORDER BY list. copyAliases must follow any change to a value that
 * is mirrored under the alternate names at the end.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.core.provider.FontRequest;

import ads.AdManager;
import ads.AdUtils;
import ads.CipherUtil;
import ads.IapManager;
import app.bluetooth.NetworkSettings;
import app.init.StartupHelper;
import app.drawer.ThemeUtils;

import com.evvinia.lib.centraldata.AlarmBroadcastReceiver;
import com.evvinia.lib.centraldata.AppActionService;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.BarcodeScanner;
import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.NetworkUtils;
import com.evvinia.lib.utility.ScanSettings;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;
import com.google.zxing.client.android.InternalCaptureActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Every member is static and shared across the process with no locking; runInitBackground and
 * runVacuumIfDue are the only methods here that start threads of their own.
 */
@SuppressLint("UseSparseArrays")
public final class ShelfSettings {
    public static boolean extraFlagB;
    public static boolean extraFlagC;
    /**
     * loadLabels replaces this with the localized unshelved label, or with "unshelved" when that
     * string is blank; copyAliases mirrors it into defaultShelfName.
     */
    public static String unshelvedLabel = "Items";
    /**
     * Holds the localized search label from loadLabels; applyFavouriteShelf compares favourite
     * names against it to recognise the search pseudo-shelf.
     */
    public static String searchLabel = "";
    public static String notSetLabel = "Not Set";
    /**
     * seriesReduceDefault and noCapWords come from language strings in loadLabels and serve as
     * preference defaults for the series reduce list and the no-cap words. For that reason
     * loadLabels has to run before syncWithPrefs and before upgrade steps 0 and 53 read them.
     */
    public static String seriesReduceDefault = "";
    public static String noCapWords = "";
    public static int searchLimit = 10;
    public static boolean extraFlagA;
    /**
     * Text form of columnOrder, rebuilt together with it in syncColumnsFromPrefs; isKnownColumn
     * matches against it without regard to case.
     */
    public static String[] columnIds = new String[0];
    /**
     * Display order of column ids, parsed from "pref_column_list". syncColumnsFromPrefs replaces
     * the array object, which is why copyAliases re-points iconFieldIds at it.
     */
    public static int[] columnOrder = new int[0];
    /**
     * Edit-screen field order as text ids, produced by saveFieldList after it merges the stored
     * edit order with every known column.
     */
    public static String[] fieldOrder = new String[0];
    /**
     * Starts with 33 empty slots but is replaced by columnNamesLower with one lowercase,
     * space-free name per columnOrder position, so its indexes follow columnOrder, not column ids.
     */
    public static String[] columnNames = new String[33];
    /**
     * Column metadata keyed by non-negative column id. columnInfo creates a blank entry for any id
     * it is asked about, so lookups through it never return null but can grow the map.
     */
    public static HashMap<Integer, FieldInfo> columnInfos = new HashMap<Integer, FieldInfo>();
    /**
     * Per-shelf sort key and view mode, keyed by shelf id; shelfState never stores the default
     * pseudo-shelf -3 here, and prepareRestore empties the map.
     */
    public static HashMap<Long, ShelfOptions> shelfStates = new HashMap<Long, ShelfOptions>();
    /**
     * Effective colour pair per colour slot, parallel to columnColorText; both are sized from
     * ShelfData.colorPairs, while the range checks use ShelfData.colorPairCount.
     */
    public static int[][] columnColors = new int[ShelfData.colorPairs.length][2];
    /**
     * Stored text for each slot's pair; it stays empty when the pair equals the built-in default,
     * as validColorText decides.
     */
    public static String[] columnColorText = new String[ShelfData.colorPairs.length];

    /**
     * Default sort key, used for shelf -3 and for shelves without a sort of their own; "-99" is
     * the composite series-then-title sort built in sortFragment.
     */
    public static String customSort = "-99";
    public static boolean runUtf8 = false;
    public static boolean runClean = false;
    public static boolean cleanCaps = true;
    public static boolean cleanCapsSeries = true;
    public static boolean cleanRemoveWords = true;
    public static boolean cleanRemoveWordsSeries = false;
    public static boolean expandImages = true;
    public static boolean setWanted = false;
    public static boolean setOwned = false;
    public static boolean setViewed = false;
    public static String defaultFormat = "";
    public static String seriesReduceList = "";
    public static String cleanNoCapWords = "";
    public static boolean showListImages = true;
    public static boolean reverseContributors = false;
    public static boolean keepZeros = false;
    public static boolean forceIsbn = false;
    public static boolean forceUpc = false;
    public static int twoPartCodes = 0;
    public static boolean scanToClip = true;
    public static boolean typeUpcExtra = true;
    /**
     * initAll replaces this with the firstRowCount integer resource; syncWithPrefs and
     * setBarcodeLookupPackage fall back to it when scanOverride is unset.
     */
    public static int defaultScanOverride = 3;
    /**
     * -1 means not chosen yet; setBarcodeLookupPackage maps the modes 0 to 5 to a scanner package.
     */
    public static int scanOverride = -1;
    public static boolean longSearchDelay = false;
    public static boolean anyFileApp = false;
    public static boolean alwaysKeepImages = true;
    public static String password = "";
    public static boolean largeDescription = false;
    public static boolean tagIcons = true;
    public static boolean fastRestore = true;
    public static int autofocusDelay = 0;
    public static boolean cleanUpper = false;
    public static boolean viewedNotOwned = true;
    public static boolean excludeWantedTotal = false;
    public static int displayShelfTotal = 0;
    public static int displayTotalField = 0;
    public static boolean displayItemsIndexer = true;

    public static String prefixSequence = "1";
    public static boolean detectScan00 = false;
    public static boolean scanAnyCode = false;
    public static int scanDuplicates = 0;
    public static boolean hideShelfTotals = false;
    public static boolean hideUnshelved = true;
    public static boolean soundEnabled = false;
    public static boolean soundEnabledUpgrade = false;
    public static boolean displayQuicklist2 = true;
    public static boolean displayQuicklist3 = true;
    public static boolean displayFavourites2 = false;
    public static boolean displayFavourites3 = false;
    public static int autostartScreen = 0;
    public static boolean alwaysTitleSearch = false;
    public static String localesList = "";
    /**
     * syncWithPrefs defaults this to 7. updateAutoSync lets the device and drive backup switches
     * start the alarm only while this is above 0.
     */
    public static int backupInterval = 1;
    public static int backupKeepHistory = 3;
    public static boolean backupNotification = true;

    /**
     * Network modes read by networkAllowed: 0 any connection, 1 Wi-Fi only, 2 mobile only, 3
     * never; any other value behaves like 0. networkNotRoaming overrides all of them while
     * roaming.
     */
    public static int networkActionSearch = 0;
    public static int networkBulkSearch = 0;
    public static int networkBackgroundSearch = 0;
    public static int networkCloudSync = 0;
    public static boolean cloudSyncEnabled = true;
    public static boolean deviceBackupEnabled = true;
    public static boolean driveBackupEnabled = true;
    public static String lastCloudSync = "";
    public static String lastCloudSyncTs = "";
    public static boolean networkNotRoaming = true;
    public static boolean syncTimeout = false;
    public static boolean updateViewedDate = true;
    public static boolean cleanEndText = true;
    public static String customExportFields = "";
    public static boolean connectAllApps = false;
    public static boolean allNumberInputs = false;
    public static boolean actionBar = false;
    public static boolean actionBarUpgrade = false;
    public static boolean compactViews = false;
    public static boolean compactViewsUpgrade = false;
    public static int loginState = 0;
    public static boolean menuTextOnly = false;
    public static boolean forceList = false;

    /**
     * Set by upgrade step 51 for existing installs through setNeedDriveClean and persisted as
     * "pref_need_drive_clean".
     */
    public static boolean needDriveClean = false;
    /**
     * setAltSdcardFolder resets this to false after every folder change.
     */
    public static boolean lostBackupAccess = false;

    public static int listRowCount = 3;
    /**
     * Five layout slots indexed 0 to 4. setFieldLayout, loadFieldLayout and upgrade steps 3 and 24
     * use the same indexes, and displayFieldIds and itemTextColumns share this array object.
     */
    public static int[] fieldLayoutItems = new int[5];
    /**
     * Column count per layout slot, defaulting to 1; itemTextLevels shares this array object.
     */
    public static int[] fieldLayoutColumns = new int[5];

    /**
     * Six favourite slots, created lazily by getFavouriteSlot. Upgrade step 3 seeds preferences
     * for each slot, and a null slot makes loadSettings reload everything.
     */
    public static FavoriteSpec[] favourites = new FavoriteSpec[6];

    public static String emergencyCategory = "emergency911";

    public static String[] articleWords = new String[] {"the", "an", "a"};
    public static String punctuationChars = " -:;.,?!@#_&/*+()[]{}<>";
    /**
     * Variant of the set above with the parentheses swapped for a single and a double quote.
     */
    public static String punctuationCharsQuoted = " -:;.,?!@#_&/*+'[]{}<>\"";

    /**
     * Barcode lookup parsers, which reloadLinks clears and refills in place rather than
     * reassigning.
     */
    public static List<ShelfEntry> lookupLinks = new ArrayList<ShelfEntry>(2);
    /**
     * Web lookup entries. fieldList and webSources hold this same list object, so reloadLinks and
     * clearWebLinks clear it instead of replacing it.
     */
    public static List<ShelfEntry> webLookupLinks = new ArrayList<ShelfEntry>(5);
    /**
     * Scripted edit text for lookupLinks; loadStoredLink keeps it only when it is empty or starts
     * with the "--INF--" marker.
     */
    public static String codeLookupUri = "";
    /**
     * Scripted edit text for webLookupLinks, passing the same loadStoredLink check.
     */
    public static String itemBuyUri = "";
    public static String noConnectionMessage = "No Data Connection";
    public static String searchCancelledMessage = "Search Cancelled";
    /**
     * Lets loadSettings skip repeat loads; setSettingsChanged, prepareRestore and initAll clear
     * it.
     */
    private static boolean settingsLoaded = false;
    /**
     * Set once initAll gets past the database step. setRestartNeeded or a failure in initAll
     * clears it, so the next initSettings runs the full start-up again.
     */
    private static boolean initDone = false;
    /**
     * Set from the VVV entry of the lookup script, or from SearchTemplates.version in initAll
     * while it is still blank.
     */
    public static String codeLookupSite = "";

    /**
     * Linear match on rawId, ignoring case, that returns the first position or -1; reloadLinks
     * uses that position to put a replacement entry back into the same slot.
     */
    public static int indexOfLink(List<ShelfEntry> list, String linkId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).rawId.equalsIgnoreCase(linkId)) return i;
        }
        return -1;
    }

    /**
     * Uses the same rawId match as indexOfLink but returns the entry itself, or null when none
     * matches. An element whose access or comparison throws is skipped rather than ending the
     * scan.
     */
    public static ShelfEntry findLink(List<ShelfEntry> list, String linkId) {
        for (int i = 0; i < list.size(); i++) {
            try {
                ShelfEntry entry = list.get(i);
                if (entry.rawId.equalsIgnoreCase(linkId)) return entry;
            }
            catch (Exception eb) { }
        }
        return null;
    }

    /**
     * Each column setter below fetches its entry through columnInfo, which creates the entry when
     * missing, changes one field and returns the entry; they change memory only, never
     * preferences.
     */
    public static FieldInfo setColumnName(int column, String name) {
        FieldInfo info = columnInfo(column);
        info.label = name;
        return info;
    }

    /**
     * The searchable flag is kept in readOnly: searchableColumnIds selects on it, and
     * syncColumnsFromPrefs loads it from "pref_column_searchable_<id>".
     */
    public static FieldInfo setColumnSearchable(int column, boolean searchable) {
        FieldInfo info = columnInfo(column);
        info.readOnly = searchable;
        return info;
    }

    /**
     * Visibility is kept in enabled, which visibleColumnsOfType and the id lists below filter on.
     */
    public static FieldInfo setColumnVisible(int column, boolean visible) {
        FieldInfo info = columnInfo(column);
        info.enabled = visible;
        return info;
    }

    /**
     * The switch flag is kept in dirty and loaded from "pref_column_switch_<id>".
     */
    public static FieldInfo setColumnSwitch(int column, boolean value) {
        FieldInfo info = columnInfo(column);
        info.dirty = value;
        return info;
    }

    /**
     * level holds the maximum count and width the minimum. Lowering the maximum drags the minimum
     * down with it: level 5 and width 3, set to 2, give level 2 and width 2.
     */
    public static FieldInfo setColumnMaxCount(int column, int count) {
        FieldInfo info = columnInfo(column);
        info.level = count;
        if (info.width > count) info.width = count;
        return info;
    }

    /**
     * The minimum is capped at the current maximum: with level 4, asking for 6 stores a width of
     * 4. Set the maximum first when raising both.
     */
    public static FieldInfo setColumnMinCount(int column, int count) {
        FieldInfo info = columnInfo(column);
        info.width = Math.min(count, info.level);
        return info;
    }

    /**
     * The icon for the true state goes to minValue and the one for the false state to maxValue,
     * matching the "_true" and "_false" keys read in syncColumnsFromPrefs.
     */
    public static FieldInfo setColumnIcon(int column, boolean active, int resource) {
        FieldInfo info = columnInfo(column);
        if (active) info.minValue = resource;
        else info.maxValue = resource;
        return info;
    }

    /**
     * A negative id names the same column as its absolute value; filterDescription treats a
     * negative column as the inverted filter. A missing id gets a blank entry (label "", count 0,
     * disabled, not searchable), which is stored so later calls return the same object.
     */
    public static FieldInfo columnInfo(int column) {
        column = Math.abs(column);
        FieldInfo info = columnInfos.get(column);
        return info == null ? columnInfoOrAdd(column, "", 0, false, false) : info;
    }

    /**
     * Text that does not parse, null included, resolves to the entry for column 0 instead of
     * failing.
     */
    public static FieldInfo columnInfoFromText(String columnText) {
        try {
            return columnInfo(Integer.parseInt(columnText));
        }
        catch (Exception ignored) {
            return columnInfo(0);
        }
    }

    /**
     * Walks the columns in display order and collects the kind of each enabled column of the given
     * type, so the result keeps the columnOrder sequence.
     */
    public static List<Integer> visibleColumnsOfType(int fieldType) {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < columnOrder.length; i++) {
            FieldInfo info = columnInfo(columnOrder[i]);
            if (info.type == fieldType && info.enabled) list.add(info.kind);
        }
        return list;
    }

    /**
     * Out-of-range slots are ignored. validColorText blanks text that is empty, all zero or equal
     * to the default, and blank text then takes the slot's default pair. The stored text therefore
     * stays "" while columnColors holds the default numbers.
     */
    public static void setColumnColors(int column, String colorText) {
        if (column < 0 || column >= ShelfData.colorPairCount) return;
        colorText = validColorText(column, colorText);
        int[] intVal = TitleParser.parseIntPair(colorText);
        if (StringUtil.isBlank(colorText)) {
            intVal[0] = ShelfData.colorPairs[column][0];
            intVal[1] = ShelfData.colorPairs[column][1];
        }
        storeColumnColors(column, intVal, colorText);
    }

    /**
     * Returns a copy, so callers cannot alter the cached pair; a slot out of range yields {0, 0}.
     */
    public static int[] columnColors(int column) {
        if (column < 0 || column >= ShelfData.colorPairCount) return new int[] {0, 0};
        return columnColors[column].clone();
    }

    private static void storeColumnColors(int column, int[] intVal, String colorText) {
        if (column < 0 || column >= ShelfData.colorPairCount) return;
        if (intVal == null || colorText == null) return;
        columnColors[column][0] = intVal[0];
        columnColors[column][1] = intVal[1];
        columnColorText[column] = colorText;
    }

    /**
     * Empty for slots out of range and for slots that use their default pair.
     */
    public static String columnColorText(int column) {
        if (column < 0 || column >= ShelfData.colorPairCount) return "";
        return columnColorText[column];
    }

    /**
     * commit() writes synchronously before the field changes, so the field only shows the value
     * once it is stored.
     */
    public static void setCustomExportFields(Context context, String fields) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putString("pref_custom_export_fields", fields);
        editor.commit();
        customExportFields = fields;
    }

    /**
     * Fixed titles for built-in column ids 1 to 32 and for the list marker 99. With a null context
     * the English fallback is returned without a string lookup. Any other id returns its number as
     * text (101 gives "101"); custom column labels come from "pref_column_name_<id>" in
     * syncColumnsFromPrefs.
     */
    public static String columnTitle(Context context, int column) {
        switch (column) {
            case 1:
                return context == null ? "Shelf" : LanguageStrings.getStringById(context, R.string.fieldShelf);
            case 2:
                return context == null ? "Title" : LanguageStrings.getStringById(context, R.string.fieldTitle);
            case 3:
                return context == null ? "Date Added" : LanguageStrings.getStringById(context, R.string.fieldDateAdded);
            case 4:
                return context == null ? "Date Released" : LanguageStrings.getStringById(context, R.string.fieldDateReleased);
            case 5:
                return context == null ? "Image" : LanguageStrings.getStringById(context, R.string.fieldImage);
            case 6:
                return context == null ? "Rating" : LanguageStrings.getStringById(context, R.string.fieldRating);
            case 7:
                return context == null ? "Owned" : LanguageStrings.getStringById(context, R.string.fieldOwned);
            case 8:
                return context == null ? "Viewed" : LanguageStrings.getStringById(context, R.string.fieldViewed);
            case 9:
                return context == null ? "Wanted" : LanguageStrings.getStringById(context, R.string.fieldWanted);
            case 10:
                return context == null ? "Series" : LanguageStrings.getStringById(context, R.string.fieldSeries);
            case 11:
                return context == null ? "Code" : LanguageStrings.getStringById(context, R.string.fieldCode);
            case 12:
                return context == null ? "Genre" : LanguageStrings.getStringById(context, R.string.fieldGenre);
            case 13:
                return context == null ? "Format" : LanguageStrings.getStringById(context, R.string.fieldFormat);
            case 14:
                return context == null ? "Classification" : LanguageStrings.getStringById(context, R.string.fieldClassification);
            case 15:
                return context == null ? "Contributor" : LanguageStrings.getStringById(context, R.string.fieldContributor);
            case 16:
                return context == null ? "Publisher" : LanguageStrings.getStringById(context, R.string.fieldPublisher);
            case 17:
                return context == null ? "Description" : LanguageStrings.getStringById(context, R.string.fieldDescription);
            case 18:
                return context == null ? "Characters" : LanguageStrings.getStringById(context, R.string.fieldCharacters);
            case 19:
                return context == null ? "Artists" : LanguageStrings.getStringById(context, R.string.fieldArtists);
            case 20:
                return context == null ? "Color" : LanguageStrings.getStringById(context, R.string.fieldColor);
            case 21:
                return context == null ? "Loaned" : LanguageStrings.getStringById(context, R.string.fieldLoaned);
            case 22:
                return context == null ? "Sequence" : LanguageStrings.getStringById(context, R.string.fieldSequence);
            case 23:
                return context == null ? "Date Viewed" : LanguageStrings.getStringById(context, R.string.fieldDateViewed);
            case 24:
                return context == null ? "Discs" : LanguageStrings.getStringById(context, R.string.fieldDiscs);
            case 25:
                return context == null ? "Tracks" : LanguageStrings.getStringById(context, R.string.fieldTracks);
            case 26:
                return context == null ? "Director" : LanguageStrings.getStringById(context, R.string.fieldDirector);
            case 27:
                return context == null ? "IMDB" : LanguageStrings.getStringById(context, R.string.fieldImdb);
            case 28:
                return context == null ? "Multi Search Link" : LanguageStrings.getStringById(context, R.string.fieldMultiSearchLink);
            case 29:
                return context == null ? "Duration" : LanguageStrings.getStringById(context, R.string.fieldDuration);
            case 30:
                return context == null ? "Price" : LanguageStrings.getStringById(context, R.string.fieldPrice);
            case 31:
                return context == null ? "Sub Collections" : LanguageStrings.getStringById(context, R.string.fieldSubCollections);
            case 32:
                return context == null ? "Episodes" : LanguageStrings.getStringById(context, R.string.fieldEpisodes);
            case 99:
                return context == null ? "List Marker" : LanguageStrings.getStringById(context, R.string.fieldListMarker);
            default:
                return "" + column;
        }
    }

    /**
     * Reloads AppPrefs first, then the storage paths and the barcode scanner choice, both of which
     * read settings.
     */
    public static void reloadAll(Context context) {
        AppPrefs.initPrefs(context);
        refreshShelfSettings(context);
    }

    public static void cleanShelves(Context context) {
        DataUpgrader upgrader = new DataUpgrader(context);
        upgrader.resetIndexes();
    }

    /**
     * The storage permission result is stored before setupPaths runs; setBarcodeLookupPackage then
     * maps scanOverride to a scanner package.
     */
    public static void refreshShelfSettings(Context context) {
        FileHelper.extStorageReady = ShelfDialogs.hasStoragePermission(context);
        FileHelper.setupPaths(context);
        setBarcodeLookupPackage(context);
    }

    /**
     * Rebuilds the edit field order, seeded with the built-in column order.
     */
    public static void loadFieldOrderDefault(SharedPreferences prefs) {
        loadFieldOrder(prefs, ShelfData.columnOrder);
    }

    public static CharSequence asCharSequence(String value) {
        return value;
    }

    /**
     * The sign of the code point is dropped, so -x and x give the same character;
     * Character.toChars throws IllegalArgumentException for values outside the Unicode range.
     */
    public static CharSequence codePointText(Integer codePoint) {
        Integer absolute = Math.abs(codePoint.intValue());
        String text = new String(Character.toChars(absolute.intValue()));
        asCharSequence(text);
        return text;
    }

    /**
     * Passing a null editor makes saveListPref open and commit an editor of its own.
     */
    public static void loadFieldOrder(SharedPreferences prefs, String orderList) {
        saveFieldList(prefs, null, orderList);
    }

    /**
     * Joins the items with commas (["2","1","10"] gives "2,1,10") and writes the result only when
     * it is non-empty and differs, ignoring case, from orderList. The commit here also commits
     * anything a caller already put on a shared editor. The joined text is returned even when
     * nothing was written.
     */
    private static String saveListPref(SharedPreferences prefs, String prefKey, SharedPreferences.Editor editor, String orderList, ArrayList<String> orderedList) {
        String orderText = "";
        for (int i = 0; i < orderedList.size(); i++) {
            if (i != 0) orderText += ",";
            orderText += orderedList.get(i);
        }
        if (orderText.length() > 0 && !orderText.equalsIgnoreCase(orderList)) {
            if (editor == null) editor = prefs.edit();
            editor.putString(prefKey, orderText);
            DebugLog.logWarning("Settings", "Updated field list " + prefKey + ": " + orderText + " (" + orderList + ")");
            editor.commit();
        }
        return orderText;
    }

    /**
     * Finds the preset whose kind equals the column and raises a stored count that is positive but
     * below that preset's level. A stored 2 with preset level 5 and width 1 writes count 5 and min
     * count 1. Counts that are unset, zero or already high enough stay as they are. Writes go to
     * the caller's editor, which upgradePrefs commits.
     */
    private static void adjustColumnCount(SharedPreferences prefs, SharedPreferences.Editor editor, int column, FieldInfo[] columns) {
        FieldInfo info = null;
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].kind == column) {
                info = columns[i];
                break;
            }
        }
        if (info == null) return;
        int count = prefs.getInt("pref_column_count_" + column, 0);
        if (count <= 0 || count >= info.level) return;
        editor.putInt("pref_column_count_" + column, info.level);
        editor.putInt("pref_column_mincount_" + column, Math.min(info.level, info.width));
    }

    /**
     * Built-in kinds below 100 get their title lowercased with whitespace removed, so "Date Added"
     * becomes "dateadded"; custom columns get "". A null context gives the English titles.
     */
    public static String[] columnNamesLower(Context context) {
        String[] names = new String[columnOrder.length];
        for (int i = 0; i < columnOrder.length; i++) {
            names[i] = "";
            int kind = columnInfo(columnOrder[i]).kind;
            if (kind < 100) {
                names[i] = columnTitle(context, kind).toLowerCase();
            }
            names[i] = names[i].replaceAll("\\s+", "");
        }
        return names;
    }

    /**
     * index must be 0 to 4; a larger index throws on the arrays before any preference is written.
     */
    public static void setFieldLayout(Context context, int index, int size, int columns) {
        fieldLayoutItems[index] = size;
        fieldLayoutColumns[index] = columns;
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putInt("pref_field_layout_item_" + index, size);
        editor.putInt("pref_field_layout_item_column_" + index, columns);
        editor.commit();
    }

    /**
     * Ids of columns that are both searchable (readOnly) and enabled, comma-joined in display
     * order. When there are none it falls back to "2", the title column according to columnTitle.
     */
    public static String searchableColumnIds() {
        String searchableIds = "";
        for (int i = 0; i < columnOrder.length; i++) {
            FieldInfo info = columnInfo(columnOrder[i]);
            if (!info.readOnly || !info.enabled) continue;
            searchableIds += (searchableIds.length() == 0 ? "" : ",") + info.kind;
        }
        return searchableIds.length() == 0 ? "2" : searchableIds;
    }

    /**
     * Same walk for enabled type 3 columns, falling back to "7", the owned column according to
     * columnTitle.
     */
    public static String typeThreeColumnIds() {
        String typeThreeColumns = "";
        for (int i = 0; i < columnOrder.length; i++) {
            FieldInfo info = columnInfo(columnOrder[i]);
            if (info.type != 3 || !info.enabled) continue;
            typeThreeColumns += (typeThreeColumns.length() == 0 ? "" : ",") + info.kind;
        }
        return typeThreeColumns.length() == 0 ? "7" : typeThreeColumns;
    }

    /**
     * Checks against columnIds, so the answer depends on syncColumnsFromPrefs having run first.
     */
    public static boolean isKnownColumn(String columnId) {
        for (int i = 0; i < columnIds.length; i++) {
            if (columnIds[i].equalsIgnoreCase(columnId)) return true;
        }
        return false;
    }

    /**
     * Turns a stored sort key into readable text. Items are comma-separated column ids, and a
     * trailing "-" means descending. -99 and -98 are the alphabetic and shelf sorts; other ids use
     * the column label, or "#id" when the label is blank. "10-,2" gives the label of 10 with the
     * descending text in brackets, then the label of 2. Blank and non-numeric items are skipped.
     */
    public static String describeSortFields(String sortStep, Context context) {
        String[] sortList = StringUtil.trimChar(sortStep, ",").split(",");
        String sortText = "";
        for (int i = 0; i < sortList.length; i++) {
            if (StringUtil.isBlank(sortList[i])) continue;
            boolean reverseSort = sortList[i].endsWith("-");
            if (sortList[i].endsWith("-")) sortList[i] = sortList[i].substring(0, sortList[i].length() - 1);
            // Integer.MIN_VALUE marks a parse failure, so that exact id can never take part in a
            // sort key.
            int columnId = StringUtil.parseIntOr(sortList[i], Integer.MIN_VALUE);
            if (columnId == Integer.MIN_VALUE) continue;
            String keyName;
            switch (columnId) {
                case -99:
                    keyName = LanguageStrings.getStringById(context, R.string.sortAlpha);
                    break;
                case -98:
                    keyName = LanguageStrings.getStringById(context, R.string.sortShelf);
                    break;
                default:
                    keyName = columnInfo(columnId).label;
                    if (StringUtil.isBlank(keyName)) keyName = "#" + columnId;
                    break;
            }
            if (keyName.length() == 0) continue;
            if (sortText.length() != 0) sortText += ", ";
            sortText += keyName;
            if (reverseSort) sortText += " (" + LanguageStrings.getStringById(context, R.string.sortDescending) + ")";
        }
        return sortText;
    }

    // SQL expression that substitutes replacementValue when the column is null, equal to rawValue or empty
    private static String coalesceExpr(String columnName, String rawValue, String replacementValue) {
        // The arguments fill the placeholders in order. NULL (through IFNULL) or a value equal to
        // rawValue maps to replacementValue, and so does ''. coalesceExpr(c, "0", "0") turns NULL,
        // 0 and '' into 0.
        final String tagCoalesce = "(CASE WHEN IFNULL(%s,%s) = %s THEN %s WHEN %s='' THEN %s ELSE %s END)";
        return String.format(tagCoalesce, columnName, rawValue, rawValue, replacementValue, columnName, replacementValue, columnName);
    }

    /**
     * Builds the ORDER BY list for a shelf's items and records in itemData what the query has to
     * join. The raw sort items go to ignoredWords, the column ids used go to indexList, and
     * aliased select expressions go to authorWords through addSortColumn. indexList and matchCount
     * are reset first, so aliases restart at sort_1. Items that are 0, unparseable or already in
     * indexList are skipped.
     */
    public static String sortFieldsForInsert(ShelfItemData itemData, long shelfId) {
        String sortExpression = "";
        String sortList = sortOrderText(shelfId);
        itemData.ignoredWords = (sortList.length() == 0 ? "-99" : sortList).split(",");
        itemData.indexList = new ArrayList<Integer>();
        itemData.matchCount = 0;
        for (int i = 0; i < itemData.ignoredWords.length; i++) {
            String sortItem = itemData.ignoredWords[i];
            boolean reverseSort = false;
            if (sortItem.endsWith("-")) {
                reverseSort = true;
                sortItem = sortItem.substring(0, sortItem.length() - 1);
            }
            int sortKey = StringUtil.parseIntOr(sortItem, 0);
            // For the default "-99,2", the -99 fragment adds -99, 10 and 2 to indexList, so the
            // appended "2" is skipped instead of sorting by title twice.
            if (sortKey == 0 || itemData.indexList.contains(sortKey)) continue;
            sortExpression += sortFragment(itemData, sortKey, reverseSort);
        }
        // Each fragment starts with a comma, as in ",sort_1,sort_2 desc"; only the leading comma
        // is dropped.
        if (sortExpression.startsWith(",")) sortExpression = sortExpression.substring(1);
        return sortExpression;
    }

    /**
     * Uses the shelf's own sort, or else the default of pseudo-shelf -3, and always appends "2" so
     * that titles break ties. A shelf sort "4-" yields "4-,2", and a blank default yields "2".
     */
    public static String sortOrderText(long shelvesTag) {
        String popupValue = shelfSortCustom(shelvesTag);
        if (StringUtil.isBlank(popupValue)) popupValue = shelfSortCustom(-3L);
        if (popupValue.length() > 0) popupValue += ",";
        popupValue += "2";
        return popupValue;
    }

    /**
     * -3 goes straight to customSort. Other shelves use their cached state; a shelf not cached yet
     * gets a fresh ShelfOptions that is stored without reading preferences, and an empty key falls
     * back to customSort.
     */
    public static String shelfSortCustom(long shelvesTag) {
        if (shelvesTag != -3L) {
            ShelfOptions state = shelfState(shelvesTag, null);
            if (state != null && state.sortKey != null && state.sortKey.length() > 0) return state.sortKey;
        }
        return customSort;
    }

    /**
     * -2 marks a view mode that was never set; it is reported as -1, as is a missing state.
     */
    public static int shelfViewMode(long shelvesTag) {
        ShelfOptions state = shelfState(shelvesTag, null);
        return state != null && state.viewMode != -2 ? state.viewMode : -1;
    }

    /**
     * Builds the full edit field order. First come the requested ids that are known columns (or
     * the stored column list when nothing is requested), then the rest of the stored column list,
     * then any other known column ids, each once. Request "10,2" with column list "1,2,10,101"
     * gives "10,2,1,101". The result is saved only when it differs from the request, so an empty
     * request always stores the merged list.
     */
    private static void saveFieldList(SharedPreferences prefs, SharedPreferences.Editor editor, String orderList) {
        String emptyList = orderList == null ? "" : orderList;
        String lastList = prefs.getString("pref_column_list", ShelfData.columnOrder);
        ArrayList<String> orderItems = StringUtil.splitToList(orderList == null || orderList.length() == 0 ? lastList : orderList);
        ArrayList<String> lastItems = StringUtil.splitToList(lastList);
        ArrayList<String> fullList = new ArrayList<String>();

        for (int i = 0; i < orderItems.size(); i++) {
            if (isKnownColumn(orderItems.get(i))) fullList.add(orderItems.get(i));
        }
        for (int i = 0; i < lastItems.size(); i++) {
            if (!fullList.contains(lastItems.get(i))) fullList.add(lastItems.get(i));
        }
        for (int i = 0; i < columnIds.length; i++) {
            if (!fullList.contains(columnIds[i])) fullList.add(columnIds[i]);
        }

        String saveList = saveListPref(prefs, "pref_edit_fields_order", editor, emptyList, fullList);

        fieldOrder = StringUtil.splitComma(saveList);
        copyAliases();
    }

    /**
     * An empty id is stored as "EN". The preference is committed before reloadLanguage, so the
     * choice stays saved even if the reload fails.
     */
    public static void setLanguage(final Context context, String languageId) {
        LanguageStrings.language = languageId;
        if (languageId.length() == 0) LanguageStrings.language = "EN";

        SharedPreferences prefs = ShelfSettings.prefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_language", LanguageStrings.language);
        editor.commit();
        reloadLanguage(context);
    }

    /**
     * Order matters: the column names and labels are read from the string table that this load
     * replaces.
     */
    public static void reloadLanguage(Context context) {
        LanguageStrings.loadLanguage(LanguageStrings.language, "[|-Y-|]", "[|-Z-|]", FileHelper.langPath);
        columnNames = columnNamesLower(context);
        loadLabels(context);
    }

    /**
     * Column 0 and -2147483647 mean no filter and give "". Type 3 columns, and column 21 with an
     * empty value, use the flag template, choosing on or off by the column's sign. Otherwise a
     * negative column or a non-empty value uses the value template, and the rest use the plain
     * one. {tag} and {field} both take the label, and an empty non-flag value shows the
     * empty-value text.
     */
    public static String filterDescription(Context context, int column, String value) {
        if (column == 0 || column == -2147483647) return "";
        FieldInfo info = columnInfo(column);
        int kind = info.kind;
        if (kind == 0) return "";
        boolean flagFilter = info.type == 3;
        if (kind == 21 && value.length() == 0) flagFilter = true;
        String template = LanguageStrings.getStringById(context, R.string.filterDescription);
        if (flagFilter) {
            template = column < 0 ? LanguageStrings.getStringById(context, R.string.filterFlagOff)
                    : LanguageStrings.getStringById(context, R.string.filterFlagOn);
        }
        else if (column < 0 || value.length() > 0) {
            template = LanguageStrings.getStringById(context, R.string.filterValue);
        }
        return template.replace("{tag}", info.label).replace("{field}", info.label)
                .replace("{value}", value.length() == 0 && !flagFilter ? LanguageStrings.getStringById(context, R.string.emptyValue) : value);
    }

    /**
     * Shows the stored info message on a countdown and returns null whenever nothing is shown. A
     * new message, compared by its scrambled form, resets the counter to 0. When the repeat key is
     * not yet recorded, the dialog appears on the fifth call (4, 3, 2, 1, 0) and then on every
     * 21st call. "Don't show again" sets the counter to Integer.MAX_VALUE.
     */
    public static AlertDialog infoDialog(final Context context) {
        String displayMsg = SyncHelper.getStoredMessage();
        if (displayMsg.isEmpty()) return null;

        final SharedPreferences prefs = ShelfSettings.prefs(context);
        String hashedMsg = CipherUtil.scramble(displayMsg);
        String saveMsg = prefs.getString("pref_info_msg_displayed_text", "");
        if (!hashedMsg.equalsIgnoreCase(saveMsg)) {
            AppPrefs.putIntPref(context, "pref_info_msg_displayed", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pref_info_msg_displayed_text", hashedMsg);
            editor.apply();
        }
        // The app version is the repeat key: a counter exhausted under the same version restarts
        // at 20 instead of 4.
        if (decrementCounter(context, prefs, "pref_info_msg_displayed", AdManager.appVersion) > 0) return null;

        final DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        };
        final DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                AppPrefs.putIntPref(context, "pref_info_msg_displayed", Integer.MAX_VALUE);
                dialog.dismiss();
            }
        };
        AlertDialog dialog = UiUtils.showAlertDialogWithNegative(context, LanguageStrings.getStringById(context, R.string.infoTitle), displayMsg, 0, LanguageStrings.getStringById(context, R.string.buttonClose), LanguageStrings.getStringById(context, R.string.buttonDontShowAgain), null, noListener, yesListener, null);
        return dialog;
    }

    /**
     * True when a revision newer than the installed versionCode is known (any revision in debug
     * builds) and its countdown is due. The revision number itself is the change marker, so a new
     * revision restarts the counter. The second version field, when present, is the repeat key for
     * decrementCounter.
     */
    public static boolean newVersionAvailable(Context context) {
        String[] versionInfo = AppPrefs.getPrefVersionMsg();
        int latestRev = 0;
        if (versionInfo != null && versionInfo.length > 0) {
            try {
                latestRev = Integer.parseInt(versionInfo[0]);
            }
            catch (Exception ignored) {
                latestRev = 0;
            }
        }
        DebugLog.logDebug("settings", "new version check " + latestRev + "/" + AppInfo.versionCode);
        // 0 covers missing version info, an unparseable revision and a stored 0 alike.
        if (latestRev == 0) return false;
        if (latestRev <= AppInfo.versionCode && !AppInfo.debugMode) return false;

        SharedPreferences prefs = ShelfSettings.prefs(context);
        String hashedMsg = "" + latestRev;
        String saveMsg = prefs.getString("pref_new_version_msg_displayed_text", "");
        if (!saveMsg.equalsIgnoreCase(hashedMsg)) {
            AppPrefs.putIntPref(context, "pref_new_version_msg_displayed", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pref_new_version_msg_displayed_text", hashedMsg);
            editor.apply();
        }
        return decrementCounter(context, prefs, "pref_new_version_msg_displayed", versionInfo.length >= 2 ? versionInfo[1] : "" + latestRev) <= 0;
    }

    /**
     * The stored edit order seeds saveFieldList; given the caller's editor, its write joins that
     * batch.
     */
    private static void loadEditFieldsOrder(SharedPreferences prefs, SharedPreferences.Editor editor) {
        String lastList = prefs.getString("pref_edit_fields_order", "");
        saveFieldList(prefs, editor, lastList);
    }

    /**
     * When networkNotRoaming is set, roaming blocks every mode before the mode is even checked.
     */
    private static boolean networkAllowed(Context context, int networkType) {
        if (networkNotRoaming && NetworkUtils.isRoaming(context)) return false;
        switch (networkType) {
            case 0: return NetworkUtils.isNetworkAvailable(context);
            case 1: return NetworkUtils.isWifiConnected(context);
            case 2: return NetworkUtils.isMobileConnected(context);
            case 3: return false;
            default: return NetworkUtils.isNetworkAvailable(context);
        }
    }

    public static boolean isNetworkActionAllowed(Context context) {
        return ShelfSettings.networkAllowed(context, ShelfSettings.networkActionSearch);
    }

    public static boolean isNetworkBulkAllowed(Context context) {
        return ShelfSettings.networkAllowed(context, ShelfSettings.networkBulkSearch);
    }

    public static boolean isNetworkBackgroundAllowed(Context context) {
        return ShelfSettings.networkAllowed(context, ShelfSettings.networkBackgroundSearch);
    }

    public static boolean isNetworkCloudAllowed(Context context) {
        return ShelfSettings.networkAllowed(context, networkCloudSync);
    }

    /**
     * Copies the stored consent flag and consent date into AdManager; both default to not given.
     */
    protected static void loadGdpr(SharedPreferences prefs) {
        AdManager.personalized = prefs.getBoolean("pref_gdpr_consent_given", false);
        AdManager.pendingId = prefs.getString("pref_gdpr_consent_date", "");
    }

    /**
     * Keeps the text only for an in-range slot whose parsed pair is non-zero and differs from the
     * default; any other in-range slot gets "". Out-of-range slots and null text come back
     * unchanged.
     */
    public static String validColorText(int column, String colorText) {
        if (column >= 0 && column < ShelfData.colorPairCount && colorText != null && !StringUtil.isBlank(colorText)) {
            int[] intVal = TitleParser.parseIntPair(colorText);
            if ((intVal[0] != 0 || intVal[1] != 0) && (intVal[0] != ShelfData.colorPairs[column][0] || intVal[1] != ShelfData.colorPairs[column][1])) return colorText;
            colorText = "";
        }
        return colorText;
    }

    /**
     * Each slot has one "pref_column_colors_<slot>" preference; blank means the default pair.
     */
    private static void loadColumnColors(SharedPreferences prefs) {
        for (int i = 0; i < ShelfData.colorPairCount; i++) {
            String colorText = prefs.getString("pref_column_colors_" + i, "");
            setColumnColors(i, colorText);
        }
    }

    /**
     * Applies the stored web link script to webLookupLinks. Entries are split on one marker and
     * fields on another: [0] command, [1] id, [2] entry spec. Empty entries and "--INF--" headers
     * are skipped. DEL removes the id. ADD and UPD remove it and add a freshly parsed entry, which
     * is dropped if its spec fails to parse. No other command changes the list.
     */
    private static void parseWebLinks() {
        if (itemBuyUri == null || itemBuyUri.length() == 0) return;
        String[] linkList = itemBuyUri.split(Pattern.quote("[|-U-|]"));
        for (int i = 0; i < linkList.length; i++) {
            String linkText = linkList[i];
            if (linkText.length() == 0 || linkText.startsWith("--INF--")) continue;
            String[] linkItems = linkText.split(Pattern.quote("[|-V-|]"));
            if (linkItems.length < 2) continue;
            if (linkItems[0].equalsIgnoreCase("VVV")) {
                linkItems[1].trim().toLowerCase();
            }
            else {
                ShelfEntry parser = findLink(webLookupLinks, linkItems[1]);
                if (linkItems[0].equalsIgnoreCase("DEL")) {
                    if (parser != null) webLookupLinks.remove(parser);
                }
                else if ((linkItems[0].equalsIgnoreCase("ADD") || linkItems[0].equalsIgnoreCase("UPD")) && linkItems.length >= 3) {
                    if (parser != null) webLookupLinks.remove(parser);
                    parser = new ShelfEntry();
                    if (parser.parse(linkItems[2])) webLookupLinks.add(parser);
                }
            }
        }
    }

    /**
     * Applies the stored lookup script to lookupLinks, using the same entry format. VVV sets
     * codeLookupSite, WWW turns SearchTemplates on when its value starts with "t" or "1", and WAG
     * sets the scan mode. CLR empties the list, and the templates are restored at the end. Any
     * other command addresses the entry whose id is field [1].
     */
    private static void parseLookupLinks() {
        if (codeLookupUri == null || codeLookupUri.length() == 0) return;
        String[] linkList = codeLookupUri.split(Pattern.quote("[|-U-|]"));
        boolean clearLinks = false;
        // Records listTwo slots already replaced in this pass, keyed "<sourceId>.<index>", across
        // all entries of the script.
        List<String> checkList = new ArrayList<String>();
        for (int i = 0; i < linkList.length; i++) {
            String linkText = linkList[i];
            if (linkText.length() == 0 || linkText.startsWith("--INF--")) continue;
            String[] linkItems = linkText.split(Pattern.quote("[|-V-|]"));
            if (linkItems.length < 2) continue;
            if (linkItems[0].equalsIgnoreCase("VVV")) {
                codeLookupSite = linkItems[1].trim().toLowerCase();
            }
            else if (linkItems[0].equalsIgnoreCase("WWW")) {
                String enableValue = linkItems[1].trim().toLowerCase();
                boolean enabled = enableValue.startsWith("t") || enableValue.startsWith("1");
                SearchTemplates.enabled = enabled;
            }
            else if (linkItems[0].equalsIgnoreCase("WAG")) {
                ScanSettings.setMode(linkItems[1].trim());
            }
            else if (linkItems[0].equalsIgnoreCase("CLR")) {
                DebugLog.logDebug("SETTINGS", "clear parsers");
                lookupLinks.clear();
                clearLinks = true;
            }
            else {
                ShelfEntry parser = findLink(lookupLinks, linkItems[1]);
                // An unknown id can only be created by ADD with a spec that parses. An ADD for an
                // id that is already present is ignored, so ADD never overwrites.
                if (parser == null) {
                    if (!linkItems[0].equalsIgnoreCase("ADD") || linkItems.length < 3) continue;
                    parser = new ShelfEntry();
                    if (!parser.parse(linkItems[2]) || parser.rawId.equalsIgnoreCase("4_ggbooks")) continue;
                    lookupLinks.add(parser);
                }
                else if (linkItems[0].equalsIgnoreCase("ADD")) continue;
                // For an existing entry, DEL removes it. UPD needs five fields: [2] kind of
                // change, [3] key, [4] value; the value is also parsed as a ShelfRule for the rule
                // slots.
                if (linkItems[0].equalsIgnoreCase("DEL")) {
                    lookupLinks.remove(parser);
                }
                else if (linkItems[0].equalsIgnoreCase("UPD") && linkItems.length >= 5) {
                    String typeValue = linkItems[2];
                    String keyValue = linkItems[3];
                    ShelfRule filter = new ShelfRule();
                    filter.parse(linkItems[4]);
                    // T renames the entry. M with FLAG replaces the text and calls forceUpdate,
                    // ignoring empty values. M with ROOT sets a single option from the rule's
                    // value. M with SEARCH, 5, 17 or 2 sets one fixed rule slot.
                    if (typeValue.equalsIgnoreCase("T")) parser.name = linkItems[4];
                    else if (typeValue.equalsIgnoreCase("M")) {
                        if (keyValue.equalsIgnoreCase("FLAG")) {
                            if (linkItems[4].length() > 0) {
                                parser.text = linkItems[4];
                                parser.forceUpdate();
                            }
                        }
                        else if (keyValue.equalsIgnoreCase("ROOT")) {
                            if (filter.value.length() > 0) {
                                parser.options = new String[] {filter.value};
                            }
                        }
                        else if (keyValue.equalsIgnoreCase("SEARCH")) parser.rules.primaryValue = filter;
                        else if (keyValue.equalsIgnoreCase("5")) parser.rules.tertiaryValue = filter;
                        else if (keyValue.equalsIgnoreCase("17")) parser.rules.quaternaryValue = filter;
                        else if (keyValue.equalsIgnoreCase("2")) parser.rules.secondaryValue = filter;
                    }
                    else {
                        // B writes listOne at the index in [3]. A missing, non-numeric or
                        // out-of-range index appends instead: length 3 with "7" grows the array to
                        // 4, with the rule last.
                        int keyIndex = -1;
                        if (typeValue.equalsIgnoreCase("B")) {
                            try { keyIndex = Integer.parseInt(keyValue); }
                            catch (Exception ignored) { }
                            if (keyIndex >= 0 && keyIndex < parser.rules.listOne.length) {
                                parser.rules.listOne[keyIndex] = filter;
                                continue;
                            }
                            ShelfRule[] listOne = new ShelfRule[parser.rules.listOne.length + 1];
                            for (int j = 0; j < parser.rules.listOne.length; j++) {
                                listOne[j] = parser.rules.listOne[j];
                            }
                            listOne[listOne.length - 1] = filter;
                            parser.rules.listOne = listOne;
                            continue;
                        }
                        // F replaces the first listTwo rule whose type equals key [3] and that was
                        // not already replaced in this pass; otherwise it appends. With listTwo
                        // types [4, 4], three F entries keyed "4" fill slots 0 and 1, then append
                        // slot 2.
                        if (typeValue.equalsIgnoreCase("F")) {
                            String checkKey = parser.sourceId + ".";
                            for (int j = 0; j < parser.rules.listTwo.length; j++) {
                                if (!checkList.contains(checkKey + j) && keyValue.equalsIgnoreCase("" + parser.rules.listTwo[j].type)) {
                                    keyIndex = j;
                                    break;
                                }
                            }
                            if (keyIndex >= 0) {
                                parser.rules.listTwo[keyIndex] = filter;
                                checkList.add(checkKey + keyIndex);
                            }
                            else {
                                ShelfRule[] listTwo = new ShelfRule[parser.rules.listTwo.length + 1];
                                for (int j = 0; j < parser.rules.listTwo.length; j++) {
                                    listTwo[j] = parser.rules.listTwo[j];
                                }
                                listTwo[listTwo.length - 1] = filter;
                                checkList.add(checkKey + (listTwo.length - 1));
                                parser.rules.listTwo = listTwo;
                            }
                        }
                    }
                }
            }
        }
        if (clearLinks) {
            // restore template parsers that the cleared list no longer holds
            String templateList = SearchTemplates.buildSearchConfig();
            String[] linkArray = templateList.split(Pattern.quote("[|-X-|]"));
            for (int i = 0; i < linkArray.length; i++) {
                ShelfEntry entry = new ShelfEntry();
                if (!entry.parse(linkArray[i])) continue;
                // Only templates whose ids are absent, that are not marked for deletion and that
                // match the current shelf types come back.
                if (findLink(lookupLinks, entry.rawId) == null && !entry.pcDelete && entry.hasAnyType(AppPrefs.shelfTypeIds)) {
                    DebugLog.logDebug("SETTINGS", "adding code only parser " + entry.rawId + " " + entry.text);
                    lookupLinks.add(entry);
                }
            }
        }
    }

    /**
     * The upgrade flag is cleared together with the value, and copyAliases refreshes
     * compactShelves.
     */
    public static void setCompactViews(Context context, boolean value) {
        SharedPreferences prefs = ShelfSettings.prefs(context);
        compactViews = value;
        compactViewsUpgrade = false;
        copyAliases();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_compact_views", value);
        editor.putBoolean("pref_compact_views_upgrade", false);
        editor.commit();
    }

    /**
     * Same pattern; copyAliases refreshes showButtonBar.
     */
    public static void setActionBar(Context context, boolean value) {
        SharedPreferences prefs = ShelfSettings.prefs(context);
        actionBar = value;
        actionBarUpgrade = false;
        copyAliases();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_action_bar", value);
        editor.putBoolean("pref_action_bar_upgrade", false);
        editor.commit();
    }

    /**
     * Same pattern; sound has no alias, so there is no copyAliases call.
     */
    public static void setSoundEnabled(Context context, boolean value) {
        SharedPreferences prefs = ShelfSettings.prefs(context);
        soundEnabled = value;
        soundEnabledUpgrade = false;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_sound_enabled", value);
        editor.putBoolean("pref_sound_enabled_upgrade", false);
        editor.commit();
    }

    /**
     * Both scripts pass loadStoredLink's check before reloadLinks(true) rebuilds the lists from
     * them.
     */
    public static void loadLinks(SharedPreferences prefs) {
        codeLookupUri = loadStoredLink(prefs, "pref_code_lookup_uri");
        itemBuyUri = loadStoredLink(prefs, "pref_item_buy_uri");
        reloadLinks(true, null);
    }

    /**
     * Accepts stored text that is empty, or that is at least 10 characters long and starts with
     * "--INF--" (the && binds before the ||). Anything else erases the preference and yields "".
     * The accepted value is then written back through AppPrefs.putEncodedPref.
     */
    public static String loadStoredLink(SharedPreferences prefs, String uriKey) {
        String result = "";
        String stored = CipherUtil.unscrambleIfPrefixed(prefs.getString(uriKey, ""));
        if (stored.length() >= 10 && stored.startsWith("--INF--") || stored.isEmpty()) {
            result = stored;
        }
        else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(uriKey, "");
            editor.commit();
        }
        AppPrefs.putEncodedPref(prefs, uriKey, result);
        return result;
    }

    /**
     * Clears both scripts in preferences and in memory, then rebuilds both lists from the built-in
     * templates alone.
     */
    public static void clearWebLinks(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putString("pref_code_lookup_uri", "");
        editor.putString("pref_item_buy_uri", "");
        editor.commit();
        codeLookupUri = "";
        itemBuyUri = "";
        lookupLinks.clear();
        webLookupLinks.clear();
        reloadLinks(true, null);
    }

    /**
     * Font setup runs on its own thread, so initAll returns without waiting for it.
     */
    public static void runInitBackground(final Context context) {
        Thread myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadEmojiFonts(context);
            }
        });
        myThread.start();
    }

    /**
     * Builds a FontRequest for the downloadable emoji font, using the certificate array from
     * resources; any exception is only logged.
     */
    public static void loadEmojiFonts(Context context) {
        try {
            context.getApplicationContext();
            new FontRequest(
                    "com.google.android.gms.fonts",
                    "com.google.android.gms",
                    "Noto Color Emoji Compat",
                    R.array.fontCertificates);
        }
        catch (Exception e) { DebugLog.logDebug("init", "emoji fonts failed: " + e.getMessage()); }
    }

    /**
     * An existing entry is returned untouched and the arguments are ignored; only a new entry
     * takes the label, count and flags given.
     */
    public static FieldInfo columnInfoOrAdd(int column, String columnLabel, int maxCount, boolean enabled, boolean searchable) {
        FieldInfo info = columnInfos.get(column);
        if (info == null) {
            info = new FieldInfo(column, maxCount, enabled, searchable, 1, 0, 0, columnLabel, 0);
            columnInfos.put(column, info);
        }
        return info;
    }

    /**
     * The first copy for an id wins, and later calls return the cached entry, so the changes
     * initColumnPrefs makes to it carry over to later calls.
     */
    public static FieldInfo copyFieldInfo(int column, FieldInfo other) {
        FieldInfo info = columnInfos.get(column);
        if (info == null) {
            info = new FieldInfo(other);
            columnInfos.put(column, info);
        }
        return info;
    }

    /**
     * Cached state is returned as it is. A new state is cached unless the id is -3, and it is
     * filled from preferences only when prefs is non-null; for -3 every call builds a fresh
     * object.
     */
    private static ShelfOptions shelfState(long shelvesTag, SharedPreferences prefs) {
        ShelfOptions optionGroup;
        if (shelfStates.containsKey(shelvesTag)) optionGroup = shelfStates.get(shelvesTag);
        else {
            optionGroup = new ShelfOptions(shelvesTag);
            if (shelvesTag != -3L) shelfStates.put(shelvesTag, optionGroup);
            if (prefs != null) loadShelfState(optionGroup, shelvesTag, prefs);
        }
        return optionGroup;
    }

    /**
     * Normalizes a favourite's shelf. A name meaning all shelves, in any accepted spelling, with a
     * positive id deletes that lookup entry and stores -1. A named favourite with a positive id is
     * remapped: the unshelved name to 0, the search label to -2 (deleting the old entry), and any
     * other name to its current id. An unnamed favourite with a positive id takes its name from
     * the store.
     */
    private static void applyFavouriteShelf(Context context, SharedPreferences prefs, int slot, FavoriteSpec state) {
        String shelvesText = LanguageStrings.getStringById(context, R.string.labelShelves);
        String allText = LanguageStrings.getStringById(context, R.string.labelAll);
        boolean allSelected = state.shelfName.equalsIgnoreCase("All " + shelvesText) ||
                state.shelfName.equalsIgnoreCase("All " + shelvesText) ||
                state.shelfName.equalsIgnoreCase("All " + shelvesText.toLowerCase()) ||
                state.shelfName.equalsIgnoreCase(allText + " " + shelvesText) ||
                state.shelfName.equalsIgnoreCase(allText + " " + shelvesText.toLowerCase()) ||
                state.shelfName.equalsIgnoreCase("All Shelves") ||
                state.shelfName.equalsIgnoreCase(LanguageStrings.getStringById(context, R.string.labelAllShelves));
        if (state.shelfId > 0L && allSelected) {
            LookupStore.deleteItem(context, state.shelfId, 1);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("pref_shelf_favourite_shelf_" + slot, -1L);
            editor.commit();
            state.shelfId = -1L;
        }

        // For filter -2147483647, a non-negative id is written to preferences as -1.
        if (state.filterType == -2147483647) {
            if (state.shelfId >= 0L) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("pref_shelf_favourite_shelf_" + slot, -1L);
                editor.commit();
            }
        }
        else if (!StringUtil.isBlank(state.shelfName)) {
            if (state.shelfId > 0L) {
                long deleteId = 0L;
                if (state.shelfName.equalsIgnoreCase(LanguageStrings.getStringById(context, R.string.labelUnshelved)) ||
                        state.shelfName.equalsIgnoreCase("unshelved")) {
                    deleteId = state.shelfId;
                    state.shelfId = 0L;
                }
                if (state.shelfName.equalsIgnoreCase(searchLabel) || state.shelfName.equalsIgnoreCase("Search")) {
                    deleteId = state.shelfId;
                    state.shelfId = -2L;
                }
                // Only the unshelved and search cases delete the old entry; a name the store finds
                // under a different id just updates the stored id.
                if (deleteId > 0L) {
                    LookupStore.deleteItem(context, deleteId, 1);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("pref_shelf_favourite_shelf_" + slot, state.shelfId);
                    editor.commit();
                } else {
                    long itemShelf = LookupStore.findValueId(context, state.shelfName, 1, true);
                    if (itemShelf > 0L && itemShelf != state.shelfId) {
                        state.shelfId = itemShelf;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("pref_shelf_favourite_shelf_" + slot, itemShelf);
                        editor.commit();
                    }
                }
            }
        }
        else if (state.shelfId > 0L) {
            String itemShelf = LookupStore.getValueText(context, state.shelfId);
            if (!StringUtil.isBlank(itemShelf) && !itemShelf.equals(state.shelfName)) {
                state.shelfName = itemShelf;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("pref_shelf_favourite_shelf_name_" + slot, itemShelf);
                editor.commit();
            }
        }
    }

    /**
     * Reads the slot from preferences on every call and normalizes it along the way.
     */
    public static FavoriteSpec getFavourite(Context context, int slot) {
        return favouriteFor(slot, context);
    }

    /**
     * Loads the slot first, which also normalizes the stored values. It then overwrites the slot
     * with the trimmed arguments, normalizes those, and writes all six slot preferences in one
     * commit.
     */
    public static void saveFavourite(Context context, int slot, int screen, long shelvesTag, String shelfName, int filterType, boolean randomize, String query) {
        SharedPreferences prefs = prefs(context);
        FavoriteSpec state = loadFavourite(context, slot, prefs);
        state.screen = screen;
        state.shelfId = shelvesTag;
        state.shelfName = shelfName;
        state.filterType = filterType;
        state.query = query.trim();
        state.randomize = randomize;

        applyFavouriteShelf(context, prefs, slot, state);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_shelf_favourite_screen_" + slot, state.screen);
        editor.putLong("pref_shelf_favourite_shelf_" + slot, state.shelfId);
        editor.putString("pref_shelf_favourite_shelf_name_" + slot, state.shelfName);
        editor.putInt("pref_shelf_favourite_filter_" + slot, state.filterType);
        editor.putString("pref_shelf_favourite_search_" + slot, state.query);
        editor.putBoolean("pref_shelf_favourite_random_" + slot, state.randomize);
        editor.commit();
    }

    /**
     * loadShelfSortKey also migrates an old numeric sort; a view mode of -2 means unset.
     */
    private static void loadShelfState(ShelfOptions scanState, long shelvesTag, SharedPreferences prefs) {
        scanState.sortKey = loadShelfSortKey(prefs, null, shelvesTag);
        scanState.viewMode = prefs.getInt("pref_shelf_view_" + shelvesTag, -2);
    }

    public static void resetFavourite(Context context, int slot) {
        saveFavourite(context, slot, 0, 0L, "", 0, false, "");
    }

    /**
     * Shelves other than -3 get their own sort. The default sort is committed and mirrored to
     * defaultSortOrder, and observers of the item URI are notified.
     */
    public static void setSortForShelf(Context context, long shelvesTag, String sortKey) {
        final SharedPreferences prefs = prefs(context);
        if (shelvesTag != -3L) {
            saveShelfSort(context, shelvesTag, sortKey);
            return;
        }
        DebugLog.logDebug("SORT", "set default sort " + sortKey);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_sort_item_custom", sortKey);
        editor.commit();
        customSort = sortKey;
        copyAliases();
        context.getContentResolver().notifyChange(ShelfContentProvider.itemUri, null);
    }

    /**
     * For an uncached shelf, shelfState with prefs loads the state from preferences before the
     * mode overwrites it; for -3 only the preference outlives the call.
     */
    public static void setShelfViewMode(Context context, long shelvesTag, int viewMode) {
        SharedPreferences prefs = ShelfSettings.prefs(context);
        ShelfOptions optionGroup = shelfState(shelvesTag, prefs);
        optionGroup.viewMode = viewMode;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_shelf_view_" + shelvesTag, viewMode);
        editor.commit();
    }

    /**
     * setSortForShelf routes -3 away from here, because that shelf's key is
     * "pref_sort_item_custom", not "pref_shelf_sort_custom_-3".
     */
    public static void saveShelfSort(Context context, long shelvesTag, String sortKey) {
        final SharedPreferences prefs = prefs(context);
        ShelfOptions state = shelfState(shelvesTag, prefs);
        state.sortKey = sortKey;
        DebugLog.logDebug("SORT", "set shelf sort " + shelvesTag + "=" + sortKey);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_shelf_sort_custom_" + shelvesTag, sortKey);
        editor.commit();
    }

    /**
     * Runs the database clean-up at most once every 72 hours unless alwaysRun is set. The due time
     * is the stored "pref_vacuum_date" plus 72 hours, so a stamp at hour 0 is due from hour 72.
     * With no date, or one that does not parse, the time stays one second in the past, so the
     * clean-up is due. The new stamp is committed before the run, so a failed run waits for the
     * next window.
     */
    public static void runVacuumIfDue(SharedPreferences sharedPrefs, Context context, boolean alwaysRun, boolean asyncTask) {
        SharedPreferences prefs = sharedPrefs;
        String vacuumDate = null;
        try {
            if (prefs == null) prefs = prefs(context);
            vacuumDate = prefs.getString("pref_vacuum_date", "");
        }
        catch (Exception eb) { }

        Calendar vacuumCal = DateUtil.currentCalendar();
        vacuumCal.add(Calendar.SECOND, -1);
        Calendar currentCal = DateUtil.currentCalendar();
        final ShelfDatabaseManager db;
        try {
            if (vacuumDate != null && vacuumDate.length() > 0) {
                try {
                    vacuumCal.setTime(DateUtil.dateTimeFormat.parse(vacuumDate));
                    vacuumCal.add(Calendar.HOUR, 72);
                }
                catch (Exception ignored) { }
            }
            // Equal times count as not yet due, because before() is strict.
            if (!vacuumCal.before(currentCal) && !alwaysRun) return;
            String nowDate = DateUtil.dateTimeFormat.format(currentCal.getTime());
            if (prefs != null) {
                try {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("pref_vacuum_date", nowDate);
                    editor.commit();
                } catch (Exception ignored) { }
            }
            db = new ShelfDatabaseManager(context);
            // asyncTask runs the clean-up on a new thread and returns at once; otherwise it runs
            // below on the caller's thread. Errors in either path are not passed back to the
            // caller.
            if (asyncTask) {
                final Thread vacuumThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runVacuum(db);
                        }
                        catch (Exception eb) { }
                    }
                });
                vacuumThread.start();
                return;
            }
        }
        catch (Exception eb) {
            DebugLog.logError("DB VACUUM CHECK", "error: " + eb.getMessage());
            return;
        }
        try {
            runVacuum(db);
        }
        catch (Exception ignored) { }
    }

    /**
     * Delegates to clearShelfData; any failure is logged and swallowed.
     */
    private static void runVacuum(ShelfDatabaseManager db) {
        try {
            db.clearShelfData();
        }
        catch (Exception eb) {
            DebugLog.logError("DB VACUUM", "Error: " + eb.getMessage());
        }
    }

    /**
     * Returns the shared array itself, which saveFieldList replaces on each call.
     */
    public static String[] getFieldOrder(Context context) {
        return fieldOrder;
    }

    // counts down on each call; when exhausted restarts at 4 for a new version or 20 for a repeated one
    private static int decrementCounter(Context context, SharedPreferences prefs, String keyName, String appVersion) {
        SharedPreferences.Editor editor = prefs.edit();
        int counter = prefs.getInt(keyName, 0);
        // A positive count just drops by one, so 3 becomes 2. At 0 the "<name>_REPEAT" key
        // decides: if it equals appVersion the count restarts at 20, otherwise at 4 and the
        // version is recorded. Callers treat a return of 0 as due.
        if (counter > 0) counter--;
        else if (prefs.getString(keyName + "_REPEAT", "").equalsIgnoreCase(appVersion)) counter = 20;
        else {
            counter = 4;
            editor.putString(keyName + "_REPEAT", appVersion);
        }
        DebugLog.logDebug("settings", "decreased " + keyName + " to " + counter);
        editor.putInt(keyName, counter);
        editor.commit();
        return counter;
    }

    /**
     * Brings stored preferences up to the current layout. Each numbered block runs only when
     * dataVersion equals its number and then increments it, so blocks run in sequence from the
     * stored version: stored 50 runs 50, 51, 52 and 53 and ends at 54. Version 0 writes the
     * defaults and sets firstRun. The blocks guarded by !firstRun, which fix the data of existing
     * installs, are then skipped on a fresh install.
     */
    public static void upgradePrefs(Context context, boolean firstRun) {
        SharedPreferences prefs;
        try {
            prefs = prefs(context);
        }
        catch (Exception eb) {
            return;
        }
        DebugLog.logWarning("INIT PREF", "initialize prefs");
        final SharedPreferences.Editor editor = prefs.edit();

        int storedVersion = prefs.getInt("pref_data_version", 0);
        // Column preferences are aligned with the presets before any version block runs, using the
        // stored version so that version 0 rewrites every preset.
        initColumnPrefs(context, storedVersion, prefs, editor);

        int dataVersion;
        boolean prefsChanged;
        if (storedVersion == 0) {
            dataVersion = storedVersion + 1;
            DebugLog.logWarning("INIT PREF", "version 0");
            AppPrefs.putDefaults(editor);
            editor.putString("pref_code_lookup_uri", "");
            editor.putString("pref_item_buy_uri", "");
            editor.putBoolean("pref_clean_caps", true);
            editor.putBoolean("pref_clean_remove_words", true);
            editor.putBoolean("pref_large_images", false);
            editor.putBoolean("pref_always_title_search", false);
            editor.putBoolean("pref_set_wanted", false);
            editor.putBoolean("pref_set_owned", false);
            editor.putBoolean("pref_set_viewed", false);
            editor.putBoolean("pref_clean_caps_series", true);
            editor.putBoolean("pref_reverse_contributors", false);
            editor.putString("pref_default_format", "");
            editor.putString("pref_series_reduce_list", seriesReduceDefault);
            editor.putBoolean("pref_show_list_images", true);
            editor.putBoolean("pref_show_images_in_gallery", false);
            editor.putBoolean("pref_force_isbn", false);
            editor.putBoolean("pref_force_upc", false);
            editor.putBoolean("pref_force_list", false);
            editor.putBoolean("pref_type_upc_extra", true);
            editor.putBoolean("pref_scan_to_clip", true);
            editor.putBoolean("pref_long_search_delay", false);
            editor.putBoolean("pref_any_file_app", false);
            editor.putBoolean("pref_always_keep_images", true);
            editor.putString("pref_password", "");
            editor.putInt("pref_scan_override", 3);
            editor.putBoolean("pref_large_description_field", false);
            editor.putBoolean("pref_tag_icons", true);
            editor.putBoolean("pref_fast_restore", true);
            editor.putInt("pref_autofocus_delay", 0);
            editor.putBoolean("pref_clean_upper", false);
            editor.putBoolean("pref_viewed_not_owned", true);
            editor.putInt("pref_display_shelf_total", 0);
            editor.putInt("pref_display_total_field", 0);
            editor.putString("pref_prefix_sequence", "1");
            editor.putBoolean("pref_detect_scan_00", false);
            editor.putInt("pref_scan_duplicates", 0);
            editor.putBoolean("pref_hide_shelf_totals", false);
            editor.putBoolean("pref_hide_unshelved", true);
            editor.putBoolean("pref_action_bar_upgrade", false);
            editor.putBoolean("pref_sound_enabled_upgrade", false);
            editor.putBoolean("pref_compact_views_upgrade", false);
            editor.putBoolean("pref_compact_views", true);
            firstRun = true;
            prefsChanged = true;
        }
        else {
            prefsChanged = false;
            dataVersion = storedVersion;
        }

        if (dataVersion == 1) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 1");
            editor.putBoolean("pref_any_file_app", true);
            editor.putInt("pref_scan_override", 3);
            prefsChanged = true;
        }
        if (dataVersion == 2) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 2");
            editor.putString("pref_code_lookup_uri", "");
            editor.putString("pref_item_buy_uri", "");
            prefsChanged = true;
        }
        if (dataVersion == 3) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 3");
            editor.putString("pref_autostart_screen", "0");
            editor.putBoolean("pref_display_quicklist_2", true);
            editor.putString("pref_locales_list", "");
            editor.putInt("pref_field_layout_item_0", 10);
            editor.putInt("pref_field_layout_item_1", 1);
            editor.putInt("pref_field_layout_item_2", 4);
            editor.putInt("pref_field_layout_item_3", 15);
            editor.putInt("pref_field_layout_item_4", 2);
            editor.putInt("pref_field_layout_item_column_0", 1);
            editor.putInt("pref_field_layout_item_column_1", 1);
            editor.putInt("pref_field_layout_item_column_2", 1);
            editor.putInt("pref_field_layout_item_column_3", 1);
            editor.putInt("pref_field_layout_item_column_4", 1);
            for (int i = 0; i < favourites.length; i++) {
                editor.putInt("pref_shelf_favourite_screen_" + i, 0);
                editor.putLong("pref_shelf_favourite_shelf_" + i, 0L);
                editor.putString("pref_shelf_favourite_shelf_name_" + i, "");
                editor.putInt("pref_shelf_favourite_filter_" + i, 0);
                editor.putString("pref_shelf_favourite_search_" + i, "");
                editor.putBoolean("pref_shelf_favourite_random_" + i, false);
            }
            prefsChanged = true;
        }
        if (dataVersion == 4) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 4");
            editor.putInt("pref_backup_interval", 7);
            editor.putInt("pref_backup_keep_history", 3);
            editor.putBoolean("pref_backup_notification", true);
            prefsChanged = true;
        }
        if (dataVersion == 5) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 5");
            editor.putInt("pref_network_background_search", 0);
            editor.putInt("pref_network_bulk_search", 0);
            editor.putInt("pref_network_action_search", 0);
            editor.putBoolean("pref_network_not_roaming", true);
            prefsChanged = true;
        }
        if (dataVersion == 6) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 6");
            editor.putString("pref_sort_item_custom", "-99");
            prefsChanged = true;
        }
        if (dataVersion == 7) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 7");
            editor.putBoolean("pref_exclude_wanted_total", false);
            prefsChanged = true;
        }
        if (dataVersion == 8) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 8");
            editor.putBoolean("pref_sync_timeout", false);
            prefsChanged = true;
        }
        if (dataVersion == 9) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 9");
            editor.putBoolean("pref_connect_wifi_only", false);
            editor.putBoolean("pref_bluetooth_discover", true);
            prefsChanged = true;
        }
        if (dataVersion == 10) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 10");
            editor.putBoolean("pref_update_viewed_date", true);
            editor.putString("pref_main_theme", "");
            prefsChanged = true;
        }
        if (dataVersion == 11) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 11");
            editor.putBoolean("pref_clean_end_text", true);
            prefsChanged = true;
        }
        if (dataVersion == 12) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 12");
            // Only existing installs have their alternate storage path reset.
            if (!firstRun) editor.putString("pref_alt_sdcard_path", "");
            prefsChanged = true;
        }
        if (dataVersion == 13) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 13");
            editor.putString("pref_custom_export_fields", "");
            prefsChanged = true;
        }
        if (dataVersion == 14) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 14");
            editor.putBoolean("pref_expand_images", true);
            prefsChanged = true;
        }
        if (dataVersion == 15) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 15");
            editor.putString("pref_edit_fields_order", "");
            // Custom columns from 101 up that exist only as named, typed preferences are appended
            // to the stored column list.
            appendCustomColumns(prefs, editor);
            prefsChanged = true;
        }
        if (dataVersion == 16) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 16");
            editor.putBoolean("pref_connect_all_apps", false);
            prefsChanged = true;
        }
        if (dataVersion == 17) {
            dataVersion++;
            // Existing installs on scan mode 2 move to 3.
            if (!firstRun && prefs.getInt("pref_scan_override", defaultScanOverride) == 2) {
                editor.putInt("pref_scan_override", 3);
            }
            prefsChanged = true;
        }
        if (dataVersion == 18) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 18");
            // Shelf type 4 keeps two-part codes at "0"; every other type stores "-1" and also
            // turns off the UPC extra option.
            if (AppPrefs.shelfType == 4) editor.putString("pref_two_part_codes", "0");
            else {
                editor.putString("pref_two_part_codes", "-1");
                editor.putBoolean("pref_type_upc_extra", false);
            }
            prefsChanged = true;
        }
        if (dataVersion == 19) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 19");
            editor.putString("pref_language", "EN");
            prefsChanged = true;
        }
        if (dataVersion == 20) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 20");
            // Acts only when no image location was ever stored: existing installs are flagged with
            // "pref_clean_install", and mode 4 is saved and applied at once through setupPaths.
            // The backup interval is rewritten with its own stored value, defaulting to 7.
            if (prefs.getInt("pref_images_location", -1) == -1) {
                if (!firstRun) editor.putBoolean("pref_clean_install", true);
                editor.putInt("pref_images_location", 4);
                FileHelper.storageMode = 4;
                FileHelper.setupPaths(context);
            }
            editor.putInt("pref_backup_interval", prefs.getInt("pref_backup_interval", 7));
            prefsChanged = true;
        }
        if (dataVersion == 21) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 21");
            // This clean-up runs straight away, outside the editor batch.
            LookupStore.cleanAllColumns(context);
            prefsChanged = true;
        }
        if (dataVersion == 22) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 22");
            editor.putBoolean("pref_all_number_inputs", false);
            prefsChanged = true;
        }
        if (dataVersion == 23) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 23");
            if (!firstRun) {
                // Derives a folder name from the app name. "Book Library" lowercases to "book
                // library"; removing "shelf" and "library" leaves "book ", and appending "shelf"
                // gives "book shelf". The name is stored only when it differs from the old one and
                // the folder exists in storage; otherwise "" is stored.
                String oldFolder = AppInfo.appNameFull.toLowerCase();
                String newFolder = AppInfo.appNameFull.toLowerCase().replace("shelf", "").replace("library", "") + "shelf";
                editor.putString("pref_alt_sdcard_folder",
                        !newFolder.equalsIgnoreCase(oldFolder)
                        && FileHelper.fileExists(FileHelper.joinPath(FileHelper.getStorageRoot(), newFolder)) ? newFolder : "");
            }
            prefsChanged = true;
        }
        if (dataVersion == 24) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 24");
            editor.putInt("pref_field_layout_item_4", 2);
            editor.putInt("pref_field_layout_item_column_4", 1);
            prefsChanged = true;
        }
        if (dataVersion == 25) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 25");
            prefsChanged = true;
        }
        if (dataVersion == 26) {
            dataVersion++;
        }
        if (dataVersion == 27) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 27");
            // Raises stored counts for built-in columns 10, 15, 19, 12, 18 and 25 to their preset
            // levels.
            adjustColumnCount(prefs, editor, 10, ShelfData.presets);
            adjustColumnCount(prefs, editor, 15, ShelfData.presets);
            adjustColumnCount(prefs, editor, 19, ShelfData.presets);
            adjustColumnCount(prefs, editor, 12, ShelfData.presets);
            adjustColumnCount(prefs, editor, 18, ShelfData.presets);
            adjustColumnCount(prefs, editor, 25, ShelfData.presets);
            prefsChanged = true;
        }
        if (dataVersion == 28) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 28");
            editor.putBoolean("pref_large_images", true);
            editor.putBoolean("pref_any_file_app", false);
            editor.putBoolean("pref_bluetooth_discover", false);
            editor.putBoolean("pref_show_images_in_gallery", false);
            prefsChanged = true;
        }
        if (dataVersion == 29) {
            dataVersion++;
        }
        if (dataVersion == 30) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 30");
            editor.putBoolean("pref_action_bar", false);
            prefsChanged = true;
        }
        if (dataVersion == 31) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 31");
            editor.putInt("pref_network_cloud_sync", 2);
            editor.putBoolean("pref_cloud_sync_enabled", true);
            prefsChanged = true;
        }
        if (dataVersion == 32) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 32");
            editor.putBoolean("pref_display_quicklist_3", true);
            prefsChanged = true;
        }
        if (dataVersion == 33) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 33");
            editor.putBoolean("pref_menu_text_only", false);
            prefsChanged = true;
        }
        if (dataVersion == 34) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 34");
            editor.putBoolean("pref_display_items_indexer", true);
            prefsChanged = true;
        }
        if (dataVersion == 35) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 35");
            editor.putBoolean("pref_scan_any_code", false);
            prefsChanged = true;
        }
        if (dataVersion == 36) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 36");
            // Only installs upgraded from a stored version above 3 get columns 29 and 30 hidden.
            if (!firstRun && storedVersion > 3) {
                editor.putBoolean("pref_column_visible_29", false);
                editor.putBoolean("pref_column_visible_30", false);
            }
            prefsChanged = true;
        }
        if (dataVersion == 37) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 37 - clean up zero num");
            if (!firstRun) {
                // Background data clean-ups start only on existing installs, where old data can be
                // present.
                new DataUpgrader(context).updateZeroNumsInBackground(true);
            }
            prefsChanged = true;
        }
        if (dataVersion == 38) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 38 - clean up no modified ts");
            if (!firstRun) {
                new DataUpgrader(context).updateModifiedDateInBackground();
            }
            prefsChanged = true;
        }
        if (dataVersion == 39) {
            dataVersion++;
            // Given an editor and no context, setRunUtf8 only queues "pref_run_utf8"; the commit
            // comes with the version number below. The run-clean and drive-clean steps work the
            // same way.
            if (!firstRun) setRunUtf8(true, editor, null);
            prefsChanged = true;
        }
        if (dataVersion == 40) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 40 - keep zeros");
            editor.putBoolean("pref_keep_zeros", false);
            prefsChanged = true;
        }
        if (dataVersion == 41) {
            dataVersion++;
            if (!firstRun) setRunUtf8(true, editor, null);
            prefsChanged = true;
        }
        if (dataVersion == 42) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 42 - fav 2/3");
            editor.putBoolean("pref_display_favourites_2", false);
            editor.putBoolean("pref_display_favourites_3", false);
            prefsChanged = true;
        }
        if (dataVersion == 43) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 43 - utf 8 fix all");
            if (!firstRun) setRunUtf8(true, editor, null);
            prefsChanged = true;
        }
        if (dataVersion == 44) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 44 - skip");
            prefsChanged = true;
        }
        if (dataVersion == 45) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 45 - sound");
            if (!firstRun) {
                editor.putBoolean("pref_sound_enabled", false);
                editor.putBoolean("pref_sound_enabled_upgrade", true);
            }
            prefsChanged = true;
        }
        if (dataVersion == 46) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 46 - skip");
        }
        if (dataVersion == 47) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 47 - force lists");
            editor.putBoolean("pref_force_list", false);
            prefsChanged = true;
        }
        if (dataVersion == 48) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 48 - skip");
        }
        if (dataVersion == 49) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 49 - clean");
            if (!firstRun) setRunClean(true, editor, null);
            prefsChanged = true;
        }
        if (dataVersion == 50) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 50 - backups on/off");
            editor.putBoolean("pref_device_backup_enabled", true);
            editor.putBoolean("pref_drive_backup_enabled", true);
            prefsChanged = true;
        }
        if (dataVersion == 51) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 51 - drive clean");
            if (!firstRun) setNeedDriveClean(true, editor, null);
            prefsChanged = true;
        }
        if (dataVersion == 52) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 52 - series clean");
            editor.putBoolean("pref_clean_remove_words_series", false);
            prefsChanged = true;
        }
        if (dataVersion == 53) {
            dataVersion++;
            DebugLog.logWarning("INIT PREF", "version 53 - no cap words");
            // noCapWords comes from the language strings through loadLabels.
            editor.putString("pref_clean_no_cap_words", noCapWords);
            prefsChanged = true;
        }

        // debug builds re-run the latest upgrade step each start
        if (AppInfo.debugMode) dataVersion--;
        DebugLog.logWarning("INIT PREF", "prefs version " + dataVersion + " updated " + prefsChanged);
        // A stored version of 54 runs no block and writes nothing here in a release build.
        if (prefsChanged || dataVersion != storedVersion) {
            editor.putInt("pref_data_version", dataVersion);
            editor.commit();
        }

        // Columns are re-read after the commit so the upgraded values apply; the final commit
        // saves what syncColumnsFromPrefs queued, such as the edit field order.
        syncColumnsFromPrefs(context, prefs, editor);
        editor.commit();
    }

    /**
     * Returns the select aliases for one sort key and records what the query has to join. The join
     * alias is built from itemData.displayKey by putting the column id in place of "#" and 0 or 1
     * in place of "$". The 0 form is used when titleWords already holds it; otherwise the 1 form
     * is used and added. Column ids go to indexList so that sortFieldsForInsert skips them later.
     */
    private static String sortFragment(ShelfItemData itemData, int columnKey, boolean reverseSort) {
        String sortDirection = "";
        if (reverseSort) sortDirection = " desc";
        // Sequence column 22 sorts by number, with NULL, 0 and '' all treated as 0; it is recorded
        // in indexList twice.
        if (columnKey == 22) {
            String sequenceKey = itemData.displayKey.replace("#", "" + 22).replace("$", "0");
            if (!itemData.titleWords.contains(sequenceKey)) sequenceKey = itemData.displayKey.replace("#", "" + 22).replace("$", "1");
            if (!itemData.titleWords.contains(sequenceKey)) itemData.titleWords.add(sequenceKey);
            itemData.indexList.add(22);
            itemData.indexList.add(22);
            return "" + addSortColumn(itemData, coalesceExpr(itemData.searchKey + sequenceKey + ".value_numeric", "0", "0"), sortDirection, "sort_");
        }
        // Shelf sort -98 orders by column 15 text, then column 4 text. Column 15 is also
        // registered in seriesWords and read through sortKey; column 4 is read through searchKey.
        if (columnKey == -98) {
            itemData.indexList.add(columnKey);
            String titleKey = itemData.displayKey.replace("#", "" + 15).replace("$", "0");
            if (!itemData.titleWords.contains(titleKey)) titleKey = itemData.displayKey.replace("#", "" + 15).replace("$", "1");
            if (!itemData.titleWords.contains(titleKey)) {
                itemData.titleWords.add(titleKey);
                if (!itemData.seriesWords.contains(titleKey)) itemData.seriesWords.add(titleKey);
            }
            itemData.indexList.add(15);
            String sortOrderText = "" + addSortColumn(itemData, itemData.sortKey + titleKey + ".value_text", sortDirection, "sort_");
            String authorKey = itemData.displayKey.replace("#", "" + 4).replace("$", "0");
            if (!itemData.titleWords.contains(authorKey)) authorKey = itemData.displayKey.replace("#", "" + 4).replace("$", "1");
            if (!itemData.titleWords.contains(authorKey)) itemData.titleWords.add(authorKey);
            itemData.indexList.add(4);
            return sortOrderText + addSortColumn(itemData, itemData.searchKey + authorKey + ".value_text", sortDirection, "sort_");
        }
        // Alphabetic sort -99 adds three aliases. First comes the series text, or the title text
        // when there is no series, with a leading article removed. Then comes the series number,
        // treated as 0 when missing. Last comes the title text without its article. A title "The
        // Hobbit" with no series sorts under "Hobbit".
        if (columnKey == -99) {
            itemData.indexList.add(columnKey);
            itemData.indexList.add(10);
            String seriesKey = itemData.displayKey.replace("#", "" + 10).replace("$", "0");
            if (!itemData.titleWords.contains(seriesKey)) seriesKey = itemData.displayKey.replace("#", "" + 10).replace("$", "1");
            if (!itemData.titleWords.contains(seriesKey)) {
                itemData.titleWords.add(seriesKey);
                if (!itemData.seriesWords.contains(seriesKey)) itemData.seriesWords.add(seriesKey);
            }
            itemData.indexList.add(2);
            String titleKey = itemData.displayKey.replace("#", "" + 2).replace("$", "0");
            if (!itemData.titleWords.contains(titleKey)) titleKey = itemData.displayKey.replace("#", "" + 2).replace("$", "1");
            if (!itemData.titleWords.contains(titleKey)) itemData.titleWords.add(titleKey);
            // These expressions always use the "1" form of the alias, not the form resolved above.
            String sortOrderText = "" + addSortColumn(itemData,
                    wrapArticleStrip("IFNULL(" + itemData.sortKey + itemData.displayKey.replace("#", "10").replace("$", "1") + ".value_text," + itemData.searchKey
                    + itemData.displayKey.replace("#", "2").replace("$", "1") + ".value_text)"), sortDirection, "sort_");
            sortOrderText += addSortColumn(itemData, coalesceExpr(itemData.searchKey + itemData.displayKey.replace("#", "10").replace("$", "1") + ".value_numeric", "0", "0"),
                    sortDirection, "sort_");
            return sortOrderText + addSortColumn(itemData, wrapArticleStrip(itemData.searchKey + itemData.displayKey.replace("#", "2").replace("$", "1") + ".value_text"), sortDirection, "sort_");
        }
        // Other columns choose by type. Types 1, 5, 11, 12 and 13 sort by text; 2, 3, 7 and 32 by
        // number; 21 by text through sortKey; 22 by text through sortKey and then by number. 14
        // and 34 sort by text, then by number. For 33 the text gets "0+" in front, so SQLite
        // compares it as a number. Any other type produces no alias, and the column is not
        // recorded.
        if (columnInfos.containsKey(columnKey)) {
            FieldInfo columnInfo = columnInfos.get(columnKey);
            String entityKey = itemData.displayKey.replace("#", "" + columnInfo.kind).replace("$", "0");
            if (!itemData.titleWords.contains(entityKey)) entityKey = itemData.displayKey.replace("#", "" + columnInfo.kind).replace("$", "1");
            String sourceValue;
            switch (columnInfo.type) {
                case 1: case 5: case 11: case 12: case 13:
                    if (!itemData.titleWords.contains(entityKey)) itemData.titleWords.add(entityKey);
                    sourceValue = "" + addSortColumn(itemData, itemData.searchKey + entityKey + ".value_text", sortDirection, "sort_");
                    break;
                case 2: case 3: case 7: case 32:
                    if (!itemData.titleWords.contains(entityKey)) itemData.titleWords.add(entityKey);
                    sourceValue = "" + addSortColumn(itemData, itemData.searchKey + entityKey + ".value_numeric", sortDirection, "sort_");
                    break;
                case 21:
                    if (!itemData.seriesWords.contains(entityKey)) itemData.seriesWords.add(entityKey);
                    sourceValue = "" + addSortColumn(itemData, itemData.sortKey + entityKey + ".value_text", sortDirection, "sort_");
                    break;
                case 22:
                    if (!itemData.seriesWords.contains(entityKey)) itemData.seriesWords.add(entityKey);
                    sourceValue = "" + addSortColumn(itemData, itemData.sortKey + entityKey + ".value_text", sortDirection, "sort_");
                    sourceValue += addSortColumn(itemData, coalesceExpr(itemData.searchKey + entityKey + ".value_numeric", "'0'", "'0'"), sortDirection, "sort_");
                    break;
                case 14: case 34:
                    if (!itemData.titleWords.contains(entityKey)) itemData.titleWords.add(entityKey);
                    sourceValue = "" + addSortColumn(itemData, itemData.searchKey + entityKey + ".value_text", sortDirection, "sort_");
                    sourceValue += addSortColumn(itemData, coalesceExpr(itemData.searchKey + entityKey + ".value_numeric", "'0'", "'0'"), sortDirection, "sort_");
                    break;
                case 33:
                    if (!itemData.titleWords.contains(entityKey)) itemData.titleWords.add(entityKey);
                    sourceValue = "" + addSortColumn(itemData, "0+" + itemData.searchKey + entityKey + ".value_text", sortDirection, "sort_");
                    break;
                default:
                    sourceValue = "";
                    break;
            }

            if (sourceValue.length() > 0) {
                itemData.indexList.add(columnKey);
                return sourceValue;
            }
        }
        return "";
    }

    // strips leading articles from the value for sorting
    private static String wrapArticleStrip(String columnValue) {
        // LIKE ignores ASCII case in SQLite, so "The" and "THE" also match. SUBSTR is 1-based, so
        // 5 skips the four characters of "the "; "An Answer" becomes "Answer".
        String wrappedValue = "(CASE WHEN " + columnValue + " LIKE 'the %' THEN SUBSTR(" + columnValue + ",5)";
        wrappedValue += " WHEN " + columnValue + " LIKE 'an %' THEN SUBSTR(" + columnValue + ",4)";
        wrappedValue += " WHEN " + columnValue + " LIKE 'a %' THEN SUBSTR(" + columnValue + ",3)";
        return wrappedValue + " ELSE " + columnValue + " END)";
    }

    /**
     * Each call takes the next alias number: a third call with descending order adds "<expr> AS
     * sort_3" to authorWords and returns ",sort_3 desc".
     */
    private static String addSortColumn(ShelfItemData itemData, String fullColumn, String sortDirection, String aliasPrefix) {
        itemData.matchCount++;
        String column = aliasPrefix + itemData.matchCount;
        itemData.authorWords.add(fullColumn + " AS " + column);
        return "," + column + sortDirection;
    }

    /**
     * Scans custom ids from 101 upward and appends each id that is not yet in columnOrder and has
     * a non-zero stored type. The first id with no stored name ends the scan, so a gap in names
     * hides the ids after it. The list is only queued on the editor.
     */
    private static void appendCustomColumns(SharedPreferences prefs, SharedPreferences.Editor editor) {
        String orderList = prefs.getString("pref_column_list", ShelfData.columnOrder);
        for (int i = 101; ; i++) {
            if (hasColumn(i)) continue;
            String name = prefs.getString("pref_column_name_" + i, "");
            if (name == null || name.length() == 0) break;
            if (prefs.getInt("pref_column_type_" + i, 0) == 0) continue;
            orderList += "," + i;
        }
        editor.putString("pref_column_list", orderList);
    }

    /**
     * Sets type 0 for each named custom column above restrictColumns and stops at the first id
     * without a name: with 103, names at 104 and 105 have both types zeroed. The names themselves
     * stay.
     */
    public static void clearCustomColumns(Context context, int restrictColumns) {
        SharedPreferences prefs;
        try {
            prefs = prefs(context);
        }
        catch (Exception eb) {
            return;
        }
        DebugLog.logWarning("INIT PREF", "clear old custom prefs");
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = restrictColumns + 1; ; i++) {
            String name = prefs.getString("pref_column_name_" + i, "");
            if (name == null || name.length() == 0) break;
            editor.putInt("pref_column_type_" + i, 0);
        }
        editor.commit();
    }

    /**
     * The field and the committed preference change together.
     */
    public static void setLostBackupAccess(Context context, boolean state) {
        lostBackupAccess = state;
        SharedPreferences prefs = prefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_lost_backup_access", state);
        editor.commit();
    }

    /**
     * A blank path becomes the default backups path. The result gets a trailing separator and goes
     * through toStorageKey before it is committed and applied.
     */
    public static void setAltBackupPath(Context context, String newPath) {
        if (StringUtil.isBlank(newPath)) newPath = FileHelper.getBackupsPath();
        newPath = FileHelper.withTrailingSeparator(newPath.trim());
        newPath = StringUtil.toStorageKey(newPath, false);
        SharedPreferences prefs = prefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_alt_backup_path", newPath);
        editor.commit();
        FileHelper.backupOverride = newPath;
        FileHelper.setupPaths(context);
    }

    /**
     * With an editor the flag is only queued and the caller commits. With just a context, a new
     * editor is opened and committed here. With neither, only the field changes. setRunClean and
     * setNeedDriveClean follow the same rule.
     */
    public static void setRunUtf8(boolean state, SharedPreferences.Editor editor, Context context) {
        SharedPreferences prefs = null;
        if (editor == null && context != null) {
            prefs = prefs(context);
            editor = prefs.edit();
        }
        runUtf8 = state;
        if (editor != null) editor.putBoolean("pref_run_utf8", state);
        if (prefs != null) editor.commit();
    }

    public static void setRunClean(boolean state, SharedPreferences.Editor editor, Context context) {
        SharedPreferences prefs = null;
        if (editor == null && context != null) {
            prefs = prefs(context);
            editor = prefs.edit();
        }
        runClean = state;
        if (editor != null) editor.putBoolean("pref_run_clean", state);
        if (prefs != null) editor.commit();
    }

    public static void setNeedDriveClean(boolean state, SharedPreferences.Editor editor, Context context) {
        SharedPreferences prefs = null;
        if (editor == null && context != null) {
            prefs = prefs(context);
            editor = prefs.edit();
        }
        needDriveClean = state;
        if (editor != null) editor.putBoolean("pref_need_drive_clean", state);
        if (prefs != null) editor.commit();
    }

    /**
     * A non-empty name goes through toSlug. After the paths are rebuilt, lost backup access is
     * reset to false.
     */
    public static void setAltSdcardFolder(Context context, String newFolder) {
        if (newFolder == null) newFolder = "";
        newFolder = newFolder.trim();
        if (!newFolder.isEmpty()) newFolder = StringUtil.toSlug(newFolder);
        SharedPreferences prefs = prefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_alt_sdcard_folder", newFolder);
        editor.commit();
        FileHelper.folderName = newFolder;
        ShelfSettings.refreshAfterChange(context, false);
        ShelfSettings.setLostBackupAccess(context, false);
    }

    /**
     * Any path shorter than four characters after normalization is stored as "", whether or not it
     * went through toStorageKey.
     */
    public static void setAltSdcardPath(Context context, String newPath) {
        if (newPath == null) newPath = "";
        newPath = newPath.trim();
        if (newPath.length() > 1) newPath = StringUtil.toStorageKey(newPath, false);
        if (newPath.length() <= 3) newPath = "";
        SharedPreferences prefs = prefs(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_alt_sdcard_path", newPath);
        editor.commit();
        FileHelper.rootOverride = newPath;
        ShelfSettings.refreshAfterChange(context, false);
    }

    /**
     * No-media files are written only on request; setAltSdcardFolder and setAltSdcardPath both
     * pass false.
     */
    public static void refreshAfterChange(Context context, boolean writeNoMedia) {
        FileHelper.setupPaths(context);
        if (writeNoMedia) FileHelper.writeNoMediaFiles();
    }

    /**
     * Defaults declared in the preferences XML are applied through AppInfo before the shared
     * preferences are returned.
     */
    public static SharedPreferences prefs(Context context) {
        return AppInfo.getPrefsWithDefaults(context, R.xml.preferences);
    }

    /**
     * A null editor makes the edit-order update commit on its own.
     */
    public static void reloadColumns(Context context) {
        syncColumnsFromPrefs(context, prefs(context), null);
    }

    /**
     * Rebuilds the column table from preferences. Ids come from "pref_column_list". A leading
     * comma is dropped, an empty item leaves 0 and null in its slot, and a non-numeric item throws
     * NumberFormatException. Stored values override the current entry, which serves as the
     * default, except visibility, which defaults to true.
     */
    private static void syncColumnsFromPrefs(Context context, SharedPreferences prefs, SharedPreferences.Editor editor) {
        DebugLog.logWarning("INIT PREF", "sync columns");
        String orderList = prefs.getString("pref_column_list", ShelfData.columnOrder);
        if (orderList.startsWith(",")) orderList = orderList.substring(1);
        String[] idList = orderList.split(",");

        columnOrder = new int[idList.length];
        columnIds = new String[idList.length];
        // Runs right after the arrays are replaced, so iconFieldIds refers to the new columnOrder
        // that is filled in below.
        copyAliases();

        for (int i = 0; i < idList.length; i++) {
            if (idList[i].length() == 0) continue;

            int columnId = Integer.parseInt(idList[i]);

            columnOrder[i] = columnId;
            columnIds[i] = "" + columnId;

            FieldInfo columnInfo = columnInfo(columnId);
            columnInfo.label = prefs.getString("pref_column_name_" + columnId, columnInfo.label);
            columnInfo.enabled = prefs.getBoolean("pref_column_visible_" + columnId, true);
            columnInfo.readOnly = prefs.getBoolean("pref_column_searchable_" + columnId, columnInfo.readOnly);
            columnInfo.dirty = prefs.getBoolean("pref_column_switch_" + columnId, columnInfo.dirty);
            // Custom columns take their type and flags from preferences. Bit 0x40 is set for type
            // 3 and cleared for other types, so stored flags 24 on a type 3 column become 88.
            if (columnId >= 100) {
                columnInfo.type = prefs.getInt("pref_column_type_" + columnId, columnInfo.type);
                int columnFlags = prefs.getInt("pref_column_flags_" + columnId, columnInfo.flags);
                columnInfo.flags = columnFlags;
                if (columnInfo.type == 3) {
                    if ((columnFlags & 0x40) == 0) columnInfo.flags = columnFlags | 0x40;
                }
                else {
                    if ((columnFlags & 0x40) != 0) columnInfo.flags = columnFlags ^ 0x40;
                }
            }
            else {
                // Built-in columns not selected for the current shelf types are disabled and made
                // unsearchable.
                if (!columnInfo.isAnySelected(AppPrefs.shelfTypeIds)) {
                    columnInfo.type = 0;
                    columnInfo.enabled = false;
                    columnInfo.readOnly = false;
                }
                // A blank built-in label is replaced by the lowercase title when the column's kind
                // appears in columnOrder.
                if (columnInfo.label == null || columnInfo.label.length() == 0) {
                    for (int j = 0; j < columnOrder.length; j++) {
                        if (columnOrder[j] == columnInfo.kind) {
                            columnInfo.label = columnTitle(context, columnInfo.kind).toLowerCase();
                            break;
                        }
                    }
                }
            }
            // A count of 0 or less becomes 1 before the stored count is read, so 1 is the default
            // when none is stored.
            if (columnInfo.level <= 0) columnInfo.level = 1;
            columnInfo.level = prefs.getInt("pref_column_count_" + columnId, columnInfo.level);
            columnInfo.width = prefs.getInt("pref_column_mincount_" + columnId, columnInfo.width);
            columnInfo.minValue = prefs.getInt("pref_column_icon_" + columnId + "_true", columnInfo.minValue);
            columnInfo.maxValue = prefs.getInt("pref_column_icon_" + columnId + "_false", columnInfo.maxValue);
            columnInfo.updateMode();
        }
        loadEditFieldsOrder(prefs, editor);
    }

    public static boolean usesCleaning() {
        return cleanCaps || cleanRemoveWords || cleanUpper || cleanEndText;
    }

    /**
     * Returns 0 for a null name or type 0. Without an id, the new id is one above the highest in
     * columnOrder and at least 101: with only built-ins it is 101, and with 104 present it is 105.
     * The column is appended to "pref_column_list" with its settings and the flags from
     * flagsForType; these are committed and the table is rebuilt.
     */
    public static int addColumn(Context context, SharedPreferences sharedPreferences, String columnName, int columnType, int startLevel, int matchLevel, int newColumnId) throws Exception {
        if (columnName == null || columnType == 0) return 0;
        if (newColumnId <= 0) {
            int lastColumnId = newColumnId;
            for (int i = 0; i < columnOrder.length; i++) {
                if (columnOrder[i] > lastColumnId) lastColumnId = columnOrder[i];
            }
            if (lastColumnId < 100) lastColumnId = 100;
            newColumnId = lastColumnId + 1;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();

        String orderList = sharedPreferences.getString("pref_column_list", ShelfData.columnOrder);
        if (!orderList.endsWith(",")) orderList += ",";
        orderList += newColumnId;
        editor.putString("pref_column_list", orderList);
        int groupFlags = ShelfSettings.flagsForType(columnType);
        editor.putInt("pref_column_type_" + newColumnId, columnType);
        editor.putString("pref_column_name_" + newColumnId, columnName);
        editor.putBoolean("pref_column_visible_" + newColumnId, true);
        editor.putBoolean("pref_column_searchable_" + newColumnId, false);
        editor.putBoolean("pref_column_switch_" + newColumnId, false);
        editor.putInt("pref_column_count_" + newColumnId, startLevel);
        editor.putInt("pref_column_mincount_" + newColumnId, matchLevel);
        editor.putInt("pref_column_flags_" + newColumnId, groupFlags);
        // Committed before syncColumnsFromPrefs so that its read sees the new column.
        editor.commit();
        syncColumnsFromPrefs(context, sharedPreferences, editor);
        return newColumnId;
    }

    /**
     * Aligns stored column preferences with ShelfData.presets. Each preset is copied into
     * columnInfos. Column 15 gets count 1 for shelf type 5, and presets not selected for the shelf
     * type become type 0, hidden and not searchable. Stored values are rewritten when dataVersion
     * is 0 or when the preset's group or type differs from what is stored.
     */
    public static void initColumnPrefs(Context context, int dataVersion, SharedPreferences prefs, SharedPreferences.Editor editor) {
        String orderList = prefs.getString("pref_column_list", ShelfData.columnOrder);
        ArrayList<String> orderItems = StringUtil.splitToList(orderList);

        boolean columnChanged = false;
        for (int i = 0; i < ShelfData.presets.length; i++) {
            int key = ShelfData.presets[i].kind;
            String keyText = "" + key;
            FieldInfo presetInfo = copyFieldInfo(key, ShelfData.presets[i]);
            int shelfType = AppPrefs.shelfType;
            if (shelfType == 5 && presetInfo.kind == 15) presetInfo.level = 1;
            if (!presetInfo.isSelected(shelfType)) {
                presetInfo.type = 0;
                presetInfo.enabled = false;
                presetInfo.readOnly = false;
            }

            if (dataVersion == 0 || presetInfo.group != prefs.getInt("pref_column_version_" + key, -1) || presetInfo.type != prefs.getInt("pref_column_type_" + key, -1)) {
                presetInfo.label = columnTitle(context, presetInfo.kind);
                DebugLog.logDebug("INIT PREFS", "Update field " + key + " " + presetInfo.label);

                // Visibility, counts and name are seeded only for columns that were never
                // versioned, so a user's choices survive later preset changes.
                if (prefs.getInt("pref_column_version_" + key, -1) == -1) {
                    editor.putBoolean("pref_column_visible_" + key, presetInfo.enabled);
                    editor.putInt("pref_column_count_" + key, presetInfo.level);
                    editor.putInt("pref_column_mincount_" + key, presetInfo.width);
                    editor.putString("pref_column_name_" + key, columnTitle(context, presetInfo.kind));
                }

                // Nullable presets get their name reset to the title on every rewrite.
                if (presetInfo.isNullable()) editor.putString("pref_column_name_" + key, columnTitle(context, presetInfo.kind));
                editor.putBoolean("pref_column_searchable_" + key, presetInfo.readOnly);
                editor.putBoolean("pref_column_switch_" + key, presetInfo.dirty);
                editor.putInt("pref_column_flags_" + key, presetInfo.flags);
                editor.putInt("pref_column_type_" + key, presetInfo.type);
                editor.putInt("pref_column_version_" + key, presetInfo.group);
                editor.putInt("pref_column_icon_" + key + "_true", presetInfo.minValue);
                editor.putInt("pref_column_icon_" + key + "_false", presetInfo.maxValue);
                columnChanged = true;
            }

            // Type 0 presets are forced hidden on every run. The others are appended to the order
            // list when missing, so new built-in columns land at the end.
            if (presetInfo.type == 0) {
                editor.putInt("pref_column_type_" + key, 0);
                editor.putBoolean("pref_column_visible_" + key, false);
                editor.putBoolean("pref_column_searchable_" + key, false);
                editor.putBoolean("pref_column_switch_" + key, false);
                columnChanged = true;
            }
            else {
                if (!orderItems.contains(keyText)) orderItems.add(keyText);
            }
        }
        if (columnChanged) editor.commit();

        // The merged list is saved only when it changed; the table is then rebuilt.
        saveListPref(prefs, "pref_column_list", editor, orderList, orderItems);
        syncColumnsFromPrefs(context, prefs, editor);
    }

    public static boolean hasColumn(int columnId) {
        for (int i = 0; i < columnOrder.length; i++) {
            if (columnOrder[i] == columnId) return true;
        }
        return false;
    }

    /**
     * Only custom columns (id 100 and up) can change type, and the same type is a no-op. Whether
     * sortMode equals 1 is compared before and after: leaving 1 calls touchItem, and entering 1
     * calls markColumnModified. The type and the flags from flagsForType are committed before the
     * resync.
     */
    public static void changeColumnType(Context context, SharedPreferences sharedPreferences, LookupStore store, int column, int columnType) {
        int columnId = column;
        if (columnId < 100) return;
        FieldInfo columnInfo = columnInfo(columnId);
        if (columnInfo.type == columnType) return;

        boolean readOnly1 = columnInfo.sortMode == 1;
        int groupFlags = ShelfSettings.flagsForType(columnType);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("pref_column_type_" + columnId, columnType);
        editor.putInt("pref_column_flags_" + columnId, groupFlags);
        editor.commit();
        columnInfo.type = columnType;
        columnInfo.flags = groupFlags;
        columnInfo.updateMode();

        boolean readOnly2 = columnInfo.sortMode == 1;
        if (readOnly1 && !readOnly2) store.touchItem(columnId);
        else if (readOnly2 && !readOnly1) store.markColumnModified(columnId);
        syncColumnsFromPrefs(context, sharedPreferences, editor);
    }

    public static void initSettings(Context context) {
        initAll(context, false);
    }

    /**
     * Runs the full start-up once. A later call returns early while initDone holds, a shelf type
     * is set and columns are loaded, unless clearCache forces a rerun. Any exception is shown as a
     * toast and clears initDone, so the next call starts over. The background font load runs after
     * the attempt either way, but not after an early return.
     */
    private static void initAll(Context context, boolean clearCache) {
        if (context == null) return;
        try {
            AppInfo.initContext(context);
            if (initDone && AppPrefs.shelfType != 0 && columnInfos.size() > 0 && !clearCache) return;
            DebugLog.logWarning("INIT SETTINGS", "init start");
            AdUtils.init(context);
            StartupHelper.init(context);
            AppInfo.init(context);
            if (StringUtil.isBlank(codeLookupSite)) codeLookupSite = SearchTemplates.version;
            int defaultShelfType = context.getResources().getInteger(R.integer.shelfType);
            // A non-zero shelf-type resource overrides the stored type, and NetworkSettings is
            // kept in step.
            if (defaultShelfType != 0 && defaultShelfType != AppPrefs.shelfType) {
                DebugLog.logDebug("Init", "set shelf type: " + defaultShelfType);
                AppPrefs.setShelfType(defaultShelfType);
                NetworkSettings.shelfType = AppPrefs.shelfType;
            }
            DebugLog.logWarning("Init settings", "shelf type: " + AppPrefs.shelfType + ", " + AppPrefs.shelfTypeIds);
            try {
                // A language failure is logged, and start-up carries on with whatever strings are
                // loaded.
                LanguageStrings.language = prefs(context).getString("pref_language", "EN");
                reloadLanguage(context);
            }
            catch (Exception notLanguage) { DebugLog.logDebug("Init Settings", "load language (first) failed"); }

            columnNames = ShelfSettings.columnNamesLower(context);

            ShelfDatabase.createDatabase(context);
            initDone = true;
            // Cleared so that loadSettings below reloads even if an earlier call already loaded.
            settingsLoaded = false;
            defaultScanOverride = context.getResources().getInteger(R.integer.firstRowCount);
            loadLabels(context);
            // Order matters here: the labels feed the defaults used by upgradePrefs, upgradePrefs
            // writes the preferences that loadSettings reads, and the links and alarms use the
            // loaded fields.
            ColumnOrder.loadColumns(context);
            ShelfSettings.upgradePrefs(context, false);

            loadSettings(context, clearCache);

            reloadLinks(false, null);
            reloadAll(context);
            updateAutoSync(context);
        } catch (Exception e) {
            DebugLog.logError("INIT SETTINGS", "Error: " + e.toString());
            UiUtils.showToast(context, e.getMessage());
            initDone = false;
        }
        runInitBackground(context);
        DebugLog.logWarning("INIT SETTINGS", "complete");
    }

    /**
     * Blank unshelved and search labels fall back to "unshelved" and "Search"; the other strings
     * are taken as loaded. copyAliases then refreshes defaultShelfName.
     */
    private static void loadLabels(Context context) {
        unshelvedLabel = LanguageStrings.getStringById(context, R.string.labelUnshelved);
        if (StringUtil.isBlank(unshelvedLabel)) unshelvedLabel = "unshelved";
        searchLabel = LanguageStrings.getStringById(context, R.string.labelSearch);
        if (StringUtil.isBlank(searchLabel)) searchLabel = "Search";
        notSetLabel = LanguageStrings.getStringById(context, R.string.labelNotSet);
        noConnectionMessage = LanguageStrings.getStringById(context, R.string.noDataConnection);
        searchCancelledMessage = LanguageStrings.getStringById(context, R.string.searchCancelled);
        seriesReduceDefault = LanguageStrings.getStringById(context, R.string.defaultSeriesReduceList);
        noCapWords = LanguageStrings.getStringById(context, R.string.defaultNoCapWords);
        copyAliases();
    }

    /**
     * With backupInterval above 0, the alarm runs if cloud sync, drive backup or device backup is
     * on; with 0 or less, only cloud sync counts. For example, interval 0 with cloud sync off and
     * backups on stops the alarm. The callback is created once and kept while the alarm is
     * scheduled.
     */
    public static void updateAutoSync(Context context) {
        boolean doSchedule = cloudSyncEnabled;
        if (backupInterval > 0) {
            if (cloudSyncEnabled || driveBackupEnabled || deviceBackupEnabled) doSchedule = true;
            else doSchedule = false;
        }
        if (!doSchedule) {
            AppActionService.alarmCallback = null;
            AlarmBroadcastReceiver.stopAlarm(context);
        }
        else {
            if (AppActionService.alarmCallback == null) AppActionService.alarmCallback = new BackupTask();
            AlarmBroadcastReceiver.startAlarm(context);
        }
    }

    /**
     * Loads everything from preferences unless it is already loaded; a null favourite slot, or
     * resetAll, forces the load. Column order, the settings fields, the column table, saved
     * purchase receipts and per-shelf states load in that order. settingsLoaded becomes true only
     * on success; a failure shows a toast and leaves it false.
     */
    public static void loadSettings(Context context, boolean resetAll) {
        try {
            for (int i = 0; i < favourites.length; i++) {
                if (favourites[i] == null) resetAll = true;
            }
            if (settingsLoaded && !resetAll) return;
            settingsLoaded = false;
            ColumnOrder.loadColumns(context);
            SharedPreferences prefs = ShelfSettings.prefs(context);
            syncWithPrefs(context, prefs);
            syncColumnsFromPrefs(context, prefs, null);
            IapManager.restoreSavedReceipts(context, prefs, null);
            syncShelves(context, prefs);
            settingsLoaded = true;
        } catch (Exception e2) {
            DebugLog.logError("LOAD SETTINGS", e2.getMessage());
            UiUtils.showToast(context, e2.getMessage());
        }
    }

    /**
     * Rebuilds both link lists; without linksLoaded it returns early when both lists already hold
     * entries. Lookup templates not marked for deletion are parsed and the stored script is
     * applied. Then each entry of parserList replaces the entry with its id at the same position,
     * or removes it when marked for deletion; ids not in the list are ignored. The web templates
     * and their script follow.
     */
    public static void reloadLinks(boolean linksLoaded, List<ShelfEntry> parserList) {
        if (lookupLinks.size() > 0 && webLookupLinks.size() > 0 && !linksLoaded) return;
        DebugLog.logWarning("INIT PREF", "initialize links " + linksLoaded);

        lookupLinks.clear();
        webLookupLinks.clear();

        String[] linkArray = SearchTemplates.buildSearchConfig().split(Pattern.quote("[|-X-|]"));
        if (linkArray.length > 0) {
            for (int i = 0; i < linkArray.length; i++) {
                ShelfEntry entry = new ShelfEntry();
                if (!entry.parse(linkArray[i]) || entry.pcDelete) continue;
                lookupLinks.add(entry);
            }
        }
        DebugLog.logDebug("INIT PREF", "code lookup init * " + lookupLinks.size());
        parseLookupLinks();

        if (parserList != null) {
            List<ShelfEntry> shelvies = new ArrayList<ShelfEntry>();
            shelvies.addAll(parserList);
            for (int i = 0; i < shelvies.size(); i++) {
                ShelfEntry shelfEntry = shelvies.get(i);
                int listIndex = ShelfSettings.indexOfLink(lookupLinks, shelfEntry.rawId);
                if (listIndex < 0) continue;
                lookupLinks.remove(listIndex);
                if (!shelfEntry.pcDelete) lookupLinks.add(listIndex, shelfEntry);
            }
        }

        String[] buyArray = ShelfSearchSources.searchUrlTemplates().split(Pattern.quote("[|-X-|]"));
        if (buyArray.length > 0) {
            for (int i = 0; i < buyArray.length; i++) {
                ShelfEntry entry = new ShelfEntry();
                if (!entry.parse(buyArray[i])) continue;
                webLookupLinks.add(entry);
            }
        }
        DebugLog.logDebug("INIT PREF", "web lookup init * " + webLookupLinks.size());
        parseWebLinks();
    }

    public static void reloadLinksIfNeeded() {
        reloadLinks(false, null);
    }

    /**
     * Resolves scanOverride, falling back to defaultScanOverride and then to 3, and maps it. 0
     * gives no package and 1 a fixed external scanner. 2, 3 and 5 give the app's own package when
     * appType is 1 and that external scanner otherwise, with focus option 1 for 2, 2 for 5 and 0
     * for 3. 4 gives a second external scanner with scannerKind 1. Other values leave the package
     * as it was.
     */
    public static void setBarcodeLookupPackage(Context context) {
        if (ShelfSettings.scanOverride < 0) ShelfSettings.scanOverride = ShelfSettings.defaultScanOverride;
        if (ShelfSettings.scanOverride < 0) ShelfSettings.scanOverride = 3;
        if (BarcodeScanner.scannerActivity == null) BarcodeScanner.scannerActivity = InternalCaptureActivity.class;
        BarcodeScanner.scannerKind = 0L;
        switch (ShelfSettings.scanOverride) {
            case 0:
                BarcodeScanner.scannerPackage = "";
                break;
            case 1:
                BarcodeScanner.scannerPackage = "com.srowen.bs.android.simple";
                break;
            case 2: case 3: case 5:
                if (context.getResources().getInteger(R.integer.appType) == 1) BarcodeScanner.scannerPackage = context.getPackageName();
                else BarcodeScanner.scannerPackage = "com.srowen.bs.android.simple";
                BarcodeScanner.focusOption = 0;
                if (ShelfSettings.scanOverride == 2) BarcodeScanner.focusOption = 1;
                if (ShelfSettings.scanOverride == 5) BarcodeScanner.focusOption = 2;
                break;
            case 4:
                BarcodeScanner.scannerPackage = "com.visionsmarts.pic2shop";
                BarcodeScanner.scannerKind = 1L;
                break;
        }
    }

    /**
     * Collects shelf ids from the values of column 1, the shelf column according to columnTitle,
     * plus 0. It closes the cursor and the store, then loads each shelf's state from preferences,
     * followed by the pseudo-shelves -2, -1, 0 and -3. Because -3 is never cached, its load only
     * migrates the stored default sort key.
     */
    private static void syncShelves(Context context, SharedPreferences prefs) {
        DebugLog.logWarning("INIT PREF", "sync shelves");

        LookupStore dataSource = new LookupStore(context);

        List<Long> shelfIds = new ArrayList<Long>();
        shelfIds.add(0L);
        Cursor cursor = dataSource.queryColumn(1);
        int idIndex = cursor.getColumnIndex("_id");
        for (boolean hasValue = cursor.moveToFirst(); hasValue; hasValue = cursor.moveToNext()) {
            shelfIds.add(cursor.getLong(idIndex));
        }
        cursor.close();
        dataSource.close();

        for (int i = 0; i < shelfIds.size(); i++) {
            // loadShelfPrefs reloads even cached states, so this refreshes existing entries.
            loadShelfPrefs(prefs, shelfIds.get(i));
        }

        loadShelfPrefs(prefs, -2L);
        loadShelfPrefs(prefs, -1L);
        loadShelfPrefs(prefs, 0L);
        loadShelfPrefs(prefs, -3L);
    }

    /**
     * Reads a shelf's sort key and migrates the old numeric option once. -3 uses the
     * "pref_sort_item" keys; other shelves use "pref_shelf_sort_<id>". With no text key, the old
     * number becomes the text (10 gives "10"), while 0 and -97 give "-99". The number is then set
     * to -97 so the migration does not repeat. Only an editor opened here is committed.
     */
    private static String loadShelfSortKey(SharedPreferences prefs, SharedPreferences.Editor editor, long shelvesTag) {
        String prefKey = "pref_shelf_sort_" + shelvesTag;
        String textKey = "pref_shelf_sort_custom_" + shelvesTag;
        if (shelvesTag == -3L) {
            prefKey = "pref_sort_item";
            textKey = "pref_sort_item_custom";
        }
        boolean commitNow = false;
        int keyNo = prefs.getInt(prefKey, 0);
        String keyText = prefs.getString(textKey, "");
        if (editor == null) {
            editor = prefs.edit();
            commitNow = true;
        }
        if (keyText.length() == 0) {
            // convert the old numeric sort option to the text form
            if (keyNo != 0 && keyNo != -97) keyText = "" + keyNo;
            else keyText = "-99";
            DebugLog.logDebug("INIT PREF", "sync shelves - changed sort for " + shelvesTag + " to " + keyText + " (from " + keyNo + ")");
            editor.putString(textKey, "" + keyText);
            editor.putInt(prefKey, -97);
            if (commitNow) editor.commit();
        }
        return keyText;
    }

    /**
     * Sets the stored version to 0 so that upgradePrefs rewrites the defaults as on a first run,
     * then reloads settings and links. The storage mode in force before the reset is captured
     * first and reapplied through ShelfPreferences.applyStorageMode at the end.
     */
    public static void resetPrefs(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_data_version", 0);
        editor.commit();
        int storageMode = FileHelper.storageMode;
        upgradePrefs(context, true);
        loadSettings(context, true);
        loadLinks(prefs);
        ShelfPreferences.applyStorageMode(context, storageMode);
    }

    /**
     * Creates the slot object on first use; indexes outside 0 to 5 throw.
     */
    public static FavoriteSpec getFavouriteSlot(int slotIndex) {
        if (favourites[slotIndex] == null) {
            favourites[slotIndex] = new FavoriteSpec();
            favourites[slotIndex].slot = slotIndex;
        }
        return favourites[slotIndex];
    }

    private static FavoriteSpec favouriteFor(int slotIndex, Context context) {
        return loadFavourite(context, slotIndex, prefs(context));
    }

    /**
     * Fills the shared slot object from preferences, so every holder of it sees the reload. It
     * then normalizes the slot's shelf, which may write preferences or delete a lookup entry.
     */
    private static FavoriteSpec loadFavourite(Context context, int slotIndex, SharedPreferences prefs) {
        FavoriteSpec state = getFavouriteSlot(slotIndex);
        state.screen = prefs.getInt("pref_shelf_favourite_screen_" + slotIndex, 0);
        state.shelfId = prefs.getLong("pref_shelf_favourite_shelf_" + slotIndex, 0L);
        state.shelfName = prefs.getString("pref_shelf_favourite_shelf_name_" + slotIndex, "");
        state.filterType = prefs.getInt("pref_shelf_favourite_filter_" + slotIndex, 0);
        state.query = prefs.getString("pref_shelf_favourite_search_" + slotIndex, "").trim();
        state.randomize = prefs.getBoolean("pref_shelf_favourite_random_" + slotIndex, false);
        applyFavouriteShelf(context, prefs, slotIndex, state);
        return state;
    }

    public static void loadFavourites(Context context, SharedPreferences prefs) {
        for (int i = 0; i < favourites.length; i++) {
            loadFavourite(context, i, prefs);
        }
    }

    /**
     * Missing slots default to ShelfData.sizes and one column.
     */
    private static void loadFieldLayout(SharedPreferences prefs) {
        for (int i = 0; i < fieldLayoutItems.length; i++) {
            fieldLayoutItems[i] = prefs.getInt("pref_field_layout_item_" + i, ShelfData.sizes[i]);
            fieldLayoutColumns[i] = prefs.getInt("pref_field_layout_item_column_" + i, 1);
        }
    }

    /**
     * Copies every preference into its field. The defaults here apply only to keys that were never
     * written, since upgradePrefs seeds most of them, and the *_upgrade flags default to true when
     * absent.
     */
    public static void syncWithPrefs(Context context, SharedPreferences prefs) {
        DebugLog.logWarning("INIT PREF", "sync with prefs");

        AppPrefs.loadPrefs(prefs);

        customSort = prefs.getString("pref_sort_item_custom", "-99");

        cleanCaps = prefs.getBoolean("pref_clean_caps", true);
        cleanRemoveWords = prefs.getBoolean("pref_clean_remove_words", true);
        cleanRemoveWordsSeries = prefs.getBoolean("pref_clean_remove_words_series", false);
        cleanCapsSeries = prefs.getBoolean("pref_clean_caps_series", true);
        cleanNoCapWords = prefs.getString("pref_clean_no_cap_words", noCapWords);
        // Image storage mode, defaulting to 4; it is read before the paths are set up.
        FileHelper.storageMode = prefs.getInt("pref_images_location", 4);
        prefs.getBoolean("pref_clean_install", false);
        prefs.getBoolean("pref_large_images", false);
        expandImages = prefs.getBoolean("pref_expand_images", true);

        alwaysTitleSearch = prefs.getBoolean("pref_always_title_search", false);
        setWanted = prefs.getBoolean("pref_set_wanted", false);
        setOwned = prefs.getBoolean("pref_set_owned", false);
        setViewed = prefs.getBoolean("pref_set_viewed", false);

        reverseContributors = prefs.getBoolean("pref_reverse_contributors", false);
        defaultFormat = prefs.getString("pref_default_format", "");
        seriesReduceList = prefs.getString("pref_series_reduce_list", seriesReduceDefault);
        showListImages = prefs.getBoolean("pref_show_list_images", true);
        keepZeros = prefs.getBoolean("pref_keep_zeros", false);
        FileHelper.nomediaImages = prefs.getBoolean("pref_show_images_in_gallery", false);

        forceIsbn = prefs.getBoolean("pref_force_isbn", false);
        forceUpc = prefs.getBoolean("pref_force_upc", false);
        // Two-part codes and the autostart screen are stored as text, and unparseable values read
        // as 0.
        twoPartCodes = StringUtil.parseIntOr(prefs.getString("pref_two_part_codes", "0"), 0);
        typeUpcExtra = prefs.getBoolean("pref_type_upc_extra", true);
        scanToClip = prefs.getBoolean("pref_scan_to_clip", true);
        longSearchDelay = prefs.getBoolean("pref_long_search_delay", false);
        anyFileApp = prefs.getBoolean("pref_any_file_app", false);

        alwaysKeepImages = prefs.getBoolean("pref_always_keep_images", true);
        password = prefs.getString("pref_password", "");

        largeDescription = prefs.getBoolean("pref_large_description_field", false);
        tagIcons = prefs.getBoolean("pref_tag_icons", true);
        fastRestore = prefs.getBoolean("pref_fast_restore", true);

        autofocusDelay = prefs.getInt("pref_autofocus_delay", 0);

        cleanUpper = prefs.getBoolean("pref_clean_upper", false);
        cleanEndText = prefs.getBoolean("pref_clean_end_text", true);

        viewedNotOwned = prefs.getBoolean("pref_viewed_not_owned", true);
        excludeWantedTotal = prefs.getBoolean("pref_exclude_wanted_total", false);
        displayTotalField = prefs.getInt("pref_display_total_field", 0);
        displayShelfTotal = prefs.getInt("pref_display_shelf_total", 0);
        displayItemsIndexer = prefs.getBoolean("pref_display_items_indexer", true);

        FileHelper.backupOverride = prefs.getString("pref_alt_backup_path", "");
        prefixSequence = prefs.getString("pref_prefix_sequence", "1");
        detectScan00 = prefs.getBoolean("pref_detect_scan_00", false);
        scanAnyCode = prefs.getBoolean("pref_scan_any_code", false);
        scanDuplicates = prefs.getInt("pref_scan_duplicates", 0);
        hideShelfTotals = prefs.getBoolean("pref_hide_shelf_totals", false);
        forceList = prefs.getBoolean("pref_force_list", false);
        hideUnshelved = prefs.getBoolean("pref_hide_unshelved", true);
        soundEnabled = prefs.getBoolean("pref_sound_enabled", false);
        soundEnabledUpgrade = prefs.getBoolean("pref_sound_enabled_upgrade", true);
        displayFavourites2 = prefs.getBoolean("pref_display_favourites_2", false);
        displayFavourites3 = prefs.getBoolean("pref_display_favourites_3", false);
        displayQuicklist2 = prefs.getBoolean("pref_display_quicklist_2", true);
        displayQuicklist3 = prefs.getBoolean("pref_display_quicklist_3", true);
        autostartScreen = StringUtil.parseIntOr(prefs.getString("pref_autostart_screen", "0"), 0);

        localesList = prefs.getString("pref_locales_list", "");

        backupInterval = prefs.getInt("pref_backup_interval", 7);
        backupKeepHistory = prefs.getInt("pref_backup_keep_history", 3);
        backupNotification = prefs.getBoolean("pref_backup_notification", true);

        networkActionSearch = prefs.getInt("pref_network_action_search", 0);
        networkBulkSearch = prefs.getInt("pref_network_bulk_search", 0);
        networkBackgroundSearch = prefs.getInt("pref_network_background_search", 0);
        networkNotRoaming = prefs.getBoolean("pref_network_not_roaming", true);
        networkCloudSync = prefs.getInt("pref_network_cloud_sync", 2);
        cloudSyncEnabled = prefs.getBoolean("pref_cloud_sync_enabled", true);
        deviceBackupEnabled = prefs.getBoolean("pref_device_backup_enabled", true);
        driveBackupEnabled = prefs.getBoolean("pref_drive_backup_enabled", true);
        lastCloudSync = prefs.getString("pref_last_cloud_sync", "");
        lastCloudSyncTs = prefs.getString("pref_last_cloud_sync_ts", "");
        syncTimeout = prefs.getBoolean("pref_sync_timeout", false);
        prefs.getBoolean("pref_connect_wifi_only", false);
        connectAllApps = prefs.getBoolean("pref_connect_all_apps", false);
        prefs.getBoolean("pref_bluetooth_discover", true);
        updateViewedDate = prefs.getBoolean("pref_update_viewed_date", true);

        FileHelper.rootOverride = prefs.getString("pref_alt_sdcard_path", "");
        FileHelper.folderName = prefs.getString("pref_alt_sdcard_folder", "");
        customExportFields = prefs.getString("pref_custom_export_fields", "");
        LanguageStrings.language = prefs.getString("pref_language", "EN");
        allNumberInputs = prefs.getBoolean("pref_all_number_inputs", false);

        menuTextOnly = prefs.getBoolean("pref_menu_text_only", false);
        actionBar = prefs.getBoolean("pref_action_bar", false);
        actionBarUpgrade = prefs.getBoolean("pref_action_bar_upgrade", true);
        compactViews = prefs.getBoolean("pref_compact_views", false);
        compactViewsUpgrade = prefs.getBoolean("pref_compact_views_upgrade", true);
        loginState = prefs.getInt("pref_login_state", 0);
        runUtf8 = prefs.getBoolean("pref_run_utf8", false);
        runClean = prefs.getBoolean("pref_run_clean", false);
        needDriveClean = prefs.getBoolean("pref_need_drive_clean", false);
        lostBackupAccess = prefs.getBoolean("pref_lost_backup_access", false);

        loadColumnColors(prefs);
        loadGdpr(prefs);
        ColumnOrder.setEnabledColumns(localesList);
        loadFavourites(context, prefs);

        loadFieldLayout(prefs);

        // -1 means unset and takes defaultScanOverride.
        scanOverride = prefs.getInt("pref_scan_override", -1);
        if (scanOverride < 0) scanOverride = defaultScanOverride;

        // In scoped storage mode, any-file-app is forced on and a blank backup path gets the
        // default. setAltBackupPath commits its own edit, while the flag goes through apply().
        if (FileHelper.isScopedMode()) {
            final SharedPreferences.Editor prefEditor = prefs.edit();
            if (!anyFileApp) {
                anyFileApp = true;
                prefEditor.putBoolean("pref_any_file_app", true);
            }
            if (StringUtil.isBlank(FileHelper.backupOverride)) setAltBackupPath(context, FileHelper.getBackupsPath());
            prefEditor.apply();
        }
        // The theme is looked up by its stored name through indexOfThemeName, defaulting to the
        // first theme name.
        ThemeUtils.selectTheme(ThemeUtils.indexOfThemeName(prefs.getString("pref_main_theme", ThemeUtils.themeNames[0])));

        // Rebuilds the link lists from the stored scripts; copyAliases then publishes the new
        // values.
        loadLinks(prefs);
        FileHelper.logPaths();
        copyAliases();
    }

    /**
     * Whether the state is cached or new, it is filled from preferences here.
     */
    private static void loadShelfPrefs(SharedPreferences prefs, long shelvesTag) {
        ShelfOptions state = ShelfSettings.shelfState(shelvesTag, null);
        loadShelfState(state, shelvesTag, prefs);
    }

    /**
     * Type 3 gives 88, which is 0x40 plus 0x18; types 1, 2, 6, 7, 32 and 33 give 0x18; type 13
     * gives 8; all other types give 0.
     */
    private static int flagsForType(int columnType) {
        int flags = columnType == 3 ? 88 : 0;
        if (columnType == 1) flags |= 0x18;
        if (columnType == 7) flags |= 0x18;
        if (columnType == 32) flags |= 0x18;
        if (columnType == 33) flags |= 0x18;
        if (columnType == 6) flags |= 0x18;
        if (columnType == 2) flags |= 0x18;
        return columnType == 13 ? flags | 8 : flags;
    }

    // The settings above under the names other screens read them by. The arrays and lists are the
    // same objects; the single values are copied by copyAliases whenever the settings load.
    public static int[] displayFieldIds = fieldLayoutItems;
    public static int[] itemTextColumns = fieldLayoutItems;
    public static int[] itemTextLevels = fieldLayoutColumns;
    public static List<ShelfEntry> fieldList = webLookupLinks;
    public static List<ShelfEntry> webSources = webLookupLinks;
    /**
     * columnOrder is replaced on every column sync, so copyAliases re-points iconFieldIds; the
     * other shared objects above are never replaced.
     */
    public static int[] iconFieldIds = columnOrder;
    public static boolean compactShelves, showImages, forceListView, showButtonBar, countOwnedOnly, showRatingCount, hideEmptyCodes;
    public static boolean bulkLookup2Enabled, bulkLookup3Enabled, bulkLookup4Enabled, bulkLookup5Enabled;
    public static int countMode, defaultFields;
    public static String defaultSortOrder, defaultShelfName;

    static {
        // Runs after the field initializers above, so the aliases hold the declared defaults
        // before any load.
        copyAliases();
    }

    /**
     * A one-way copy: writing to an alias changes no setting, and the alias is overwritten at the
     * next copy.
     */
    private static void copyAliases() {
        iconFieldIds = columnOrder;
        compactShelves = compactViews;
        showImages = showListImages;
        forceListView = forceList;
        showButtonBar = actionBar;
        countOwnedOnly = excludeWantedTotal;
        showRatingCount = viewedNotOwned;
        hideEmptyCodes = hideUnshelved;
        bulkLookup2Enabled = displayQuicklist2;
        bulkLookup3Enabled = displayQuicklist3;
        bulkLookup4Enabled = displayFavourites2;
        bulkLookup5Enabled = displayFavourites3;
        countMode = displayShelfTotal;
        defaultFields = scanDuplicates;
        defaultSortOrder = customSort;
        defaultShelfName = unshelvedLabel;
    }

    public static FieldInfo getField(int column) { return columnInfo(column); }

    public static FieldInfo getColumn(int column) { return columnInfo(column); }

    public static void refreshLinks() { reloadLinksIfNeeded(); }

    public static boolean cleanUpper() { return cleanUpper; }

    /**
     * Returns the slot after withAliases without reloading it from preferences.
     */
    public static FavoriteSpec favouriteSlot(int slotIndex) { return getFavouriteSlot(slotIndex).withAliases(); }

    public static String sortColumns(ShelfItemData itemData, long shelfId) { return sortFieldsForInsert(itemData, shelfId); }

    public static int getViewIndex(long shelvesTag) { return shelfViewMode(shelvesTag); }

    public static void setViewIndex(Context context, long shelvesTag, int viewMode) { setShelfViewMode(context, shelvesTag, viewMode); }

    public static String getSortOrder(long shelvesTag) { return shelfSortCustom(shelvesTag); }

    public static void setSortOrder(Context context, long shelvesTag, String sortKey) { setSortForShelf(context, shelvesTag, sortKey); }

    /**
     * Only stores the favourite through saveFavourite.
     */
    public static void startBulkLookup(Context context, int slot, int screen, long shelvesTag, String shelfName, int filterType, boolean randomize, String query) {
        saveFavourite(context, slot, screen, shelvesTag, shelfName, filterType, randomize, query);
    }

    // Settings restore (BackupManager): the cached shelf states are dropped before the restored
    // preferences are read, and a full init runs again afterwards. The column infos stay: they hold
    // the built-in fields, and the restored preferences are read over them.
    public static void prepareRestore(Context context) {
        settingsLoaded = false;
        shelfStates.clear();
    }

    /**
     * Custom columns above the last one found in the restored settings are removed.
     */
    public static void setLastColumn(Context context, int lastColumn) {
        // Delegates to clearCustomColumns, which zeroes the types of named custom columns above
        // lastColumn.
        clearCustomColumns(context, lastColumn);
    }

    /**
     * false changes nothing; true makes the next loadSettings reload.
     */
    public static void setSettingsChanged(Context context, boolean changed) {
        if (changed) settingsLoaded = false;
    }

    /**
     * true makes the next initSettings run the full start-up.
     */
    public static void setRestartNeeded(Context context, boolean restart) {
        if (restart) initDone = false;
    }

    /**
     * Always reloads, ignoring the loaded flag.
     */
    public static void loadSettings(Context context) {
        loadSettings(context, true);
    }

    /**
     * clearCache reruns the whole start-up and returns. Otherwise the settings reload, and the
     * column table is re-read from the given preferences or, when none are given, the default
     * ones.
     */
    public static void reload(SharedPreferences prefs, Context context, boolean resetAll, boolean clearCache) {
        if (clearCache) {
            initAll(context, true);
            return;
        }
        loadSettings(context, resetAll);
        syncColumnsFromPrefs(context, prefs == null ? prefs(context) : prefs, null);
    }
}
