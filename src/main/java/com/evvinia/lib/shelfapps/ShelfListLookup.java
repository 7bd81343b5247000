/*
 * Runs a book search screen: a typed query is sent to BookLookup in the background, the results
 * fill a checkable ImageLookupAdapter list with optional cover thumbnails, and checked results can
 * be saved to a shelf one after another. Every background job carries a CopyProgress whose "what"
 * code brings it back through callbackHandler into handleResult, which hands it to the matching
 * method on the UI thread. The static taskRunner and sharedLoader are shared by all instances and
 * are pointed at the current instance's handler in onCreate and onResume.
 * BookLookup.lookupGeneration is bumped on cancel and on opening the editor, so late editor
 * results are ignored. Screen state survives recreation through saveState and restoreState.
 */
package com.evvinia.lib.shelfapps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ads.AdManager;
import app.drawer.ThemeState;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.ActivityHelper;
import com.evvinia.lib.utility.BarcodeScanner;
import com.evvinia.lib.utility.BarcodeTools;
import com.evvinia.lib.utility.ChecksumHelper;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.ImageUtils;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;

/**
 * Acts as the adapter's ImageBinder through loadThumbnail, and the adapter's imageBinder is
 * cleared in onPause and set again in onResume.
 */
public class ShelfListLookup extends ActivityBase implements ImageLookupAdapter.ImageBinder {
	/**
	 * Static, so pending cover lookups outlive one instance; its callback is replaced in onCreate
	 * and onResume so that finished lookups reach the live activity.
	 */
	static private UpdateQueue sharedLoader = new UpdateQueue();
	/**
	 * Static runner used when saving items. It is reconfigured with the current callbackHandler,
	 * paused in onCreate and onPause, and resumed only by applySettings.
	 */
	protected static ImageLoader taskRunner = new ImageLoader(5, null);

	/**
	 * Holds the search box text only as of the last readSearchText; writeSearchText pushes it back
	 * into the box.
	 */
	private String searchText = "";
	/**
	 * Set by pickLocale, or by the locale choice arriving as code 10217, and kept across
	 * recreation in the saved state.
	 */
	private String locale = "";
	private boolean matchByTitle = true;
	private boolean hideMatches = false;
	private boolean showImages = false;
	private boolean restrictedSources = false;
	/**
	 * Comes from the launching intent or the saved state, and is passed to the editor as
	 * "shelf_id".
	 */
	private long shelfId = 0;
	private String shelfName = "";
	/**
	 * Rebuilt by applyFormatFilter and appended to the query in startSearch only, so
	 * searchWithText ignores it.
	 */
	private String formatFilter = "";
	private boolean excludeKindle = false;
	private boolean forcePaperback = true;
	/**
	 * True while the busy dialog is meant to be shown; it is saved so that initViews shows the
	 * busy dialog again after recreation.
	 */
	private boolean inSearch = false;
	/**
	 * Number of busy-dialog cancels since the last search started. The first cancel reopens the
	 * dialog, and from the second on, onLookupFinished drops the results.
	 */
	private int cancelCount = 0;

	private ImageLookupAdapter him;
	/**
	 * Last non-null context menu info, used when MenuItem.getMenuInfo returns null.
	 */
	private AdapterView.AdapterContextMenuInfo contextMenuInfo = null;

	protected AlertDialog searchDialog = null;
	protected AlertDialog busyDialog = null;
	protected CopyProgress webLookupProgress=null;
	
	/**
	 * Copies fields from a cursor of (column_id, column_index, value_text) rows into the item,
	 * using only rows with column_index 1. A field is set only while it is still empty, so the
	 * first matching row wins: rows (2,1,"A") then (2,1,"B") give an empty title "A". item.code is
	 * taken only while imageRequested is false. Any exception ends the walk quietly and keeps the
	 * fields set so far. The cursor is left open, and callers close it.
	 */
	private void readCursorFields(Cursor cur, LookupItem item) {
		if (cur == null) return;
		if (item == null) return;
		int cId, cIndex, cText;
		try {
			cId = cur.getColumnIndex("column_id");
			cIndex = cur.getColumnIndex("column_index");
			cText = cur.getColumnIndex("value_text");
			// moveToFirst returns false on an empty cursor, so an empty result leaves the item
			// unchanged.
			for (boolean more = cur.moveToFirst(); more; more = cur.moveToNext()) {
				int columnId  = cur.getInt(cId);
				int columnIndex = cur.getInt(cIndex);
				if (columnIndex == 1) {
					if (columnId == 5 && !item.imageRequested) {
						item.code = cur.getString(cText);
					}
					if (columnId == 11 && item.isbn.length() == 0) {
						item.isbn = cur.getString(cText);
					}
					if (columnId == 2 && item.title.length() == 0) {
						item.title = cur.getString(cText);
					}
					if (columnId == 15 && item.author.length() == 0) {
						item.author = cur.getString(cText);
					}
				}
			}

		} catch (Exception ex) {
		}
	}

	private void toggleImages() {
		// The text is read before and written after so that the user's unsaved typing stays in the
		// box.
		readSearchText();
		showImages = !showImages; 
		if (him != null) {
			// Pending cover lookups queued under the old setting are dropped before the adapter
			// switches mode.
			sharedLoader.clearQueue();
			him.setImagesEnabled(showImages);
		}

		writeSearchText();
	}
	private void toggleRestrictedSources() {
		readSearchText();
		restrictedSources = !restrictedSources;

		writeSearchText();
		// Goes through the confirmation dialog (code 10236), so the new source setting takes
		// effect only when the user confirms the search.
		search_clicked(null);
	}
	private void setupEmptyView() {
		int emptyId = StringIds.msgNoResultsFound;
		LanguageStrings.setActivityText(this, android.R.id.empty, emptyId, 0);
		LanguageStrings.setActivityText(this, ResourceIds.lvListEmpty, emptyId, 0);
		LanguageStrings.setActivityText(this, ResourceIds.txtSearchText, 0, StringIds.hintSearch);
	}
	/**
	 * Only shelf types 1 and 4 use a filter. The paperback flag is checked second, so with both
	 * flags on the result is "paperback", not the exclusion terms. Any other shelf type clears
	 * both flags. With apply true the search is offered again with the new filter.
	 */
	private void applyFormatFilter(boolean apply) {
		formatFilter = "";
		if (AppPrefs.shelfType == 4) {
			if (excludeKindle) {
				formatFilter = "-kindle -ebook";
			}
			if (forcePaperback) {
				formatFilter = "paperback";
			}
		} else if (AppPrefs.shelfType == 1) {
			if (excludeKindle) {
				formatFilter = "-kindle -ebook";
			}
			if (forcePaperback) {
				formatFilter = "paperback";
			}
		} else {
			forcePaperback = false;
			excludeKindle = false;
		}
		if (apply) {
			readSearchText(); //read unsaved search text
			writeSearchText();
			search_clicked(null);
		}
	}

	/**
	 * Shows either the empty-result label or the list, never both, depending on whether the
	 * adapter has zero items.
	 */
	private void updateResultCount() {
		int items = 0;
		if (him != null) {
			items = him.getCount();
		}
		try {
			TextView lv = (TextView)findViewById(ResourceIds.lvListEmpty);
			if (lv != null) {
				lv.setVisibility(items == 0 ? View.VISIBLE : View.GONE);
				getListView().setVisibility(items == 0 ? View.GONE : View.VISIBLE);
				lv.setText(LanguageStrings.getStringById(this, StringIds.msgNoResultsFound));
			}

			UiUtils.hideKeyboard(this);
		} catch (Exception ex) {
			DebugLog.logDebug("VIEW", ex.getMessage());
		}
	}

	/**
	 * Looks up one item in the background so it can be edited. An item with no download source
	 * only gets an error toast. The result returns as code 10215 and goes to openEditor.
	 */
	private void startDownload(LookupItem item) {
		if (item.downloadSource == null || item.downloadSource.length() == 0) {
			UiUtils.showToastResource(this, StringIds.msgFindError);
			return;
		}
		showProgress(StringIds.msgFinding);
		
		FieldSpec fields = new FieldSpec();
		fields.isbn = item.isbn;
		fields.title = item.title;
		// The item rides along in progress.data so that openEditor can copy the looked-up fields
		// back into the same list row.
		fields.progress = new CopyProgress(item.id, 10215, item.title, callbackHandler);
		fields.progress.data = item;
		setDownloadLink(fields, item);
		fields.helper = new ActivityHelper(this);
		BookLookup.lookupInBackground(fields);
	}

	/**
	 * Opens the item editor with the looked-up cursor serialized into the intent, then copies that
	 * data into the list item and refreshes the row.
	 */
	private void openEditor(CopyProgress cp) {
		dismissSearchDialog();
		// A result whose generation no longer matches the current counter came from a cancelled or
		// superseded lookup and is dropped.
		if (BookLookup.lookupGeneration != cp.generation) return;
		MatrixCursor c = (MatrixCursor)cp.result;
		LookupItem item = (LookupItem)cp.data;
		if (c == null || item == null) {
			UiUtils.showToastResource(this, StringIds.msgFindError);
			return;
		}
		Uri data = ContentUris.withAppendedId(ShelfContentProvider.itemUri, 0);
		Intent i = new Intent(Intent.ACTION_EDIT, data);
		i.putExtra("code", item.isbn);
		i.putExtra("_title", item.title);
		i.putExtra("shelf", shelfName);
		i.putExtra("shelf_id", shelfId);
		i.putExtra("cursor", ImageUtils.serializeCursor(c));
		// Bumped before the editor starts, so any other result still carrying the old generation
		// is ignored when it arrives.
		BookLookup.lookupGeneration++;
		startActivity(i);
		// Runs after the cursor has been serialized and before close, because readCursorFields
		// moves the cursor to its end.
		readCursorFields(c, item);
		c.close();
		him.notifyDataSetChanged();
		updateSubtitle();
	}
	/**
	 * With title true, or with an empty ISBN, the popup searches by title. Otherwise it uses the
	 * ISBN, converted through BarcodeScanner.toIsbn when BarcodeTools.isIsbn accepts it.
	 */
	private void openLink(LookupItem item, boolean title) {
		String s = item.title;

		if (item.isbn != null) {
			if (item.isbn.length() > 0 && !title) {
				s = item.isbn;
				if (BarcodeTools.isIsbn(s)) {
					s = BarcodeScanner.toIsbn(s);
				}
			}
		}
		
		ShelfDialogs.openSearchPopup(this, s);
	}

	/**
	 * Asks before a batch lookup. A null item means every checked row, and the count is only used
	 * here to refuse an empty selection. The yes choice comes back as code 10202 with the item in
	 * cp.result, and lookupItem collects the items again at that point.
	 */
	private void showSelectDialog(LookupItem item) {
		ArrayList<LookupItem> items = new ArrayList<LookupItem>();
		collectItems(items, item);
		if (items.size() == 0) {
			UiUtils.showToast(this, LanguageStrings.getStringById(this,  StringIds.msgNoItemsSelected));
			return;
		}
		CopyProgress cp = new CopyProgress(0, 10202, "", callbackHandler);
		cp.result = item;
		String yesText = LanguageStrings.getStringById(this, StringIds.hintDialogYes);
		String noText = LanguageStrings.getStringById(this, StringIds.hintDialogNo);
		String message = noText;
		if (item != null) {
			message = LanguageStrings.getStringById(this, StringIds.msgItemFind).replace("{title}", item.title);
		}
		dialog = UiUtils.showOkCancelDialog(this, yesText, message, cp);
	}
	

	
	/**
	 * Returns the row's icon view only if its tag still refers to this id. The first character of
	 * the tag is skipped and the rest is compared ignoring case, so tag "x42" matches id "42". A
	 * tag of one character or less is accepted, and a missing icon or tag gives null.
	 */
	private ImageView findImageView(String stringId, int position) {
		View child = listView.getChildAt(position);
		View imageView = null;
		if (child != null) {
			imageView = child.findViewById(ResourceIds.iconView);
			if (imageView != null && imageView.getTag() != null) {
				String tag = imageView.getTag().toString();
				if (tag.length() > 1 && !tag.substring(1).equalsIgnoreCase(stringId)) {
					//child no longer assigned
					imageView = null;
				}
			} else {
				imageView = null;
			}
		}
		return (ImageView)imageView;
	}
	/**
	 * Handles search results (code 10150). When the cursor carries full data, the adapter loads it
	 * and resolves images. Otherwise the contributor names and ids it yields are offered as a
	 * best-match choice, and an empty name list shows an error toast.
	 */
	private void onLookupFinished(CopyProgress cp) {
		dismissBusyDialog();
		// From the second cancel on, the user has given up on this search, so the results are
		// discarded.
		if (cancelCount >= 2) return;
		MatrixCursor res = (MatrixCursor)cp.result;
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> ids = new ArrayList<String>();
		boolean clear = true;
		if (him.parseFlagsFromCursor(res, names, ids)) {
			him.loadFromCursor(res);
			him.resolveImages(this, matchByTitle);
			clear = false;
			DebugLog.logDebug("Lookup Finished", "Full load * " + res.getCount() + " / " + him.getCount());
		} else {
			DebugLog.logDebug("Lookup Finished", "Not Full Data");
		}
		res.close();
		updateSubtitle();
		updateResultCount();
		if (clear) {
			if (names.size() == 0) {
				UiUtils.showToastResource(this, StringIds.msgFindError);
			} else {
				DebugLog.logDebug("Lookup Finished", "Contributors * " + names.size());
				String[] strHead = new String[names.size()];
				names.toArray(strHead);
				// The choice returns as code 10132 with names in result and the matching ids in
				// data, and handleResult starts searchWithText with them.
				cp = new CopyProgress(0, 10132, "", callbackHandler);
				cp.result = names;
				cp.data = ids;
				String message = LanguageStrings.getStringById(this, StringIds.msgChooseBestMatch).replace("{name}", ShelfSettings.getColumn(15).label);
				dialog = UiUtils.showSingleChoiceDialogList(this, message, strHead, -1, cp);
			}
		}
	}

	private void readSearchText() {
		EditText et = (EditText)findViewById(ResourceIds.txtSearchText);
		searchText = et.getText().toString();
	}

	/**
	 * Appends to the given list without clearing it: either the single item, or every checked row
	 * in adapter order.
	 */
	private void collectItems(ArrayList<LookupItem> items, LookupItem item) {
		LookupItem current;
		if (item != null) {
			items.add(item);
		} else {
			for (int i = 0; i < him.getCount(); i++) {
				current = him.getItem(i);
				if (current.checked) {
					items.add(current);
				}
			}
		}
	}
	private void hideKeyboard() {
		UiUtils.hideKeyboard(this);
		UiUtils.hideKeyboard(this, ResourceIds.txtSearchText);
	}
	
	/**
	 * Dialog.dismiss can throw IllegalArgumentException when its window is no longer attached, and
	 * that is ignored. The reference is cleared so that showProgress builds a fresh dialog.
	 */
	private void dismissSearchDialog() {
		UiUtils.setProgressIndeterminate(this, false);
		if (searchDialog != null) {
			try {
				searchDialog.dismiss();
			} catch (IllegalArgumentException e) {
			}
			searchDialog = null;
		}
	}

	private void dismissBusyDialog() {
		// Cleared here so that a saved state taken after this point does not reopen the busy
		// dialog.
		inSearch = false;
		UiUtils.setProgressIndeterminate(this, false);
		try {
			findViewById(ResourceIds.proBusy).setVisibility(View.GONE);
		} catch (Exception ex) {}
		if (busyDialog != null) {
			try {
				busyDialog.dismiss();
			} catch (IllegalArgumentException e) {
			}
			busyDialog = null;
		}
	}

	/**
	 * Handles a finished cover lookup (code 10123). A result whose id no longer matches its item
	 * is ignored. A non-empty code marks the image as requested and loads it into the weakly held
	 * view. The cursor is closed in finally, even when loading throws.
	 */
	private void onCoverLoaded(CopyProgress cp) {
		MatrixCursor c = (MatrixCursor)cp.result;
		LookupItem item = (LookupItem)cp.data;
		if (item == null) return;
		if (cp.id != item.id) {
			return;
		}
		readCursorFields(c, item);
		try {
			if (item.code.length() > 0) {
				item.imageRequested = true;
				ImageLookupAdapter.sharedImageLoader.loadForView(this, cp.viewRef, item.code, item.id, true, false);
			}
		} catch (Exception ex) {
		} finally {
			if (c != null) c.close();
		}
	}
	/**
	 * Opens the chosen web source with the query. The choice indexes the list of source ids in
	 * cp.data; that id picks a webSources entry whose first option is a URL template, and its
	 * "{keywords}" placeholder gets the encoded query. An out-of-range choice or an empty query
	 * does nothing.
	 */
	private void onSearchWebDone(CopyProgress cp) {
		webLookupProgress = null;
		int choice = cp.choice;
		List sourceIds = (List)cp.data;
		if (choice < 0 || choice >= sourceIds.size()) return;
		if (cp.query == null || cp.query.length() == 0) return;
		String url = StringUtil.prepareUrl(ShelfSettings.webSources.get((Integer)sourceIds.get(choice)).options[0]);
		String q = ChecksumHelper.encodeKeywords(cp.query);
		url = url.replace("{keywords}", q);
		
		UiUtils.openUrl(this, url, LanguageStrings.getStringById(this, StringIds.hintWebLookupCaption));
	}
	/**
	 * Forces a fresh cover lookup. imageRequested is reset so that loadThumbnail queues a new
	 * lookup instead of reusing the stored code. Nothing happens when images are off or the row's
	 * view no longer shows this item.
	 */
	private void loadCover(LookupItem item, int position) {
		if (!showImages) return;
		item.imageRequested = false;
		ImageView imageView = findImageView("" + item.id, position);
		if (imageView == null) return;
		ImageLookupAdapter.sharedImageLoader.markRequested(imageView, item.id);
		loadThumbnail(item, imageView);
	}
	private void showLookupError() {
		dismissSearchDialog();
		UiUtils.showToastResource(this, StringIds.msgLookupError);
	}
	/**
	 * Saves one looked-up batch item (code 10216) to the shelf, then starts the next item. A null
	 * progress cancels the batch.
	 */
	private void onListSaved(CopyProgress cp) {
		boolean success = false;
		Integer one = 1;

		int position = 0;
		if (cp == null) {
			DebugLog.logDebug("SAVE LIST", "no info object returned");
			cancelSearch(searchDialog != null);
			return;
		}
		MatrixCursor cur = (MatrixCursor)cp.result;
		ArrayList<LookupItem> items = (ArrayList<LookupItem>)cp.data;

		if (cur == null) {
			DebugLog.logDebug("SAVE LIST", "no cur in obj");
			success = false;
			// An empty cursor with the same three columns stands in, so the field rows below can
			// still be added.
			cur = new MatrixCursor(new String[] {"column_id", "column_index", "value_text"});
		} else if (cur.getCount() == 0) {
			DebugLog.logDebug("SAVE LIST", "empty cur");
			success = false;
		} else {
			success = true;
		}
		if (items == null) {
			DebugLog.logDebug("SAVE LIST", "no data in obj");
			items = new ArrayList<LookupItem>();
			success = false;
		} else if (items.size() == 0) {
			DebugLog.logDebug("SAVE LIST", "empty data");
			success = false;
		}

		position = cp.position;
		LookupItem item = null;

		if (position < 0 || position >= items.size()) {
			DebugLog.logDebug("SAVE LIST", "out of range " + position + " vs " + items.size());
			item = null;
			success = false;
		} else {
			item = items.get(position);			
		}

		//update cursor
		
		DebugLog.logDebug("SAVE LIST", "saving data " + success);
		if (item.code.length() > 0) {
			// Rows use column_index 1, the same shape readCursorFields accepts, so the saved
			// values can be read back into the item after the save.
			cur.addRow(new Object[] {5, one, item.code}); 
		}
		if (item.title.length() > 0) {
			cur.addRow(new Object[] {2, one, item.title}); 
		}
		if (item.isbn.length() > 0) {
			cur.addRow(new Object[] {11, one, item.isbn}); 
		}
		if (item.author.length() > 0) {
			cur.addRow(new Object[] {15, one, item.author}); 
		}
		//save item
		Uri uri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, 0);
		// This result replaces the earlier success checks, which only feed the log line above.
		success = ShelfDialogs.saveItemValues(this, taskRunner, cur, uri, null, null, 0);
		DebugLog.logDebug("SAVE LIST", "data saved " + success);

		if (success) {
			//mark item as saved
			item.saved = true;
			item.saveCount++;
			item.checked = false;
			readCursorFields(cur, item);
			him.notifyDataSetChanged();
		}
		if (cur != null) {
			cur.close();
		}
		// Each saved item chains to the next one, so the batch runs strictly one item at a time.
		// After the last item the progress dialog is dismissed.
		if (position + 1 >= items.size()) {
			dismissSearchDialog();
			return;
		}
		lookupNext(items, position + 1);
	}
	/**
	 * Starts the background lookup for the item at position. The progress carries the position and
	 * the whole list, so onListSaved knows where it is. For three items the chain runs 0, 1 and 2,
	 * and then stops because 2 + 1 >= 3. onDone delivers the progress to callbackHandler as code
	 * 10216.
	 */
	private void lookupNext(ArrayList<LookupItem> items, int position) {
		// An empty batch or a position out of range dismisses the search dialog and shows the
		// lookup-error toast.
		if (items == null || position < 0 || position >= items.size()) {
			showLookupError();
			return;
		}
		LookupItem item = items.get(position);
		CopyProgress cp = new CopyProgress(item.id, 10216, item.title, callbackHandler);
		cp.position = position;
		cp.data = items;
		FieldSpec fields = new FieldSpec();
		fields.isbn = item.isbn;
		fields.title = item.title;
		fields.progress = cp;
		cp.onDone = new Runnable() {
				public void run() {
					try {
						cp.deliver(callbackHandler);
					} catch (Exception ex) {
					}
				}
		};
		setDownloadLink(fields, item);
		// The batch runs with interactive off.
		fields.interactive = false;
		fields.helper = new ActivityHelper(this);
		BookLookup.lookupInBackground(fields);
	}
	/**
	 * Runs the confirmed batch lookup over the item, or over all checked rows when the item is
	 * null, showing the batch progress dialog first.
	 */
	private void lookupItem(LookupItem item) {
		ArrayList<LookupItem> items = new ArrayList<LookupItem>();
		collectItems(items, item);
		if (items.size() == 0) {
			return;
		}
		showProgress(StringIds.msgBatchFind);
		lookupNext(items, 0);
	}
	/**
	 * Takes the first entry of the comma-separated localesList that equals one of the known region
	 * constants. The break at the top of the loop stops the loop on the pass after a match, so
	 * later entries are ignored. If nothing matches, locale stays empty.
	 */
	private void pickLocale() {
		String[] locales = ShelfSettings.localesList.split(Pattern.quote(","));
		String current;
		locale = "";
		for (int i = 0; i < locales.length; i++) {
			current = locales[i];
			if (locale.length() > 0) break;
			if (current.equals(ShelfSearchSources.regionUk)) {
				locale = ShelfSearchSources.regionUk;
			}
			if (current.equals(ShelfSearchSources.regionCe)) {
				locale = ShelfSearchSources.regionCe;
			}
			if (current.equals(ShelfSearchSources.regionNa)) {
				locale = ShelfSearchSources.regionNa;
			}
			if (current.equals(ShelfSearchSources.regionSa)) {
				locale = ShelfSearchSources.regionSa;
			}
			if (current.equals(ShelfSearchSources.regionAf)) {
				locale = ShelfSearchSources.regionAf;
			}
			if (current.equals(ShelfSearchSources.regionAu)) {
				locale = ShelfSearchSources.regionAu;
			}
			if (current.equals(ShelfSearchSources.regionNaSa)) {
				locale = ShelfSearchSources.regionNaSa;
			}
			if (current.equals(ShelfSearchSources.regionAs)) {
				locale = ShelfSearchSources.regionAs;
			}
			if (current.equals(ShelfSearchSources.regionRu)) {
				locale = ShelfSearchSources.regionRu;
			}			
		}
	}
	/**
	 * Splits the source string at the 7-character marker: "Abc[|-V-|]xyz" gives source name "Abc"
	 * and link "xyz". Without the marker, or with it at index 0, the whole string is the link and
	 * the name is "unknown".
	 */
	private void setDownloadLink(FieldSpec fields, LookupItem item) {
		String source = item.downloadSource;
		DebugLog.logDebug("save data", "download link source: " + source);
		//source name and link are separated by a marker
		int pos = source.indexOf("[|-V-|]");
		String link = item.downloadSource;
		String sourceName = "unknown";
		if (pos > 0) {
			sourceName = source.substring(0, pos);
			link = source.substring(pos + 7);
		}
		DebugLog.logDebug("save data", "download link final #" + sourceName + ": " + link);

		fields.downloadLink = link;
		fields.sourceName = sourceName;
	}
	private void writeSearchText() {
		EditText et = (EditText)findViewById(ResourceIds.txtSearchText);
		et.setText(searchText);
	}
	/**
	 * Shows the cancellable progress dialog for editor and batch lookups, reusing the existing
	 * dialog. Cancelling it runs cancelSearch, which bumps the generation.
	 */
	private void showProgress(int messageId) {
		UiUtils.setProgressIndeterminate(this, true);
		hideKeyboard();

		if (searchDialog == null) {
			searchDialog = new ProgressDialog(this);
		}
		searchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					cancelSearch(true);
				} catch (Exception ex) {
				}
			}
		});
		searchDialog.setTitle(LanguageStrings.getStringById(this, StringIds.hintPleaseWait));
		searchDialog.setMessage(LanguageStrings.getStringById(this, messageId));
		searchDialog.show();
	}
	/**
	 * Switches the screen to its searching look (finding message shown, busy view shown, list
	 * hidden) and opens a cancellable dialog whose cancel goes to finishCancel.
	 */
	private void showBusyDialog() {
		inSearch = true;
		UiUtils.setProgressIndeterminate(this, true);
		hideKeyboard();
		TextView lv = (TextView)findViewById(ResourceIds.lvListEmpty);
		lv.setText(LanguageStrings.getStringById(this, StringIds.msgFinding));
		lv.setVisibility(View.VISIBLE);
		try {
			findViewById(ResourceIds.proBusy).setVisibility(View.VISIBLE);
		} catch (Exception ex) {}
		try {
			getListView().setVisibility(View.GONE);
		} catch (Exception ex) {}

		if (busyDialog == null) {
			busyDialog = new ProgressDialog(this);
		}
		busyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					finishCancel(true);
				} catch (Exception ex) {
				}
			}
		});
		busyDialog.setTitle(LanguageStrings.getStringById(this, StringIds.hintPleaseWait));
		busyDialog.setMessage(LanguageStrings.getStringById(this, StringIds.msgStartingBatchFind));
		busyDialog.show();
	}

	/**
	 * Starts a search from the box text. Empty text returns silently, and so does a missing
	 * notification permission, after a toast. The list is cleared before the lookup begins.
	 */
	private void startSearch()  {
		cancelCount = 0;
		readSearchText();  //read unsaved search text
		
		hideKeyboard();
		if (searchText.length() == 0) return;

		if (!UiUtils.hasNotificationPermission(this)) {
			UiUtils.showToastResource(this, StringIds.msgNeedNotificationPermission);
			return;
		}
		
		him.replaceItems(new LookupItem[]{});
		updateSubtitle();
		showBusyDialog();
		CopyProgress cp = new CopyProgress(0, 10150, "", callbackHandler);
		Message msg = new Message();
		msg.obj = cp;
		msg.setTarget(callbackHandler);
		// dispatchMessage runs the handler on whichever thread calls onDone. This is why
		// handleResult moves code 10150 onto the UI thread.
		cp.onDone = new Runnable() {
			public void run() {
				callbackHandler.dispatchMessage(msg);
			}
		};
		
		
		String search = searchText;
		if (!StringUtil.isBlank(formatFilter)) {
			// For example "dune" with the paperback filter becomes "dune paperback".
			search += " " + formatFilter;
		}
		FieldSpec fields = new FieldSpec(search, "", true, cp, true, null, true);
		inSearch = true;
		fields.restrictedSources = restrictedSources;
		fields.helper = new ActivityHelper(this);
		BookLookup.lookupInBackground(fields);
	}
	
	/**
	 * Runs the same search as startSearch for a given text, such as a chosen best match. It skips
	 * the format filter and the restricted-sources flag, and it uses a non-empty source as the
	 * download link.
	 */
	private void searchWithText(String text, String source)  {
		cancelCount = 0;
		if (!UiUtils.hasNotificationPermission(this)) {
			UiUtils.showToastResource(this, StringIds.msgNeedNotificationPermission);
			return;
		}
		him.replaceItems(new LookupItem[]{});
		updateSubtitle();
		showBusyDialog();
		CopyProgress cp = new CopyProgress(0, 10150, "", callbackHandler);
		Message msg = new Message();
		msg.obj = cp;
		msg.setTarget(callbackHandler);
		cp.onDone = new Runnable() {
			public void run() {
				callbackHandler.dispatchMessage(msg);
			}
		};
		FieldSpec fields = new FieldSpec(text, "", true, cp, true, null, true);
		if (source.length() > 0) {
			fields.downloadLink = source;
		}
		inSearch = true;
		fields.helper = new ActivityHelper(this);
		BookLookup.lookupInBackground(fields);
	}
	
	private void refreshList() {
		refreshMenu();
	}
	
	private void cancelSearch(boolean message) {	
		dismissSearchDialog();
		BookLookup.lookupGeneration++;
		if (message) {
			UiUtils.showToastResource(this, StringIds.msgCancellingSearch);
		}
	}
	/**
	 * The first cancel reopens the busy dialog with the remaining-lookups message and no toast.
	 * Later cancels leave it closed and show the cancelled toast. Every call bumps the generation.
	 */
	private void finishCancel(boolean message) {
		dismissBusyDialog();
		cancelCount++;
		if (cancelCount == 1) {
			showBusyDialog();
			busyDialog.setMessage(LanguageStrings.getStringById(this, StringIds.msgRemainingLookups));
			message = false;
		}
		updateResultCount();
		BookLookup.lookupGeneration++;
		if (message) {
			UiUtils.showToastResource(this, StringIds.msgFindingCancelled);
		}

	}
	/**
	 * Reapplies the keep-screen-on preference, refreshes the menu and subtitle, and resumes the
	 * save queue paused in onCreate and onPause.
	 */
	private void applySettings() {
		Window w = getWindow();
		if (AppPrefs.keepScreenOn) {
			w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		listView.setFastScrollEnabled(false);

		refreshList();

		taskRunner.resumeQueue();

		updateSubtitle();
	}

	private void refreshMenu() {
		updateOptionsMenu();
	}
	private void updateSubtitle() {
		if (him != null)
			getSupportActionBar().setSubtitle("" + him.getCount());
	}



	@Override
	protected boolean handleIntent(Intent intent) {
		String name = intent.getStringExtra("shelf");
		if (name != null && name.length() > 0) {
			shelfName = name;
		}

		// The list screens send shelf_id as a long.
		shelfId = intent.getLongExtra("shelf_id", shelfId);
		String sp = intent.getStringExtra("shelf_id");
		if (sp != null && sp.length() > 0) {
			shelfId = StringUtil.parseLongOr(sp, 0);
		}
		return false;
	}
	
	
	
	@Override
	public Object saveState() {
		ThemeState ts = new ThemeState();
    	readSearchText();
    	
    	ts.extras.put("value", searchText);
    	ts.extras.put("inSearch", inSearch);
    	ts.extras.put("cancelSearch", cancelCount);
    	ts.extras.put("matchByTitle", matchByTitle);
    	ts.extras.put("restrictedSources", restrictedSources);
    	ts.extras.put("hideMatches", hideMatches);
    	ts.extras.put("showImages", showImages);
    	ts.extras.put("forcePaperback", forcePaperback);
    	ts.extras.put("locale",  locale);
    	ts.extras.put("shelfID", shelfId);
    	ts.extras.put("shelfName", shelfName);
    	ts.extras.put("isFull", him == null ? false : him.loaded);
    	ts.payload = new Object[]{
    			webLookupProgress, 
    			him == null ? null : him.lookupItems
    			};
    	return ts;
	}
	
	@Override
	protected boolean handleResult(final CopyProgress result) {
		// The open-dialog reference is dropped for every code except 10151, and before super gets
		// the chance to consume the result.
		if (result.what != 10151) {
			dialog = null;
		}
		if (super.handleResult(result)) return true;
		switch (result.what) {
		case 10126: //toggle images when confirmed
			if (result.choice == 1) { 
				runOnUiThread(new Runnable(){
					public void run() {
						toggleImages();
	    			}
	    		});
			}
			break;
		case 10137: //batch cancelled
			dismissBusyDialog();
			break;
		case 10202: //look up the selected items when confirmed
			if (result.choice == 1) {
				runOnUiThread(new Runnable(){
					public void run() {
						lookupItem((LookupItem)result.result);
	    			}
	    		});
			}
			break;
		case 10216: //one item of the list looked up
			runOnUiThread(new Runnable(){
				public void run() {
					onListSaved(result);
    			}
    		});
			break;
		case 10215: //item looked up for editing
			runOnUiThread(new Runnable(){
				public void run() {
					openEditor(result);
    			}
    		});
			break;
		case 10150: //search results ready
			runOnUiThread(new Runnable(){
				public void run() {
					onLookupFinished(result);
    			}
    		});
			break;
		case 10123: //cover data ready
        	runOnUiThread(new Runnable(){
        		public void run() {
        			onCoverLoaded(result);
	    		}
	    	});
			break;
		case 10206: //search text picked from a list
			// The picked row's "_title" column becomes the new search text; a negative position
			// means nothing was picked.
			if (result.position >= 0) {
				readSearchText();
				Cursor c = ((Cursor)result.result);
				c.moveToPosition(result.position);
				searchText = c.getString(c.getColumnIndex("_title"));
				writeSearchText();
			}
			break;
		case 10217: //locale picked
			if (result.choice >= 0) {
				readSearchText();
				locale = ((String[])result.data)[result.choice];
				writeSearchText();
			}
			break;
		case 10132: //best match picked
			if (result.choice >= 0) {
				ArrayList<String> names = (ArrayList<String>)result.result;
				ArrayList<String> ids = (ArrayList<String>)result.data;
				if (result.choice < names.size()) {
					String id = "";
					// The id list may be shorter than the name list. A missing id stays empty, so
					// searchWithText leaves the download link unset.
					if (result.choice < ids.size()) {
						id = ids.get(result.choice);
					}
					searchWithText(names.get(result.choice), id);
				}
			}
			break;
		case 10236: //search confirmed
			if (result.choice == 1) {
				startSearch();
			}
			break;
		case 10166: //web source picked
			runOnUiThread(new Runnable(){
				public void run() {
					try {
						onSearchWebDone(result);
					} catch (Exception ex) {
						UiUtils.showToastResource(activity, StringIds.msgCopyError);
					}
    			}
    		});
			break;
		case 10161: //web search text entered
			// The typed query is trimmed, copied to the clipboard, and then opened through the
			// stored web lookup progress.
			webLookupProgress.query = result.text.trim();
			UiUtils.copyToClipboard(activity, webLookupProgress.query);
			onSearchWebDone(webLookupProgress);
			break;
		case 10130:
			runOnUiThread(new Runnable() {
				public void run() {
					if (him != null) {
						him.setImageListener(result);
					}
				}
			});
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * The bookseller entry needs a non-empty ISBN, and the cover entry is shown only while images
	 * are on.
	 */
	public void configureContextMenu(ContextMenu menu, LookupItem item) {
		MenuItem mi = menu.findItem(ResourceIds.menuBookseller);
		if (mi != null) {
			mi.setVisible(item.isbn != null && item.isbn.length() > 0);
		}
		mi = menu.findItem(ResourceIds.menuCoverImage);
		if (mi != null) {
			mi.setVisible(showImages);
		}
		
	}
	@Override
	public void loadThumbnail(LookupItem item, ImageView imageView) {
		if (!showImages) return;
		if (item.imageRequested) {
			ImageLookupAdapter.sharedImageLoader.loadImage(this, imageView, item.code, false, false);
		} else {
			CopyProgress cp = new CopyProgress(item.id, 10123, "", callbackHandler);
			cp.data = item;
			cp.viewRef = new WeakReference<View>(imageView);
			cp.onDone = new Runnable() {
					public void run() {
						try {
							cp.deliver(callbackHandler);
						} catch (Exception ex) {
						}
					}
			};
			FieldSpec fields = new FieldSpec(item.isbn, item.title, true, false, false, cp, true, null, false);
			setDownloadLink(fields, item);
			sharedLoader.queueItem(this, fields, false);
		}
	}

	//////////////OVERRIDES - activity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// After the settings screen returns, the settings are applied again.
		case 10104: //back from settings
			applySettings();
			onSettingsApplied();
			
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = -1;
		LookupItem lookupItem = null;
		try {
			AdapterView.AdapterContextMenuInfo menuInfo = null;
			menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	        if (menuInfo == null) {
	        	menuInfo = contextMenuInfo;
	        }
	        else {
	        	contextMenuInfo = menuInfo;
	        }
	        position = menuInfo.position;
		} catch (Exception e) {
            return false;
        }
        if (position < 0) return false;
    	lookupItem = him.getItem(position);
        
        int id = item.getItemId();
        if (id == ResourceIds.menuGoogle) {
        	openLink(lookupItem, true);
        } else if (id == ResourceIds.menuBookseller) {
        	openLink(lookupItem, false);
        } else if (id == ResourceIds.menuEdit) {
        	startDownload(lookupItem);
        } else if (id == ResourceIds.menuCoverImage) {
        	loadCover(lookupItem, position);
        } else {
        	return super.onContextItemSelected(item);
        }
        return true;
	}	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// The shared helpers are rebound to this instance first, and the save queue stays paused
		// until applySettings resumes it.
		taskRunner.configure(5, callbackHandler);
		sharedLoader.callback = new ActivityHelper(this);
		screenName = "screen-findadd";
		showInterstitial = true;

		super.onCreate(savedInstanceState);
		taskRunner.pauseQueue();
    	// The adapter must exist before initViews, which attaches it to the list and may fill it
    	// from saved state.
    	him = new ImageLookupAdapter(this, new LookupItem[0], callbackHandler);
    	him.imageBinder = this;

		// The default result is cancelled unless something later replaces it.
		setResult(RESULT_CANCELED, getIntent());
        setContentView(LayoutIds.listLookup);

        setupEmptyView();
        
        initViews();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == android.R.id.list) {

            int position = -1;
            LookupItem item = null;
            try {
	        	position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
	        	if (position < 0) return;
            } catch (Exception e) {
            	return;
            }
			item = him.getItem(position);

			if (item == null) {
				item = new LookupItem();
			}

			menu.setHeaderTitle(LanguageStrings.getStringById(this, StringIds.hintSelectedBook) + ": " + item.title);

 			MenuInflater inflater = getMenuInflater();
			inflater.inflate(MenuIds.context_listview_module, menu);
			configureContextMenu(menu, item);
			
			ShelfDialogs.setupMenuLabels(this, menu);
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	//Inflate a menu to be displayed in the Options Menu.
    	MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuIds.options_listsearch, menu);

		ShelfDialogs.setupMenuLabels(this, menu);
    	return true;    	
    }


    
	@Override
	protected void onDestroy() {
    	// On a real finish, the pending search is cancelled without a toast, bumping the
    	// generation.
    	if (isFinishing()) {
    		finishCancel(false);
    	}

		AdManager.init();
    	super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handle item selection
    	boolean result = true;
        int id = item.getItemId();

        if (id == ResourceIds.menuPaperbackOnly) {
        	forcePaperback = !forcePaperback;
        	applyFormatFilter(true);
        } else if (id == ResourceIds.menuSelectAll) {
        	// If at least as many rows are checked as are incomplete, everything is unchecked;
        	// otherwise everything is checked. For example, 3 checked and 3 incomplete unchecks
        	// all rows.
        	boolean checked = him.countChecked() >= him.countIncomplete();
        	him.setAllChecked(!checked);
		} else if (id == ResourceIds.menuToggleImages) {
			toggleImages();
		} else if (id == ResourceIds.menuRestrictedSources) {
			toggleRestrictedSources();
    	} else if (id == ResourceIds.menuSaveList) {
    		showSelectDialog(null);
    	} else if (id == ResourceIds.menuSearchMatcher) {
    		dialog = ShelfDialogs.showSearchTypePicker(this, callbackHandler);
    	}  else if (id == ResourceIds.menuSettings) {
    		ShelfDialogs.openPreferences(this);
    	} else {
    		result = super.onOptionsItemSelected(item);    		
    	}
        return result;
    }


    @Override
    protected void onPause() {
        super.onPause();
        taskRunner.pauseQueue();
        if (him != null) {
	        him.imageBinder = null;
        }
        if (busyDialog != null) {
	        try {
	        	busyDialog.dismiss();
	        	busyDialog = null;
	        } catch (Exception ex) {}
        }
        if (searchDialog != null) {
	        try {
	        	searchDialog.dismiss();
	        	searchDialog = null;
	        } catch (Exception ex) {}
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem mi = menu.findItem(ResourceIds.menuRestrictedSources);
    	if (mi != null) {
    		String label = LanguageStrings.getStringById(this, StringIds.hintRestrictedSources) + ": ";
    		mi.setTitle(label + LanguageStrings.getStringById(this, restrictedSources ? StringIds.labelOn : StringIds.labelOff));
    	}
    	mi = menu.findItem(ResourceIds.menuPaperbackOnly);
    	if (mi != null) {
    		if (AppPrefs.shelfType != 1 && AppPrefs.shelfType != 4) {
    			mi.setVisible(false);
    		} else {
    			String label = LanguageStrings.getStringById(this, StringIds.hintPaperbackOnly) + ": ";
    			mi.setTitle(label + LanguageStrings.getStringById(this, forcePaperback ? StringIds.labelOn : StringIds.labelOff));
    		}
    	}
    	return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	protected void onListItemSelected(
			AbsListView l, View v, int position, long id) {
		// Tapping a row toggles its check box.
		View cb = v.findViewById(ResourceIds.checkBox);
		him.toggleChecked(cb, true);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		taskRunner.configure(5, callbackHandler);
		sharedLoader.callback = new ActivityHelper(this);
		super.onResume();
		if (him != null) {
			him.context = this;
			him.imageBinder = this;
			him.setHandler(callbackHandler);
		}
		applySettings();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	////////EVENTS

	public void search_clicked(View v) {
		// The confirmation returns as code 10236, and a yes starts the search.
		ShelfDialogs.showItemDialog(this, callbackHandler, 10236, false);
	}

	protected void initViews() {
		try {
			((EditText)findViewById(ResourceIds.txtSearchText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView tview, int actionId, KeyEvent event) {
					// Search, done and go on the keyboard start the search directly, without the
					// confirmation dialog.
					if (actionId == EditorInfo.IME_ACTION_SEARCH
							|| actionId == EditorInfo.IME_ACTION_DONE
							|| actionId == EditorInfo.IME_ACTION_GO) {
						startSearch();
						return true;
					}
					return false;
				}
			});

			registerForContextMenu(listView);
			listView.setAdapter(him);
			
			// Locale and filter defaults are set first, so saved state restored below can replace
			// them.
			pickLocale();
			applyFormatFilter(false);
	
			//restore instance state
			boolean fillEditbox = true; //load general settings and text to editbox
			Object state = restoreThemeState();
			if (state != null) {
					restoreState((ThemeState)state);
					fillEditbox = false;
			}
			
			// Fresh starts take their shelf from the intent, while a restored state already holds
			// it.
			if (fillEditbox) {
				him.loaded = false;
				him.setShowOnlyVisible(hideMatches);
				him.setImagesEnabled(showImages);
				handleIntent(getIntent());
			}

			writeSearchText();

			updateResultCount();

			if (inSearch) {
					showBusyDialog();
			}
			hideKeyboard();
			DebugLog.logDebug("LIST LOOKUP", "Ready");
		} catch (Exception ex) {
			DebugLog.logError("INIT LIST LOOKUP", ex.getMessage());
			UiUtils.showLongToast(this, ex.getMessage());
		}
	}
	
	/**
	 * Casts assume the keys and types written by saveState. The adapter's loaded flag is false
	 * while the display options are set, and then it gets its saved value.
	 */
	protected void restoreState(ThemeState state) {
		searchText = (String)state.extras.get("value");
		inSearch = (Boolean)state.extras.get("inSearch");
		cancelCount = (Integer)state.extras.get("cancelSearch");
		matchByTitle = (Boolean)state.extras.get("matchByTitle");
		restrictedSources = (Boolean)state.extras.get("restrictedSources");
		hideMatches = (Boolean)state.extras.get("hideMatches");
		showImages = (Boolean)state.extras.get("showImages");
		forcePaperback = (Boolean)state.extras.get("forcePaperback");
		locale = (String)state.extras.get("locale");
		shelfId = (Long)state.extras.get("shelfID");
		shelfName = (String)state.extras.get("shelfName");

		//set values
		applyFormatFilter(false);
		him.loaded = false;
		him.setShowOnlyVisible(hideMatches);
		him.setImagesEnabled(showImages);
		him.loaded = (Boolean)state.extras.get("isFull");
		
		//set items after filter applied
		Object[] extra = (Object[])state.payload;
		webLookupProgress = (CopyProgress)extra[0];
		him.replaceItems((LookupItem[])extra[1]);
	}
}
