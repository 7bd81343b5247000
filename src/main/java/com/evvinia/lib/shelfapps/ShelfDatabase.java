package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvinia.lib.utility.DebugLog;

/**
 * Opens the shelf database. The main database (the one-argument constructor) is one connection
 * shared by every instance and stays open; any other file gets its own connection, which
 * closeNonMain closes. The schema lives in ShelfQueries and is built by DatabaseUpgrader; the
 * version reached is written here, because the upgrader does not write it.
 */
public class ShelfDatabase {
	public static final String DATABASE_NAME = "main.db";
	public static final int DATABASE_VERSION = 26;

	private static SQLiteDatabase mainDatabase = null;

	private final Context context;
	private final String path; // null for the main database
	private SQLiteDatabase database = null;

	public ShelfDatabase(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.path = null;
	}

	/**
	 * Any other database file, given by its absolute path.
	 */
	public ShelfDatabase(Context context, String path) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.path = path;
	}

	/**
	 * Creates or upgrades the main database at start.
	 */
	public static void createDatabase(Context context) {
		new ShelfDatabase(context).upgradeAll();
	}

	private static synchronized SQLiteDatabase openMain(Context context) {
		if (mainDatabase == null || !mainDatabase.isOpen()) {
			mainDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		}
		return mainDatabase;
	}

	public synchronized SQLiteDatabase getDatabase() {
		if (path == null)
			return openMain(context);
		if (database == null || !database.isOpen())
			database = SQLiteDatabase.openOrCreateDatabase(path, null);
		return database;
	}

	public SQLiteDatabase getWritable() {
		return getDatabase();
	}

	public SQLiteDatabase openWritable() {
		return getDatabase();
	}

	/**
	 * Another file is opened read-only when it is not open yet; the main database is shared as it
	 * is.
	 */
	public synchronized SQLiteDatabase openReadable() {
		if (path == null || (database != null && database.isOpen()))
			return getDatabase();
		try {
			database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
			return database;
		} catch (Exception e) {
			DebugLog.logDebug("database", "open read only failed: " + e.getMessage());
		}
		return getDatabase();
	}

	/**
	 * The main database stays open.
	 */
	public synchronized void closeNonMain() {
		if (path != null && database != null) {
			if (database.isOpen())
				database.close();
			database = null;
		}
	}

	/**
	 * Deletes every row of the shelf tables; a table that does not exist yet is skipped.
	 */
	public void clear() {
		SQLiteDatabase db = getDatabase();
		String[] tables = {"items_data", "items", "lookup_values"};
		for (String table : tables) {
			try {
				db.delete(table, null, null);
			} catch (Exception e) {
				DebugLog.logDebug("database", "clear " + table + " failed: " + e.getMessage());
			}
		}
	}

	/**
	 * Upgrades to the latest version and writes the version reached. DatabaseUpgrader.upgradeResult
	 * keeps its first error, so a stored error from an earlier run is put back afterwards.
	 */
	public void upgradeAll() {
		SQLiteDatabase db = getDatabase();
		int from = db.getVersion();
		UpgradeError result = DatabaseUpgrader.upgradeResult;
		Exception earlierError = result.error;
		int earlierVersion = result.version;
		int earlierFrom = result.fromVersion;
		result.error = null;
		result.fromVersion = from;
		DatabaseUpgrader.upgradeToLatest(db);
		if (result.version > from)
			db.setVersion(result.version);
		if (earlierError != null) {
			result.error = earlierError;
			result.version = earlierVersion;
			result.fromVersion = earlierFrom;
		}
	}

	public String getShelfName(long shelfId) {
		return new LookupStore(context, this).valueTextById(shelfId);
	}

	/**
	 * Runs the statements in order and stops at the first failure. A SELECT is run as a query, so
	 * it can test that a column exists.
	 */
	public static boolean runStatements(SQLiteDatabase db, String[] statements) {
		if (statements == null)
			return true;
		for (String statement : statements) {
			if (statement == null)
				continue;
			String sql = statement.trim();
			if (sql.length() == 0)
				continue;
			try {
				if (sql.regionMatches(true, 0, "SELECT", 0, 6)) {
					Cursor cursor = db.rawQuery(sql, null);
					cursor.moveToFirst();
					cursor.close();
				} else {
					db.execSQL(sql);
				}
			} catch (Exception e) {
				DebugLog.logDebug("database", "statement failed: " + e.getMessage() + " : " + sql);
				return false;
			}
		}
		return true;
	}

	/**
	 * One statement a line, BEGIN and COMMIT lines included.
	 */
	public static boolean runScript(SQLiteDatabase db, String script) {
		if (script == null)
			return true;
		return runStatements(db, script.split("\n"));
	}
}
