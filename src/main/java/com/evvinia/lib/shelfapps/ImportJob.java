package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.database.MatrixCursor;

import com.evvinia.lib.utility.CopyProgress;

import java.util.ArrayList;

/**
 * One import run: the fields and rows read from the file (kept by ListViewState under the names
 * the parsers use), the import options and the counters. fields and sourceFields are the same lists
 * as primaryItems and secondaryItems. ConnectManager sets some values under names of its own
 * (folder, importType, listener, pass, bulkHelper, writer, context, values) and reads others
 * (headerCount, rows, maxRows); FileParser and XmlParser carry them over with beforeParse and
 * afterParse.
 */
public class ImportJob extends ListViewState {
	/** the fields of the file, one per distinct name */
	public ArrayList<ImportField> fields = primaryItems;
	/** the cursor columns, each pointing at its field through base */
	public ArrayList<ImportField> sourceFields = secondaryItems;

	/** 0 load every row into the cursor, 1 only count the rows, 2 import each row while reading */
	public int saveState = 0;
	public int totalRows = 0;
	public int rowsRead = 0;
	public int savedRows = 0;
	/** per row: the image id in the file and the id of the saved item */
	public String[][] imageRefs = null;
	/** the "_id_" column points at items to write over */
	public boolean useIdColumn = false;
	public ItemDatabase database = null;
	public ItemDatabase quickDb = null;
	public CopyProgress progress = null;
	public CopyProgress imageProgress = null;
	public String imageFolder = null;
	/** duplicate handling, -1 for ShelfSettings.scanDuplicates */
	public int mode = -1;
	public String defaultTitle = null;
	public boolean updateOnDuplicate = false;
	public String error = null;
	public String path = null;
	/** 1 UTF-16, else UTF-8 */
	public int encoding = 0;
	/** 1 csv, 2 tab separated, 3 xml, 4 a value per line, 5 "name: value", 6 collected lines */
	public int fileType = 0;
	public boolean copyImages = false;

	public String folder = null;
	public int importType = -1;
	public CopyProgress listener = null;
	public int pass = 0;
	public int headerCount = 0;
	public ItemDatabase bulkHelper = null;
	public ItemDatabase writer = null;
	public Context context = null;
	public MatrixCursor rows = null;
	public int maxRows = 0;
	public String[][] values = null;

	/**
	 * Takes the values set under ConnectManager's names where the own ones are unset, and tells the
	 * parser what to do with the rows.
	 */
	void beforeParse() {
		if (imageFolder == null)
			imageFolder = folder;
		if (mode < 0)
			mode = importType;
		if (imageProgress == null)
			imageProgress = listener;
		if (database == null)
			database = bulkHelper;
		if (quickDb == null)
			quickDb = writer;
		if (appContext == null)
			appContext = context;
		if (imageRefs == null)
			imageRefs = values;
		if (pass > 0) {
			saveState = pass;
			// the second pass imports the fields ConnectManager selected, into their columns
			if (pass == 2) {
				for (ImportField f : fields) {
					f.enabled = f.selected;
					f.columnId = f.column;
				}
			}
		}
		selectedCount = saveState;
	}

	/**
	 * Fills the other names of the fields the parser made, and the row count of a counting pass.
	 */
	void afterParse() {
		if (selectedCount != 2) {
			for (ImportField f : fields)
				f.copyParsedValues();
			for (ImportField f : sourceFields)
				f.copyParsedValues();
		}
		if (selectedCount == 1)
			totalRows = pendingCount;
		headerCount = columnCount;
		rows = cursor;
		maxRows = pendingCount;
	}
}
