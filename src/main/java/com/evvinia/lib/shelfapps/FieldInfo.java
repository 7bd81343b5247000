/*
 * Describes one data field: its kind, type, flag bits, display width and value range, and which
 * shelf levels it applies to. The constructors fill the level table and derive sortMode from the
 * type. The copy constructor gives the copy its own level table. The query methods read the
 * numeric types, the flag bits, the level table and sortMode to answer how the field is shown,
 * sorted and looked up.
 */
package com.evvinia.lib.shelfapps;

import java.util.ArrayList;

public class FieldInfo {

	public int kind;
	public boolean enabled = true;
	public boolean readOnly = false;
	public boolean dirty = false;
	public String label ="";
	public int width = 0;
	public int level = 1;
	public int flags = 0;
	public int type = 0;
	public int sortMode;
	public int group = 0;
	
	/**
	 * Indexed by level id, so level ids run from 1 to ShelfData.levelCount; slot 0 is never read,
	 * because isSelected rejects ids of 0 or below.
	 */
	public boolean[] selected = new boolean[ShelfData.levelCount + 1];
	public int minValue = 0;
	public int maxValue = 0;

	public FieldInfo(int kind, int type, boolean enabled, boolean readOnly,
			int level, int width, int flags, String label, int group) 
	{
		this(kind,type,enabled,readOnly,level,width,flags, label,group, ShelfData.levels,0,0);
	}
	public FieldInfo(int kind, int type, boolean enabled, boolean readOnly,
			int level, int width, int flags, String label, int group,
			int[] effect) 
	{
		this(kind,type,enabled,readOnly,level,width,flags, label,group, effect,0,0);
	}
	
	/** constructor
	 * 
	 * @param kind
	 * @param type
	 * @param enabled
	 * @param readOnly
	 * @param level
	 * @param width
	 * @param flags
	 * @param label
	 * @param group
	 * @param effect levels this field applies to, all levels when null
	 * @param minValue
	 * @param maxValue
	 */
	public FieldInfo(int kind, int type, boolean enabled, boolean readOnly,
			int level, int width, int flags, String label, int group,
			int[] effect,
			int minValue, int maxValue) 
	{
		this.kind = kind;
		this.enabled = enabled;
		this.readOnly = readOnly;
		this.dirty = false;
		this.level = level;
		this.width = width;
		this.type = type;
		this.flags = flags;
		this.label = label;
		this.group = group;
		// selected levels
		if(effect==null)
			effect = ShelfData.levels;
		// Each entry of effect is used directly as an index, so every entry must lie between 0 and
		// ShelfData.levelCount or the array store throws.
		for(int z=0; z < effect.length; z++)
			selected[ effect[z] ] = true;
		this.minValue = minValue;
		this.maxValue = maxValue;
		updateMode();
		// A hidden field (flag 0x80) keeps a width of at least 1; for example, width 0 with flags
		// 0x80 ends as width 1.
		if(isHidden() && this.width <= 0)
			this.width = 1;
	}

	
	/**
	 * copy constructor
	 * @param l
	 */
	public FieldInfo(FieldInfo l)
	{
		this.kind = l.kind;
		this.enabled = l.enabled;
		this.readOnly = l.readOnly;
		this.dirty = l.dirty;
		this.label = l.label;
		this.width = l.width;
		this.level = l.level;
		this.flags = l.flags;
		this.type = l.type;
		this.sortMode = l.sortMode;
		this.group = l.group;
		// The copy gets a new level array, so selecting levels on the copy leaves the source
		// unchanged. sortMode is copied as it stands rather than derived again from type.
		this.selected = new boolean[ l.selected.length ];
		for(int z = 0; z < selected.length; z++)
			this.selected[z] = l.selected[z];
		this.minValue = l.minValue;
		this.maxValue = l.maxValue;
	}

	/**
	 * Numeric types give the negated kind, so kind 5 of type 22 gives -5; any other type gives 0,
	 * as does kind 0, which makes hasSign false.
	 */
	public int getSign() {
		return isNumeric() ? -kind: 0;
	}
	public boolean hasSign() {
		return getSign() != 0;
	}
	// getSign under the names the parsers call it by
	public int getLookupSign() {
		return getSign();
	}
	public int numericColumn() {
		return getSign();
	}
	// The value is text, typed or picked from a list (sortMode 0 or 1), not a number.
	public boolean hasTextValue() {
		return sortMode != 2;
	}
	public boolean isNumeric()
	{
		return (type == 22 || type == 14 || type == 31 || type == 34);
	}
	public boolean isHidden()
	{
		return (flags & 0x80) != 0;
	}
	public boolean isLocked()
	{
		return (flags & 0x40) != 0;
	}
	public boolean isIndexed()
	{
		return (flags & 8) != 0;
	}
	public boolean isUnique()
	{
		return (flags & 0x20) != 0;
	}
	public boolean isRequired()
	{
		return (flags & 1) != 0;
	}
	public boolean isNullable()
	{
		return (flags & 2) != 0;
	}
	public boolean isCounter()
	{
		// A subset of the numeric types: 22 and 14 count as counters, while 31 and 34 are numeric
		// only.
		return (type == 22 || type == 14);
	}
	public boolean isVisibleByDefault()
	{
		// True for an enabled field of nonzero type, and always for kinds 28, 99, 11 and 2; for
		// example, a disabled kind 11 field is still visible.
		return !(type==0 || !enabled) || kind == 28 || kind == 99 || kind == 11 || kind == 2;
	}
	public boolean isSelected(int levelId)
	{
		// Kinds of 100 and above count as selected on every level, whatever the table holds.
		if(kind >= 100) return true;
		if(levelId <= 0 || levelId >= selected.length) return false;
		return selected[levelId];
	}
	public boolean isAnySelected(ArrayList<Integer> levels)
	{
		if(kind >= 100) return true;
		// Ids outside 1 to selected.length-1 are skipped rather than failing; an empty list gives
		// false.
		for(int z=0; z < levels.size(); z++)
			if(levels.get(z)>0 && levels.get(z) < selected.length && selected[ levels.get(z) ])
				return true;  
		return false;
	}
	/**
	 * sortMode 2 (types 2, 3, 7, 30, 32) marks a non-text value for hasTextValue. Types 5, 21, 22
	 * and 34 give 1, and type 4 and every other type give 0.
	 */
	public void updateMode()
	{
		switch(type)
		{
		case 2:
		case 3:
			sortMode=2;
			break;
		case 4:
			sortMode=0;
			break;
		case 5:
			sortMode=1;
			break;
		case 7:
		case 30:
		case 32:
			sortMode=2;
			break;
		case 34:
		case 21:
		case 22:
			sortMode=1;
			break;
		default:
			sortMode=0;
			break;
		}
	}
	
}
