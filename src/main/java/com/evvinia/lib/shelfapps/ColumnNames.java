package com.evvinia.lib.shelfapps;

/**
 * ShelfQueries under another name, with the statement names the data fixes use.
 */
public class ColumnNames extends ShelfQueries {
	public static String UPDATE_LOOKUP_MODIFIED = updateModifiedByColumnValueSql;
	public static String LOOKUP_ID_WHERE = idWhereClause;

	public static String noModifiedDateSql() {
		return touchEmptyModifiedStatement();
	}

	public static String[] updateItemTextStatements() {
		return updateItemAndDataTextStatements();
	}

	public static String[] updateDataStep13() {
		return initFlagsStatements();
	}

	public static String[] updateDataStep5() {
		return seedItemIdNumericStatements();
	}

	public static String[] updateDataStep16() {
		return deleteInvalidItemsStatements();
	}

	public static String[] updateDataStep18() {
		return flagItemsWithoutTitleStatements();
	}

	public static String[] zeroNumsStatements() {
		return clearZeroNumericStatements();
	}

	public static String[] zeroTagsStatements() {
		return fillEmptyNumericStatements();
	}

	public static String[] dropIndex4() {
		return dropIndexesStatements();
	}

	public static String[] createIndex4() {
		return createIndexesStatements();
	}

	public static String[] dropIndex9() {
		return dropValueIndexStatement();
	}

	public static String[] createIndex9() {
		return createValueIndexStatement();
	}

	public static String[] dropIndex12() {
		return dropModifiedIndexStatements();
	}

	public static String[] createIndex12() {
		return createModifiedIndexStatements();
	}

	public static String[] dropIndex15() {
		return dropFlagsIndexesStatements();
	}

	public static String[] createIndex15() {
		return createFlagsIndexesStatements();
	}

	public static String[] dropIndex25() {
		return dropSearchIndexesStatements();
	}

	public static String[] createIndex25() {
		return createSearchIndexesStatements();
	}
}
