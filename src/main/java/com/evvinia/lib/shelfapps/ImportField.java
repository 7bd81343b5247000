package com.evvinia.lib.shelfapps;

/**
 * One field of an import file as the parsers read it: its name, field id and type, the
 * occurrence count, whether a number goes with it, the cursor column key, and for a file column
 * the field it belongs to (target). enabled/selected say whether the field is imported.
 */
public class ImportField {
	public String name = "";
	public int id = 0;
	public int type = 0;
	public int count = 0;
	public boolean hasNumber = false;
	public String key = "";
	public ImportField target = null;

	// The same values under the names ImportTasks (columnId, columnType, index, numeric, base) and
	// ConnectManager (column, source) use; ImportJob.afterParse fills them from the parser's names.
	public boolean enabled = true;
	public boolean selected = true;
	public int columnId = 0;
	public int column = 0;
	public int columnType = 0;
	public int index = 0;
	public boolean numeric = false;
	public ImportField base = null;
	public ImportField source = null;

	/**
	 * Copies the values the parser set (id, type, count, hasNumber, target) to the other names. A
	 * column without an occurrence suffix (count 0) is the first occurrence, and a field of the file
	 * with no target is its own source.
	 */
	void copyParsedValues() {
		columnId = id;
		column = id;
		columnType = type;
		index = count < 1 ? 1 : count;
		numeric = hasNumber;
		base = target;
		source = target != null ? target : this;
	}
}
