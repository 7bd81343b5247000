/*
 * Android content provider that maps shelf, item, lookup-value, value-column, code-search and
 * search-suggestion URIs onto three stores, on top of the image provider it extends. initUris
 * builds the URIs and MIME types from the inherited authority once. It then registers the match
 * codes in the shared static imageUriMatcher. Each query, insert, update and delete first creates
 * any missing stores through initStores, dispatches on the match code and then notifies observers.
 * The static notify helpers signal change on the five base URIs at once.
 */
package com.evvinia.lib.shelfapps;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import app.cache.StorageFile;
import com.evvinia.lib.centraldata.ImageContentProvider;
import com.evvinia.lib.utility.DebugLog;

public class ShelfContentProvider extends ImageContentProvider {

	/**
	 * Match codes returned by imageUriMatcher; the tens digit groups them by table (shelves 1x,
	 * items 1x, values 2x, columns 3x, codes 4x, suggestions 50).
	 */
	private static final int SHELVES = 1;
	private static final int SHELF_ID = 2;
	private static final int ITEMS = 11;
	private static final int ITEM_ID = 12;
	private static final int FIELDS = 21;
	private static final int FIELD_ID = 22;
	private static final int VALUE_ID = 23;
	private static final int FIELDSCOL = 31;
	private static final int FIELDSCOL_ID = 32;
	private static final int CODES = 41;
	private static final int SEARCH_SUGGEST = 50;

	/**
	 * Built at class load from whatever authority and appSubdomain hold then; initUris rebuilds
	 * every URI and type string once the authority has been set up.
	 */
	public static Uri shelfUri = Uri.parse("content://" + authority + "/shelf");
	protected static String shelfDirType = "vnd.android.cursor.dir/" + appSubdomain + ".shelf";
	protected static String shelfItemType = "vnd.android.cursor.item/" + appSubdomain + ".shelf";
	public static Uri itemUri = Uri.parse("content://" + authority + "/item");
	protected static String itemDirType = "vnd.android.cursor.dir/" + appSubdomain + ".item";
	protected static String itemItemType = "vnd.android.cursor.item/" + appSubdomain + ".item";
	public static Uri valueUri = Uri.parse("content://" + authority + "/value");
	protected static String valueDirType = "vnd.android.cursor.dir/" + appSubdomain + ".value";
	protected static String valueItemType = "vnd.android.cursor.item/" + appSubdomain + ".value";
	public static Uri valuesUri = Uri.parse("content://" + authority + "/values");
	protected static String valuesDirType = "vnd.android.cursor.dir/" + appSubdomain + ".values";
	protected static String valuesItemType = "vnd.android.cursor.item/" + appSubdomain + ".values";
	public static Uri codesUri = Uri.parse("content://" + authority + "/codes");
	protected static String codesDirType = "vnd.android.cursor.dir/" + appSubdomain + ".codes";

	// The same URIs under the names other classes use; initUris renews them with the others.
	public static Uri ITEM_URI = itemUri, ITEMS_URI = itemUri, itemsUri = itemUri;
	public static Uri SHELF_URI = shelfUri, shelvesUri = shelfUri;
	public static Uri SHELF_LIST_URI = valueUri, SETS_URI = valueUri;
	public static Uri SEARCH_URI = codesUri;

	/**
	 * The aliases keep the old Uri objects when the originals are reassigned, so this must run
	 * after every rebuild in initUris.
	 */
	private static void copyUriAliases() {
		ITEM_URI = ITEMS_URI = itemsUri = itemUri;
		SHELF_URI = shelvesUri = shelfUri;
		SHELF_LIST_URI = SETS_URI = valueUri;
		SEARCH_URI = codesUri;
	}

	/**
	 * Becomes true only when initAuthority succeeds, so a failed attempt leaves it false and the
	 * next call tries again.
	 */
	protected static boolean initialized = false;


	/**
	 * Null until initStores runs; each provider instance then keeps one instance of each store for
	 * all later calls.
	 */
	protected ShelfDatabaseManager shelfStore;
	protected ItemDatabase itemStore;
	protected LookupStore valueStore;


	/**
	 * Guarded by initialized, so only the first successful call rebuilds the URIs and matcher;
	 * later calls return at once.
	 */
	public static void initUris(Context context) {
		if (initialized)
			return;
		
		initialized = ImageContentProvider.initAuthority(context);
		if (!initialized)
			return;

		shelfUri = Uri.parse("content://" + authority + "/shelf");
		shelfDirType = "vnd.android.cursor.dir/" + appSubdomain + ".shelf";
		shelfItemType = "vnd.android.cursor.item/" + appSubdomain + ".shelf";

		itemUri = Uri.parse("content://" + authority + "/item");
		itemDirType = "vnd.android.cursor.dir/" + appSubdomain + ".item";
		itemItemType = "vnd.android.cursor.item/" + appSubdomain + ".item";

		valueUri = Uri.parse("content://" + authority + "/value");
		valueDirType = "vnd.android.cursor.dir/" + appSubdomain + ".value";
		valueItemType = "vnd.android.cursor.item/" + appSubdomain + ".value";

		valuesUri = Uri.parse("content://" + authority + "/values");
		valuesDirType = "vnd.android.cursor.dir/" + appSubdomain + ".values";
		valuesItemType = "vnd.android.cursor.item/" + appSubdomain + ".values";

		codesUri = Uri.parse("content://" + authority + "/codes");
		codesDirType = "vnd.android.cursor.dir/" + appSubdomain + ".codes";
		copyUriAliases();

		// A fresh matcher replaces any earlier one, and the shelf codes go in before
		// initUriMatchers adds the inherited routes.
		imageUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		imageUriMatcher.addURI(authority, "shelf", SHELVES);
		imageUriMatcher.addURI(authority, "shelf/#", SHELF_ID);


		imageUriMatcher.addURI(authority, "item", ITEMS);
		imageUriMatcher.addURI(authority, "item/#", ITEM_ID);
		imageUriMatcher.addURI(authority, "value", FIELDS);
		imageUriMatcher.addURI(authority, "value/#", FIELD_ID);
		// The two numbers are the column id and the value id, read later as path segments 1 and 2.
		imageUriMatcher.addURI(authority, "value/#/#", VALUE_ID);
		imageUriMatcher.addURI(authority, "values", FIELDSCOL);
		imageUriMatcher.addURI(authority, "values/#", FIELDSCOL_ID);
		imageUriMatcher.addURI(authority, "codes", CODES);
		// Both the bare path and one extra segment map to CODES; query reads that optional segment
		// as the search type.
		imageUriMatcher.addURI(authority, "codes/*", CODES);

		// Suggestion requests match with or without a trailing query segment, and query reads the
		// last segment as the search text.
		imageUriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
		imageUriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);


		initUriMatchers(context);

		DebugLog.logDebug("ContentProvider", "init from " + authority + " ,  , " + appSubdomain + " , " + baseUri.toString());
	}

	/**
	 * Notifies the five base URIs, so observers registered with notifyForDescendants on any of
	 * them see the change.
	 */
	public static void notifyTables(ContentResolver r) {
		r.notifyChange(itemUri, null);
		r.notifyChange(shelfUri, null);
		r.notifyChange(valueUri, null);
		r.notifyChange(valuesUri, null);
		r.notifyChange(codesUri, null);
	}

	public static void notifyTablesFor(Context context) {
		ContentResolver r = context.getContentResolver();
		notifyTables(r);
	}

	/**
	 * Same effect as notifyTables; refresh and refreshSettings below also just notify all tables.
	 */
	public static void notifyItems(ContentResolver r) {
		notifyTables(r);
	}

	public static void refresh(Context context) {
		notifyTablesFor(context);
	}

	public static void refreshSettings(Context context) {
		notifyTablesFor(context);
	}

	@Override
	protected StorageFile resolveImageFile(Uri uri, String selection) {
		// Settings are loaded before the base class resolves the file, so the lookup sees the
		// current configuration.
		ShelfSettings.initSettings(this.getContext());
		return super.resolveImageFile(uri, selection);
	}	


	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		initStores(getContext());

		Uri baseuri = null;
		int id1 = 0; // parent id
		long id2 = 0; // sub id
		long retval = -1;
		
		switch (imageUriMatcher.match(uri)) {
		case SHELF_ID:
			baseuri = shelfUri;
			try {
				id2 = Long.parseLong(uri.getPathSegments().get(1));
				
				// Force mode is on only when the first selection argument equals "delete",
				// ignoring case.
				boolean force = (selectionArgs != null && selectionArgs.length > 0 && selectionArgs[0].equalsIgnoreCase("delete"));
				retval = shelfStore.deleteShelf(id2, valueStore, force);
			} catch (Exception e) {
				DebugLog.logDebug("db", "failed to delete: " + e.getMessage());
			}
			break;
		case VALUE_ID:
			baseuri = valueUri;
			try {
				// Path value/3/7 gives column 3 in id1 and value 7 in id2.
				id1 = Integer.parseInt(uri.getPathSegments().get(1));
				id2 = Long.parseLong(uri.getPathSegments().get(2));
				retval = valueStore.removeValue(id1, id2);
			} catch (Exception  e) {
				DebugLog.logDebug("db", "failed to delete: " + e.getMessage());
			}
			break;
		case FIELD_ID:
			baseuri = valueUri;
			try {
				id1 = Integer.parseInt(uri.getPathSegments().get(1));
				retval = valueStore.deleteColumn(id1);
			} catch (Exception  e) {
				DebugLog.logDebug("db", "failed to delete: " + e.getMessage());
			}
			break;
		case ITEM_ID:
			baseuri = itemUri;
			try {
				id2 = Long.parseLong(uri.getPathSegments().get(1));
				
				// The value store is passed along so the item store can work on the matching
				// lookup data.
				retval = itemStore.deleteItem(id2, valueStore);
			} catch (Exception e) {
				DebugLog.logDebug("db", "failed to delete: " + e.getMessage());
			}
			break;
		// Here the where string acts as a command: "?DU" runs verify and "?DC" runs updateIndex
		// with the selection args, and either result is returned directly with no notification.
		case FIELDSCOL_ID:
			if (where != null && where.equalsIgnoreCase("?DU"))
				return valueStore.verify();
			if (where != null && where.equalsIgnoreCase("?DC"))
				return valueStore.updateIndex(selectionArgs);
			return -1;
		default:
			return -1;
		}

		// Fires even when the delete failed.
		getContext().getContentResolver().notifyChange(uri, null);
		// A second notification goes out only when the store returns an id other than the path id.
		// For example, deleting value/3/7 with a result of 5 notifies value/3/5. FIELD_ID leaves
		// id2 at 0, so a result of 0 sends nothing extra.
		if (baseuri != null && retval >= 0 && retval != id2) {
			if (id1 > 0) {
				Uri tmpuri = ContentUris.withAppendedId(baseuri, id1);
				baseuri = tmpuri;
			}
			Uri tmpuri = ContentUris.withAppendedId(baseuri, retval);
			baseuri = tmpuri;
			getContext().getContentResolver().notifyChange(baseuri, null);
		}

		return (retval >= 0 ? 1 : 0);
	}

	/**
	 * Settings are initialised on every call, but each store is built only once; every CRUD method
	 * calls this first.
	 */
	public void initStores(Context context) {
		ShelfSettings.initSettings(context);
		if (shelfStore == null)
			shelfStore = new ShelfDatabaseManager(context);
		if (itemStore == null)
			itemStore = new ItemDatabase(context);
		if (valueStore == null)
			valueStore = new LookupStore(context);
	}

	@Override
	public String getType(Uri uri) {
		switch (imageUriMatcher.match(uri)) {
		case SHELVES:
			return shelfDirType;
		case SHELF_ID:
			return shelfItemType;

		case ITEMS:
			return itemDirType;
		case ITEM_ID:
			return itemItemType;

		case FIELDS:
			return valueDirType;
		case FIELD_ID:
			return valueItemType;
		case VALUE_ID:
			return valueItemType;
		case FIELDSCOL:
			return valuesDirType;
		case FIELDSCOL_ID:
			return valuesItemType;

		case SEARCH_SUGGEST:
			return SearchManager.SUGGEST_MIME_TYPE;
			
		case CODES:
			return codesDirType;
			
		default:
			return super.getType(uri);
		}

	}


	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		initStores(getContext());

		Uri baseuri = null;
		Uri tmpuri = null;
		int id1 = 0; // parent id
		long retval = -1;
		
		switch (imageUriMatcher.match(uri)) {
		case SHELVES:
			if (initialValues == null || !initialValues.containsKey("_title"))
				throw new IllegalArgumentException("title not provided");

			// The title is trimmed before storage, so surrounding whitespace is never saved.
			String title = initialValues.getAsString("_title").trim();

			baseuri = shelfUri;

			retval = shelfStore.addShelf(title, valueStore);
			tmpuri = ContentUris.withAppendedId(baseuri, retval); // for return
			break;

		case ITEMS:
		// Both the collection and the id form save the whole ContentValues; the id in the path is
		// not read.
		case ITEM_ID:
			retval = itemStore.saveItem(initialValues);
			
			if (retval > 0) {
				// refresh the shelf the item belongs to
				if (initialValues.containsKey("value_text1")) {
					// value_text1 is read as the owning shelf id, so that shelf's URI is notified
					// as well. Shelf 4 gives shelf/4.
					long shelfid = initialValues.getAsLong("value_text1");
					Uri tmpuri2 = ContentUris.withAppendedId(shelfUri, shelfid);
					getContext().getContentResolver().notifyChange(tmpuri2, null);
				}
			}
			
			tmpuri = ContentUris.withAppendedId(itemUri, retval); // for return

			break;

		case FIELD_ID:
			if (initialValues == null || !initialValues.containsKey("_title"))
				throw new IllegalArgumentException("title not provided");

			baseuri = valueUri;
			try {
				String vtitle = initialValues.getAsString("_title").trim();
				// A bad column segment is logged here, leaving retval at -1, which the check below
				// turns into an SQLException.
				id1 = Integer.parseInt(uri.getPathSegments().get(1));
				retval = valueStore.createValue(id1, vtitle);
				// The result is value/<column>/<new id>, the same shape the VALUE_ID route
				// matches.
				tmpuri = ContentUris.withAppendedId(baseuri, id1); // for return
				tmpuri = ContentUris.withAppendedId(tmpuri, retval); // for return
			} catch (Exception  e) {
				DebugLog.logDebug("db", "failed to insert: " + e.getMessage());
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown (insert) URI " + uri);
		}

		// Zero counts as failure as well as negative results.
		if (retval <= 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}

		getContext().getContentResolver().notifyChange(tmpuri, null);

		return tmpuri;
	}

	@Override
	public boolean onCreate() {
		DebugLog.logInfo("CONTENTPROVIDER", "Init");
		super.onCreate();
		Context context = getContext();
		ShelfSettings.initSettings(context);
		ShelfSettings.updateAutoSync(context);
		initUris(context);
		DebugLog.logInfo("CONTENTPROVIDER", "Init finished");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String where, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		initStores(getContext());
		switch (imageUriMatcher.match(uri)) {
		case SHELVES:
			cursor = shelfStore.queryShelves(where, selectionArgs);
			break;

		case ITEM_ID:
			try {
				long id = Long.parseLong(uri.getPathSegments().get(1));
				// A first selection argument of "key", ignoring case, returns the key details
				// instead of the full item details.
				if (selectionArgs != null && selectionArgs.length >= 1 && selectionArgs[0].equalsIgnoreCase("key"))
					cursor = itemStore.getItemKeyDetails(id);
				else
					cursor = itemStore.getItemDetails(id);
			} catch (Exception e) {
				DebugLog.logDebug("db", "failed to query item: " + e.getMessage() + " " + uri);
			}
			break;
		case ITEMS:
			cursor = itemStore.getItemList(where, selectionArgs);
			break;

		case FIELD_ID:
			try {
				int id = Integer.parseInt(uri.getPathSegments().get(1));
				cursor = valueStore.queryItems(id);
			} catch (Exception e) {
				DebugLog.logDebug("db", "failed to query field: " + e.getMessage() + " " + uri);
			}
			break;

		case FIELDSCOL_ID:
			try {
				int id = Integer.parseInt(uri.getPathSegments().get(1));
				cursor = valueStore.queryColumn(id);
			} catch (Exception e) {
				DebugLog.logDebug("db", "failed to query values: " + e.getMessage() + " " + uri);
			}
			break;

		case SEARCH_SUGGEST:
		{
			ShelfSettings.initSettings(getContext());
			// Without a query segment the last segment is the suggestion path itself, which is
			// passed on as the search text.
			String searchstring = uri.getLastPathSegment();
			String limit = uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT);
			// The limit stays a string; an absent or empty parameter becomes "100".
			if (limit == null || limit.length() == 0)
				limit = "100";

			// Returned directly, so the suggestion cursor gets no notification URI.
			return itemStore.searchItems(searchstring, limit);
		}
		
		case CODES:
		{
			String type = null;
			int pathsegs = uri.getPathSegments().size();
			if (pathsegs >= 2) {
				type = uri.getPathSegments().get(1);
			}
			// codes with no type lists duplicate codes. Type "1" or "2" searches by the code in
			// where, with the flag false or true. Type "3" reads usage. Any other type leaves the
			// cursor null.
			if (type == null || type.length() == 0) {
				cursor = itemStore.queryDuplicateCode(where, selectionArgs);
			} else {
				if (type.equalsIgnoreCase("1")) {
					cursor = itemStore.queryByCode(where, false);
					
				} else if (type.equalsIgnoreCase("2")) {
					cursor = itemStore.queryByCode(where, true);
					
				} else if (type.equalsIgnoreCase("3")) {
					cursor = itemStore.getItemUsed(where);
				
				} 
			}
		}
			break;
			
		default:
			DebugLog.logDebug("ContentProvider", "unknown query " + uri.toString());
			return null;
		}

		if (cursor != null)
			cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
		initStores(getContext());

		Uri baseuri = null;
		int id1 = 0; // parent id
		long id2 = 0; // sub id
		long retval = -1;
		
		switch (imageUriMatcher.match(uri)) {
		case SHELVES:
			// no id
			break;
		case SHELF_ID:
			baseuri = shelfUri;
			try {
				id2 = Long.parseLong(uri.getPathSegments().get(1));
				// A missing _title throws inside the try and is only logged, leaving retval at -1.
				String title = values.getAsString("_title").trim();
				// The last argument is true only for a positive shelf id, and the same rule
				// applies to values below.
				retval = shelfStore.updateShelf(id2, title, valueStore, (id2>0));
			} catch (Exception e) {
				DebugLog.logDebug("db", "failed to update " + e.getMessage());
			}
			break;

		case ITEM_ID:
			baseuri = itemUri;
			try {
				id2 = Long.parseLong(uri.getPathSegments().get(1));
				retval = itemStore.writeItem(id2, values);
			} catch (Exception e) {
				DebugLog.logDebug("db", "failed to update " + e.getMessage());
			}
			break;
		case ITEMS:
			// no id
			break;
		case VALUE_ID:
			baseuri = valueUri;
			try {
				id1 = Integer.parseInt(uri.getPathSegments().get(1));
				id2 = Long.parseLong(uri.getPathSegments().get(2));
				String title = values.getAsString("_title").trim();
				retval = valueStore.setValueByPath(id1, id2, title, (id2>0));
			} catch (Exception e) {
				DebugLog.logDebug("db", "failed to update " + e.getMessage());
			}
			break;

		default:
			DebugLog.logDebug("db", "Unknown (update) URI " + uri);
			throw new IllegalArgumentException("Unknown (update) URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		// Unlike delete, a result must be positive here. Updating value/2/9 with a result of 4
		// notifies value/2/4; otherwise the request URI is notified a second time.
		if (baseuri != null && retval > 0 && retval != id2) {
			if (id1 > 0) {
				Uri tmpuri = ContentUris.withAppendedId(baseuri, id1);
				baseuri = tmpuri;
			}
			Uri tmpuri = ContentUris.withAppendedId(baseuri, retval);
			baseuri = tmpuri;
			getContext().getContentResolver().notifyChange(baseuri, null);
		} else { 
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return (retval > 0 ? 1 : 0);
	}

}
