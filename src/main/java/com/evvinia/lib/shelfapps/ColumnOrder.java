/*
 * Keeps one shared, static list of column options and an order list that maps each display
 * position to an index in that column list. loadColumns fills both lists from localized name and
 * label arrays. setEnabledColumns rebuilds the order from a comma list, moving each named column
 * forward and checking it. joinEnabledNames turns the checked columns back into that comma form.
 * wildcardIndex caches the display position of the first checked "*" column and is recomputed
 * after every reorder.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;

import com.evvinia.lib.utility.LanguageStrings;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class ColumnOrder { 
	
	public static int wildcardIndex = -1;
	public static ArrayList<Integer> order = new ArrayList<Integer>();
	public static ArrayList<ValueOption> columns = new ArrayList<ValueOption>();
	private static String[] columnNames = null;
	private static String[] columnLabels = null;
	
	
    public static void updateWildcardIndex(){
    	//first checked entry with a "*" value
    	wildcardIndex = -1;
    	for(int i=0; i<getColumnCount(); i++){
    		ValueOption x = getColumn(i);
    		if(x.checked && x.text.equals("*")){
    			wildcardIndex = i;
    			break;
    		}
    	}    	
    }

	public static ValueOption getColumn(int index){
		if(index >= 0 && index < getColumnCount()){
			// A display position is translated through order, so callers always see columns in the
			// current arrangement.
			int i = order.get(index);
			return columns.get(i);
		}
		return null;
	}
	
	public static int getColumnCount(){
		return columns.size();
	}
	
	
	public static String joinEnabledNames(){
		int count = getColumnCount();		
		String names = "";
		for(int i=0; i<count; i++){
			ValueOption x = getColumn(i);
			if(x.checked){
				if(names.length() != 0)
					names += ",";
				names += x.text;
				// Output stops at the wildcard: with checked columns a, *, b in display order the
				// result is "a,*".
				if(x.text.equalsIgnoreCase("*"))
					return names;
			}
		}
		return names;
	}

	public static void loadColumns(Context context){
		if (columnNames == null){
		    columnNames = LanguageStrings.getStringArray(context, R.array.column_names);
		    columnLabels = LanguageStrings.getStringArray(context, R.array.column_labels);
		}
		// The lists are static, so once they are filled later calls keep the current order and
		// checked flags instead of reloading.
		if(order.size() > 0 && columns.size() > 0)
			return;
		order.clear();
		columns.clear();

		for(int i=0; i<columnNames.length; i++){
			ValueOption x = new ValueOption();
			x.text = columnNames[i];
			x.hint = columnLabels[i];
			columns.add(x);
			order.add(i);
		}		
	}
	
	public static void setEnabledColumns(String names){
		//first set default columns
		for(int i=0; i<order.size(); i++){
			order.set(i, i);
			columns.get(i).checked = false;
		}
		//move
		int start = 0;
		int count = getColumnCount();
		if(names == null || names.length() == 0)
			names = "*";
		// Pattern.quote makes the comma literal, and a null or empty list has already been
		// replaced by "*".
		String[] enabled = names.split(Pattern.quote(","));
		for(String name : enabled){
			//find name index, and if not already in place, move
			int j = -1;
			// The search begins at start so that columns already placed are not matched again, and
			// a repeated name is therefore skipped.
			for(int i=start; i<count; i++){
				if(getColumn(i).text.equalsIgnoreCase(name)){
					j = i;
					break;
				}
			}
			if(j < 0)
				continue;
			//move j to start position and on
			if(j != start){
				// For order [0,1,2] with names a, b, c and input "c,a", c is found at 2 and moved
				// to 0, giving [2,0,1]. Then a is found at 1, which is already start, so it is
				// only checked.
				int index = order.remove(j);
				order.add(start, index);
			}
			getColumn(start).checked = true;
			start = start + 1;
		}
		updateWildcardIndex();
	}
	
	public static void setOrder(ArrayList<Integer> newOrder){
		// A list of a different length is ignored, so order always keeps one entry per column.
		if(newOrder != null && newOrder.size() == order.size()){
			order.clear();
			order.addAll(newOrder);//copy
			updateWildcardIndex();
		}
	}
}
