/*
 * Holds the settings a lookup reads for one field: identifier, source text, link hint, converter,
 * helper and several switches. Most settings also exist under a second or third public name.
 * syncAliases must run before the spec is read: it carries whichever name was written since the
 * previous call onto the others and records a snapshot for the next comparison. pick decides each
 * pair by comparing the alias against that snapshot.
 */
package com.evvinia.lib.shelfapps;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.ActivityHelper;
import com.evvinia.lib.utility.CopyProgress;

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
	 * Holds the same list object as AppPrefs.shelfTypeIds, so a change made through either name is
	 * seen through both.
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

	// Other names callers use: code/isbn = name, directUri/downloadLink = hint, sourceName = text,
	// session = flagged, coverOnly = hasNumber, progress = converter,
	// helper = valueType, interactive = visible, restrictedSources = locked.
	public String code = "";
	public String isbn = "";
	public String directUri = "";
	public String downloadLink = "";
	public String sourceName = "";
	public boolean session = false;
	public boolean coverOnly = false;
	// set for a look up of a collection: each record its own index, multi values kept whole
	public boolean collection = false;
	public CopyProgress progress = null;
	public ActivityHelper helper = null;
	public boolean interactive = true;
	public boolean restrictedSources = false;
	/**
	 * Snapshot of the values after the last sync, in the order name, hint, text, flagged,
	 * hasNumber, enabled, converter, valueType, visible, locked. The initial values equal the
	 * field defaults, so a first call with no alias written keeps the fields.
	 */
	private Object[] last = {"", "", "", false, false, false, null, null, true, false};
	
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
	 * Leaves primary and hasNumber at false; the three-argument form below sets only name, primary
	 * and converter.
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
	public FieldSpec(String name, boolean primary, CopyProgress converter)
	{
		this.name = name;
		this.primary = primary;
		this.converter = converter;
	}

	/**
	 * Copies each other name written since the last call onto its field above, or else the field
	 * onto the other names. Called before a lookup reads the spec.
	 */
	public void syncAliases() {
		// isbn is checked first and code second, so if both were changed since the last sync, code
		// wins. For example, with a snapshot of "" and code set to "42", name becomes "42", and
		// then isbn and code are set to it as well.
		name = pick(pick(name, isbn, last[0]), code, last[0]);
		code = isbn = name;
		hint = pick(pick(hint, downloadLink, last[1]), directUri, last[1]);
		directUri = downloadLink = hint;
		text = pick(text, sourceName, last[2]);
		sourceName = text;
		flagged = pick(flagged, session, last[3]);
		session = flagged;
		hasNumber = pick(hasNumber, coverOnly, last[4]);
		coverOnly = hasNumber;
		converter = pick(converter, progress, last[6]);
		progress = converter;
		valueType = pick(valueType, helper, last[7]);
		helper = valueType;
		visible = pick(visible, interactive, last[8]);
		interactive = visible;
		locked = pick(locked, restrictedSources, last[9]);
		restrictedSources = locked;
		// Taken after the pairs are made equal, so the next call sees any alias that differs from
		// these values as newly written.
		last = new Object[]{name, hint, text, flagged, hasNumber, enabled, converter, valueType, visible, locked};
	}

	/**
	 * Returns the alias when it differs from the snapshot and the field otherwise, so when both
	 * changed the alias wins. Objects.equals lets null values be compared.
	 */
	private static <T> T pick(T field, T alias, Object before) {
		return Objects.equals(alias, before) ? field : alias;
	}
}
