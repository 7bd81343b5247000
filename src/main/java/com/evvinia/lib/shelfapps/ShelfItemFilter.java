/*
 * Shows items limited by one field filter. handleIntent takes the field number and value from
 * intent extras, queryItems turns them into a "?F<n>" selection with shelf id, value and random
 * flag as arguments, and refreshTitle turns the filter into a title suffix. Filter fields are
 * written into a ThemeState's extras and read back in restoreState so they survive recreation. The
 * options menu saves the current filter as a favourite, pin, shortcut, widget or start target, and
 * the edit item is hidden.
 */
package com.evvinia.lib.shelfapps;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;

import app.drawer.ThemeState;

public class ShelfItemFilter extends ShelfItemsActivity
{

	private int filterColumn = 0;	//search field, sent as ?F(number)
	/**
	 * Taken from "search_text"; here it is only saved and restored.
	 */
	private String filterItemText = "";
	private String filterValue = "";	//search value


	/**
	 * Picks a title template. The -2147483647 column gives no text and sets the shelf to -1; type
	 * 3 or an empty value gives the field-only text (the special text for negative columns);
	 * otherwise the field-and-value text. "{field}" and "{value}" are then filled in.
	 */
	private void refreshTitle()
	{
		String newName = "";

		if(filterColumn==-2147483647){
			newName = "";
			m_currentShelfId = -1;
		}else if(filterColumn!=0){
			FieldInfo cInfo = ShelfSettings.columnInfo(filterColumn);
			if(cInfo.type==3 || filterValue.length()==0){
				if (filterColumn < 0) {
					newName = LanguageStrings.getStringById(this, StringIds.filterTitleSpecial);
				} else {
					newName = LanguageStrings.getStringById(this, StringIds.filterTitleField);
				}
			}else{
				newName = LanguageStrings.getStringById(this, StringIds.filterTitleValue);
			}
			newName = newName.replace("{field}", cInfo.label);
			newName = newName.replace("{value}", filterValue);
		}

		// Adds the " - " separator only when there is filter text, so an unfiltered title gets
		// none.
		if (newName.length() > 0) {
			newName = " - " + newName;
		}

		if(filterRandom){
			newName += " (" + LanguageStrings.getStringById(this, StringIds.randomOrder) + ")";
		}

		itemCountSuffix = newName;
		applyTitle();
	}


	/**
	 * Reads extras only while filterColumn is still 0, so a restored filter is not overwritten. An
	 * unparsable "search_type" becomes 1, and "search_text" is read only when "search_value" is
	 * present. Always returns false.
	 */
	@Override
	protected boolean handleIntent(Intent srcIntent)
	{
		String itemText;
		if (filterColumn==0)
		{
			itemText = srcIntent.getStringExtra("search_type");
			if (itemText!=null && itemText.length() > 0) {
				filterColumn = StringUtil.parseIntOr(itemText, 1);
			}
			itemText = srcIntent.getStringExtra("search_value");
			if (itemText!=null && itemText.length() > 0)
			{
				filterValue = itemText;
				itemText = srcIntent.getStringExtra("search_text");
				if (itemText!=null && itemText.length() > 0) {
					filterItemText = itemText;
				}
			}
		}
		refreshTitle();
		return false;
	}


	/**
	 * Starts a fresh ThemeState when the base returns none, then adds the three filter fields.
	 */
	@Override
	public Object saveInstanceState(){
		ThemeState curState = (ThemeState)super.saveInstanceState();
		if(curState==null){
			curState = new ThemeState();
		}

		curState.extras.put("filterColumn", filterColumn);
		curState.extras.put("filterItem", filterItemText);
		curState.extras.put("filterValue", filterValue);

		return curState;
	}

	@Override
	protected void updateTitle(){
		refreshTitle();
		super.updateTitle();
	}


	/**
	 * Expects the three keys written by saveInstanceState and recomputes the title from them.
	 */
	@Override
	protected void restoreState(ThemeState curState){
		super.restoreState(curState);

		filterColumn = (Integer) curState.extras.get("filterColumn");
		filterItemText = (String) curState.extras.get("filterItem");
		filterValue = (String) curState.extras.get("filterValue");

		refreshTitle();

	}

	/**
	 * Builds the arguments shelf id, value and random flag. For example, column 5, value "x",
	 * shelf 3, not random gives "?F5" with {"3","x","0"}; with no value and a positive column the
	 * value is ""; the -2147483647 column sends empty shelf and value.
	 */
	@Override
	protected Cursor queryItems() {
		DebugLog.logDebug("INIT FILTER ITEMS", "get cursor");
		String querySelection = "?F"+filterColumn;

		//selection args: list id, value, random flag
		String[] selectionArgs = new String[] { "" + m_currentShelfId, "", filterRandom==true ? "1" : "0" };

		if(filterColumn==-2147483647){
			selectionArgs = new String[] { "", "", (filterRandom==false ? "0" : "1") };
		}else if(filterValue.length()>0 || filterColumn<0){
			selectionArgs = new String[] { "" + m_currentShelfId, filterValue, (filterRandom==false ? "0" : "1") };
		}

		android.database.Cursor queryCursor = getContentResolver().query(ShelfContentProvider.itemUri, null, querySelection, selectionArgs, null);
		return queryCursor;
	}

    /**
     * These fields are set before super.onCreate, so they are in place while the base setup runs.
     * Afterwards a shelf id of -2 is turned into -1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        m_shelfMode = 1;
        screenName = "screen-filtered";
        showInterstitial = true;

        super.onCreate(savedInstanceState);

        if(m_currentShelfId==-2){
            m_currentShelfId = -1;
        }
    }

    /**
     * Each favourite item passes a mode (0 add, 4 pin, 5 unpin, 1 shortcut, 2 widget, 3 on start),
     * kind 2, the shelf and the filter. The alternate items send the same modes with the flag set
     * true.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		
		
		if (itemId == ResourceIds.menuFavouriteAdd) {
			ShelfSettings.saveFavourite(this, 0, 2, m_currentShelfId, m_currentShelfName, filterColumn, false, filterValue);
			return true;
		} else if (itemId == ResourceIds.menuFavouritePin) {
			ShelfSettings.saveFavourite(this, 4, 2, m_currentShelfId, m_currentShelfName, filterColumn, false, filterValue);
			return true;
		} else if (itemId == ResourceIds.menuFavouriteUnpin) {
			ShelfSettings.saveFavourite(this, 5, 2, m_currentShelfId, m_currentShelfName, filterColumn, false, filterValue);
			return true;
		} else if (itemId == ResourceIds.menuShortcut) {
			ShelfSettings.saveFavourite(this, 1, 2, m_currentShelfId, m_currentShelfName, filterColumn, false, filterValue);
			return true;
		} else if (itemId == ResourceIds.menuWidget) {
			ShelfSettings.saveFavourite(this, 2, 2, m_currentShelfId, m_currentShelfName, filterColumn, false, filterValue);
			return true;
		} else if (itemId == ResourceIds.menuOnStart) {
			ShelfSettings.saveFavourite(this, 3, 2, m_currentShelfId, m_currentShelfName, filterColumn, false, filterValue);
			return true;
		} else if (itemId == ResourceIds.menuShortcutAlternate) {
			ShelfSettings.saveFavourite(this, 1, 2, m_currentShelfId, m_currentShelfName, filterColumn, true, filterValue);
			return true;
		} else if (itemId == ResourceIds.menuWidgetAlternate) {
			ShelfSettings.saveFavourite(this, 2, 2, m_currentShelfId, m_currentShelfName, filterColumn, true, filterValue);
			return true;
		} else if (itemId == ResourceIds.menuOnStartAlternate) {
			ShelfSettings.saveFavourite(this, 3, 2, m_currentShelfId, m_currentShelfName, filterColumn, true, filterValue);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Hides the edit item after the base has prepared the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu optionsMenu)
	{
		boolean finalResult = super.onPrepareOptionsMenu(optionsMenu);

		MenuItem menuItem;
		menuItem = optionsMenu.findItem(ResourceIds.menuEdit);
		if(menuItem!=null){
		    menuItem.setVisible(false);
		}
		return finalResult;
	}


}
