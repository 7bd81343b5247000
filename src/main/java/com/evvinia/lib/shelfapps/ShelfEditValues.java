/*
 * Lists the values stored for one column, each with its count, and lets the user add, rename,
 * merge, delete or look up each value. onCreate reads the column id from the intent and initList
 * queries that column's values into the list and an index bar. Each action opens a dialog carrying
 * a CopyProgress whose message id (10110 add, 10111 rename, 10112 delete, 10146 merge) returns
 * through handleResult, which calls the matching content-resolver insert, update or delete. Write
 * URIs are the intent data URI plus the column id, plus the value id when one value is targeted.
 */
package com.evvinia.lib.shelfapps;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.CursorIndexer;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;

import app.drawer.ThemeUtils;

public class ShelfEditValues extends ActivityBase implements
	AdapterView.OnItemClickListener
{

	/**
	 * Indexes the list cursor's _title column for the index bar that initList schedules; it shares
	 * the cursor with the list adapter.
	 */
	protected CursorIndexer titleCursorAdapter = null;


	/**
	 * Column whose values are edited, read from the "column_id" extra (0 if absent) and appended
	 * to every value URI.
	 */
	private int columnId;
	/**
	 * Holds the column label, or the localized unnamed-column text when the label is empty, and is
	 * used only in the window title.
	 */
	private String columnName;	//set in onCreate

	/**
	 * Inserts a new value under the column URI. Null or whitespace-only input is ignored, so an
	 * empty dialog submit does nothing, and input is trimmed, so "  Red " is stored as "Red".
	 */
	private void addValue(String itemTitle){
		if(itemTitle==null){
			return;
		}
		itemTitle = itemTitle.trim();
		if(itemTitle.length()==0){
			return;
		}


		ContentValues values = new ContentValues();
		values.put("_title", itemTitle);

		// Builds on the intent's data URI, which initList fills with the value URI when the intent
		// had none, so initList must have run first.
		Uri updateUri = ContentUris.withAppendedId(getIntent().getData(), columnId);
		getContentResolver().insert(updateUri, values);


		UiUtils.showToast(this, LanguageStrings.getStringById(this, StringIds.valueAdded) + " " + itemTitle);
	}
	/**
	 * Deletes one value through a column-id/value-id URI and skips a null title or id 0. Only a
	 * result of exactly one deleted row reports success; 0 or several rows both show the
	 * not-deleted toast.
	 */
	private void deleteValue(long itemId, String itemText){
		if(itemText==null){
			return;
		}
		if(itemId==0){
			return;
		}

		Uri uri = ContentUris.withAppendedId(getIntent().getData(), columnId);
		uri = ContentUris.withAppendedId(uri, itemId);
		int rows = getContentResolver().delete(uri, null, null);
		if(rows==1){
			UiUtils.showToast(this, LanguageStrings.getStringById(this, StringIds.valueDeleted) + " " + itemText);
		}else{
			UiUtils.showToast(this, LanguageStrings.getStringById(this, StringIds.valueNotDeleted) + " " + itemText);
		}
	}

	/**
	 * Updates a value's title. A null, blank or unchanged name (after trimming) is skipped, and
	 * oldName must be non-null because equals is called on it. Merge also ends here, with the
	 * chosen value's text as the new name.
	 */
	private void renameValue(long itemId, String oldName, String newName){
		if(newName==null){
			return;
		}
		newName = newName.trim();
		if(newName.length()==0){
			return;
		}
		if(oldName.equals(newName)){
			return;
		}

		ContentValues values = new ContentValues();
		values.put("_title", newName);

		Uri sourceUri = ContentUris.withAppendedId(getIntent().getData(), columnId);	//plus column id
		sourceUri = ContentUris.withAppendedId(sourceUri, itemId);	//plus value id

		getContentResolver().update(sourceUri, values, null, null);
		UiUtils.showToast(this, LanguageStrings.getStringById(this, StringIds.valueRenamed) + " " + oldName);
	}
	/**
	 * The result comes back to handleResult as message 10110, with id 0 because no existing row is
	 * involved.
	 */
	private void showAddValueDialog(){
		UiUtils.showTextInputDialog(this, 3, false, LanguageStrings.getStringById(this, StringIds.addValueTitle), LanguageStrings.getStringById(this, StringIds.addValuePrompt), new CopyProgress(0, 10110, "", callbackHandler));
	}

	/**
	 * Carries the value id and title so handleResult can delete once the user confirms, which it
	 * detects as choice 1.
	 */
	private void confirmDeleteValue(String itemText, long itemId){
		UiUtils.showOkCancelDialog(this, LanguageStrings.getStringById(this, StringIds.deleteValueTitle) + ": " + itemText, LanguageStrings.getStringById(this, StringIds.deleteValuePrompt), new CopyProgress(itemId, 10112, itemText, callbackHandler));
	}
	/**
	 * Offers a lookup over this column's values. The chosen text returns as message 10146, and the
	 * dialog is kept in currentDialog.
	 */
	private void showMergeDialog(String itemText, long itemId){
		String choiceTitle = LanguageStrings.getStringById(this, StringIds.mergeValueTitle) + ": " + itemText;
		currentDialog = ShelfDialogs.showLookupChoice(this, choiceTitle, columnId, itemText, false, new CopyProgress(itemId, 10146, itemText, callbackHandler), callbackHandler);
	}

	private void showRenameDialog(String itemText, long itemId){
		UiUtils.showTextInputDialog(this, 3, false, LanguageStrings.getStringById(this, StringIds.renameValueTitle) + ": " + itemText, LanguageStrings.getStringById(this, StringIds.renameValuePrompt), new CopyProgress(itemId, 10111, itemText, callbackHandler));
	}

	private void openValueDetails(String itemText, long itemId){
		ShelfDialogs.openSearchPopupView(this, itemText, columnId);
	}


	/**
	 * Puts the same no-values text on both the standard empty view and the layout's own
	 * empty-message view.
	 */
	private void setEmptyMessage(){
		int msgId = StringIds.noValues;
		LanguageStrings.setActivityText(this, android.R.id.empty, msgId, 0);
		LanguageStrings.setActivityText(this, ResourceIds.emptyMessage, msgId, 0);
	}


	/**
	 * Dispatches dialog results by message id and returns true for the four ids handled here. Any
	 * other id goes to the base class, which decides the return value.
	 */
	@Override
	protected boolean handleResult(CopyProgress p) {
		switch (p.messageId) {
			case 10110:	//add
				addValue(p.inputText);
				break;
			case 10112:	//delete
				if(p.choice==1){
					deleteValue(p.id, p.text);
				}
				break;
			case 10111:	//rename
				renameValue(p.id, p.title, p.inputText);
				break;
			case 10146:	//merge
				// Merging needs a non-negative retryCount and a non-blank chosen text. It is then
				// carried out as a rename of this value to the chosen title.
				if(p.retryCount>=0){
					DebugLog.logDebug("edit values", "merge into " + p.text);
					if(StringUtil.isBlank(p.text)==false){
						renameValue(p.id, p.title, p.text);
					}
				}
				break;
			default:
				return super.handleResult(p);
		}
		return true;
	}

	/**
	 * Binds the column's values to the list, registers taps and long presses, and attaches the
	 * index bar. Any exception is logged and shown as a long toast instead of propagating.
	 */
	protected void initList() {
		try{
			Intent sourceIntent = getIntent();
			// Gives later add, delete and rename calls a base URI, because they build on
			// getIntent().getData().
			if (sourceIntent.getData() == null) {
				sourceIntent.setData(ShelfContentProvider.valueUri);
			}
			DebugLog.logDebug("INIT VALUES", "get cursor " + columnId);
			// The query itself uses valueUri directly, not the intent data.
			Uri sourceUri = ContentUris.withAppendedId(ShelfContentProvider.valueUri, columnId);
			Cursor listCursor = getContentResolver().query(sourceUri, null, null, null, null);

			// Each row shows the value's _title and its count_all column.
			SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this, LayoutIds.valueListItem, listCursor, new String[] { "_title",
					"count_all" }, new int[] { ResourceIds.valueTitle, ResourceIds.valueCount });
			setListAdapter(cursorAdapter);
			listView.setOnItemClickListener(this);
			registerForContextMenu(listView);	//registerForContextMenu causes context menu to show on long press on list items
			titleCursorAdapter = new CursorIndexer(this, listCursor, "_title");
			// set up the index bar
			CursorIndexer.scheduleIndexerAttach(this, callbackHandler, listView, ThemeUtils.getContrastColor(this), titleCursorAdapter);
			listView.setNestedScrollingEnabled(false);
			listView.setVerticalScrollBarEnabled(true);
			listView.setScrollbarFadingEnabled(true);
			listView.setVerticalFadingEdgeEnabled(true);
			listView.setFastScrollEnabled(false);
			handleIntent(getIntent());

			DebugLog.logDebug("EDIT VALUES", "Ready");
		}catch(Exception ex){
			DebugLog.logError("INIT VALUES", ex.getMessage());
			UiUtils.showLongToast(this, ex.getMessage());
		}
	}

	/**
	 * This public View-taking method fits a layout onClick handler and opens the same dialog as
	 * the options-menu add item.
	 */
	public void add_value_clicked(View view)
	{
		showAddValueDialog();
	}


	/**
	 * Gets the long-pressed row's cursor. A failed cast or lookup returns false, and info.id is
	 * passed on as the value id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = null;
		Cursor selectionCursor = null;

		try{
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			selectionCursor = (Cursor) getListAdapter().getItem(info.position);
		}catch(Exception ex){
			return false;	//not a long press
		}
		if(selectionCursor==null){
			return false;
		}

		int itemId = item.getItemId();
		if (itemId == ResourceIds.menuRenameValue) {
			showRenameDialog(selectionCursor.getString(selectionCursor.getColumnIndex("_title")), info.id);
			return true;
		} else if (itemId == ResourceIds.menuMergeValue) {
			showMergeDialog(selectionCursor.getString(selectionCursor.getColumnIndex("_title")), info.id);
			return true;
		}else if (itemId == ResourceIds.menuDeleteValue) {
			confirmDeleteValue(selectionCursor.getString(selectionCursor.getColumnIndex("_title")), info.id);
			return true;
		}else if (itemId == ResourceIds.menuShowValue) {
			openValueDetails(selectionCursor.getString(selectionCursor.getColumnIndex("_title")), info.id);
			return true;
		}

		return super.onContextItemSelected(item);
	}


	/**
	 * columnId must be set before initList, which queries by it. The result defaults to
	 * RESULT_CANCELED with the source intent, and "{0}" in the title text is replaced by the
	 * column name.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent sourceIntent = getIntent();

		columnId = sourceIntent.getIntExtra("column_id", 0);
		// The returned FieldInfo is used without a null check, so an unknown column id must still
		// map to a FieldInfo with a non-null label.
		FieldInfo cInfo = ShelfSettings.columnInfo(columnId);
		columnName = cInfo.label;
		if(columnName.length()==0){
			columnName = LanguageStrings.getStringById(this, StringIds.unnamedColumn);
		}
		setResult(RESULT_CANCELED, sourceIntent);

		setTitle(LanguageStrings.getStringById(this, StringIds.editValuesTitle).replace("{0}", columnName));
		setContentView(LayoutIds.editValues);
		setEmptyMessage();
		initList();
	}


	/**
	 * Builds the menu only for the list view. Its header is the menu title followed by the pressed
	 * value's title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == android.R.id.list) {
			AdapterView.AdapterContextMenuInfo info = null;
			Cursor selectionCursor = null;

			try{
				info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				selectionCursor = (Cursor) getListAdapter().getItem(info.position);
				if(selectionCursor==null){
					return;
				}
			}catch(Exception ex){
				return;	//not a long press
			}

			String titleText = LanguageStrings.getStringById(this, StringIds.valueMenuTitle);
			titleText += ": " + selectionCursor.getString(selectionCursor.getColumnIndex("_title"));
			menu.setHeaderTitle(titleText);

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(MenuIds.valueContext, menu);

			ShelfDialogs.setupMenuLabels(this, menu);

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(MenuIds.editValuesOptions, menu);
		ShelfDialogs.setupMenuLabels(this, menu);
		return true;
	}

	/**
	 * A tap on a row acts as a long press, so it opens the same context menu.
	 */
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int itemIndex, long itemId) {
		UiUtils.performLongPress(view);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == ResourceIds.menuAddValue) {
			showAddValueDialog();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Menu labels are applied again each time the menu is prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu optionsMenu)
	{
		ShelfDialogs.setupMenuLabels(this, optionsMenu);
		return super.onPrepareOptionsMenu(optionsMenu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

    /**
     * Returns no state; on recreation onCreate rebuilds the list from the intent extras and the
     * provider.
     */
    @Override
    public Object saveInstanceState() {
        return null;
    }
}
