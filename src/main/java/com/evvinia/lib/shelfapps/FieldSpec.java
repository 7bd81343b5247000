package com.evvinia.lib.shelfapps;

import java.util.ArrayList;
import java.util.List;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.ActivityHelper;
import com.evvinia.lib.utility.CopyProgress;

/**
 * Holds a field's settings and its current edit state.
 */
public class FieldSpec {
	public String name = "";
	public String title = "";
	public boolean enabled = false;
	public boolean locked = false;
	public boolean primary = false;
	public boolean hasNumber = false;
	public boolean searchable = false;
	public ActivityHelper valueType = null;
	public CopyProgress converter = null;
	public boolean visible = true;
	
	public List<Integer> selectedIndexes=null;
	/**
	 * Refers to the same list as AppPrefs.shelfTypeIds, so changes to it show in every instance.
	 */
	public ArrayList<Integer> defaultIndexes=AppPrefs.shelfTypeIds;
	
	public ShelfEntry owner = null;
	public String text = "";
	public String hint = "";
	public String prefix = "";
	
	public boolean active = false;
	public boolean checked = false;
	public boolean flagged = false;

	public String errorMessage = null;
	
	public FieldSpec() {}
	public FieldSpec(String name, String title, boolean enabled, boolean primary, boolean hasNumber, CopyProgress converter, boolean visible, List<Integer> selectedIndexes, boolean flagged)
	{
		this.name = name;
		this.title = title;
		this.enabled = enabled;
		this.primary = primary;
		this.hasNumber = hasNumber;
		this.converter = converter;
		this.visible = visible;
		this.selectedIndexes = selectedIndexes;
		this.flagged = flagged;
	}
	/**
	 * primary and hasNumber stay false.
	 */
	public FieldSpec(String name, String title, boolean enabled, CopyProgress converter, boolean visible, List<Integer> selectedIndexes, boolean flagged)
	{
		this.name = name;
		this.title = title;
		this.enabled = enabled;
		this.converter = converter;
		this.visible = visible;
		this.selectedIndexes = selectedIndexes;
		this.flagged = flagged;
	}
	/**
	 * enabled stays false and visible true.
	 */
	public FieldSpec(String name, boolean primary, CopyProgress converter)
	{
		this.name = name;
		this.primary = primary;
		this.converter = converter;
	}

	
}
