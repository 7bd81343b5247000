/*
 * Brings a shelf SQLite database up through numbered schema steps, from its stored version to a
 * target, and records the outcome in the shared upgradeResult. upgradeRange walks the versions one
 * at a time and sends each number that has a case to a private upgradeToN method. Numbers without
 * a case do nothing and count as done. Each step returns the exception that stopped it, or null on
 * success, instead of throwing, so the loop can stop at the first failure. Two flags, set after
 * steps 1 and 3, make later steps skip column checks and table migrations that a freshly built
 * schema does not need.
 */
package com.evvinia.lib.shelfapps;

import android.database.sqlite.SQLiteDatabase;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.StringUtil;

import java.util.Date;

public class DatabaseUpgrader {
    /**
     * Shared across all calls: upgradeRange writes its error and reached version here only while
     * error is still null, so once an error is recorded, later calls leave the field unchanged.
     */
    public static UpgradeError upgradeResult = new UpgradeError();

    private static Exception upgradeTo1(SQLiteDatabase db) {
        try {
            // The booleans returned by these four calls are ignored, so only a thrown exception
            // fails step 1.
            ShelfDatabase.runStatements(db, ShelfQueries.createItemsTableStatements());
            ShelfDatabase.runStatements(db, ShelfQueries.createItemsDataTableStatements());
            ShelfDatabase.runStatements(db, ShelfQueries.createLookupTableStatements());
            ShelfDatabase.runStatements(db, ShelfQueries.noStatements());

            //seed lookups for the current shelf type
            String[] seedSql = AppPrefs.shelfType == 1
                    ? ShelfQueries.seedBookLookupStatements()
                    : (AppPrefs.shelfType == 2
                    ? ShelfQueries.seedVideoLookupStatements()
                        : (AppPrefs.shelfType == 4
                                ? ShelfQueries.seedComicLookupStatements()
                                : (AppPrefs.shelfType == 3
                                    ? ShelfQueries.seedMediaLookupStatements()
                                    : (AppPrefs.shelfType == 5
                                        ? ShelfQueries.seedGameLookupStatements()
                                        : null))));
            // A shelfType other than 1 to 5 leaves seedSql null, and no lookups are seeded; for
            // example, type 4 runs seedComicLookupStatements and type 3 runs
            // seedMediaLookupStatements.
            if (seedSql != null && seedSql.length > 0) {
                ShelfDatabase.runStatements(db, seedSql);
            }
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    private static Exception upgradeTo11(SQLiteDatabase db) {
        boolean hasColumn;
        try {
            // The boolean from runScript is taken as whether the column already exists. An
            // exception from this probe fails the step, unlike step 13, which treats such an
            // exception as a missing column.
            hasColumn = ShelfDatabase.runScript(db, ShelfQueries.queryModifiedSql);
            if (!hasColumn) {
                boolean success = ShelfDatabase.runStatements(db, ShelfQueries.addModifiedColumnStatements());
                if (!success) return new Exception("Upgrade (11) failed");
            }
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    private static Exception upgradeTo12(SQLiteDatabase db) {
        try {
            // The drop result is ignored, so only the recreate decides whether step 12 succeeds.
            ShelfDatabase.runStatements(db, ShelfQueries.dropModifiedIndexStatements());
            boolean success = ShelfDatabase.runStatements(db, ShelfQueries.createModifiedIndexStatements());
            if (!success) return new Exception("Upgrade (12) failed");
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    private static Exception upgradeTo13(SQLiteDatabase db) {
        boolean hasColumn = false;
        try {
            // An exception here leaves hasColumn false, so the column is added in the block below.
            hasColumn = ShelfDatabase.runScript(db, ShelfQueries.queryFlagsSql);
        } catch (Exception e) {
            //column not added yet
        }
        try {
            if (!hasColumn) {
                boolean success = ShelfDatabase.runStatements(db, ShelfQueries.addFlagsColumnStatements());
                if (!success) return new Exception("Upgrade (13) failed - add");
            }
            // These statements run whether or not the column was just added, so a database that
            // already had the column still gets them.
            boolean success = ShelfDatabase.runStatements(db, ShelfQueries.initFlagsStatements());
            if (!success) return new Exception("Upgrade (13) failed - update");
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    private static Exception upgradeTo15(SQLiteDatabase db) {
        try {
            // This uses the same drop-then-create pattern as step 12, where only the create result
            // counts.
            ShelfDatabase.runStatements(db, ShelfQueries.dropFlagsIndexesStatements());
            boolean success = ShelfDatabase.runStatements(db, ShelfQueries.createFlagsIndexesStatements());
            if (!success) return new Exception("Upgrade (15) failed");
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    private static Exception upgradeTo16(SQLiteDatabase db) {
        try {
            boolean success = ShelfDatabase.runStatements(db, ShelfQueries.deleteInvalidItemsStatements());
            if (!success) return new Exception("Upgrade (16) failed");
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    private static Exception upgradeTo17(SQLiteDatabase db) {
        boolean hasColumn;
        try {
            // This mirrors step 11: when the probe reports the column, nothing is added and the
            // step succeeds.
            hasColumn = ShelfDatabase.runScript(db, ShelfQueries.queryImgModifiedSql);
            if (!hasColumn) {
                boolean success = ShelfDatabase.runStatements(db, ShelfQueries.addImageColumnsStatements());
                if (!success) return new Exception("Upgrade (17) failed");
            }
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    private static Exception upgradeTo18(SQLiteDatabase db) {
        try {
            String[] sql = ShelfQueries.flagItemsWithoutTitleStatements();
            // Each {modified} token in the statements is filled with the current time formatted by
            // DateUtil.dateTimeFormat. Because one Date is used, every statement gets the same
            // timestamp string.
            StringUtil.replaceInArray(sql, "{modified}", DateUtil.dateTimeFormat.format(new Date()));
            boolean success = ShelfDatabase.runStatements(db, sql);
            if (!success) return new Exception("Upgrade (18) failed");
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    private static Exception upgradeTo2(SQLiteDatabase db) {
        try {
            // The returned boolean is discarded, so step 2 fails only when an exception is thrown.
            ShelfDatabase.runStatements(db, ShelfQueries.migrateColumn18Statements());
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    private static Exception upgradeTo22(SQLiteDatabase db) {
        String sql;
        boolean success;
        // Each of the four preparatory renames and drops has its own try and swallows its
        // exception, so one that fails does not stop the others or the step.
        try {
            sql = ShelfQueries.renameOldItemsDataSql;
            ShelfDatabase.runScript(db, sql);
        } catch (Exception e) {
            //ok
        }
        try {
            sql = ShelfQueries.renameNewItemsDataSql;
            ShelfDatabase.runScript(db, sql);
        } catch (Exception e) {
            //ok
        }
        try {
            sql = ShelfQueries.dropOldItemsDataTableSql;
            ShelfDatabase.runScript(db, sql);
        } catch (Exception e) {
            //ok
        }
        try {
            sql = ShelfQueries.dropNewItemsDataTableSql;
            ShelfDatabase.runScript(db, sql);
        } catch (Exception e) {
            //ok
        }
        try {
            //rebuild items_data table and drop oldItemsData table
            boolean transferred = ShelfDatabase.runStatements(db, ShelfQueries.rebuildItemsDataStatements());
            // The old data table is dropped only after a successful rebuild. If the rebuild fails,
            // success is simply false.
            success = transferred ? ShelfDatabase.runStatements(db, ShelfQueries.dropOldItemsDataStatements()) : transferred;
            if (!success) {
                // The result of the restore is ignored; the step reports failure either way.
                ShelfDatabase.runStatements(db, ShelfQueries.restoreItemsDataStatements());
                return new Exception("Upgrade (22) failed");
            }
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    private static Exception upgradeTo23(SQLiteDatabase db) {
        try {
            // This runs the same index statements as step 4, but with no drop beforehand.
            boolean success = ShelfDatabase.runStatements(db, ShelfQueries.createIndexesStatements());
            if (!success) return new Exception("Upgrade (23-4) failed");
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    private static Exception upgradeTo25(SQLiteDatabase db) {
        try {
            // The drop result is ignored; only the create decides success.
            ShelfDatabase.runStatements(db, ShelfQueries.dropSearchIndexesStatements());
            boolean success = ShelfDatabase.runStatements(db, ShelfQueries.createSearchIndexesStatements());
            if (!success) return new Exception("Upgrade (25) failed");
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    private static Exception upgradeTo3(SQLiteDatabase db) {
        try {
            boolean success = ShelfDatabase.runStatements(db, ShelfQueries.createTempTablesStatements());
            // The old tables are dropped only if the temp tables were built. If either part fails,
            // the restore statements run below and the step fails regardless of the restore's own
            // result.
            success = success ? ShelfDatabase.runStatements(db, ShelfQueries.dropOldTablesStatements()) : success;
            if (!success) {
                ShelfDatabase.runStatements(db, ShelfQueries.restoreTablesStatements());
                return new Exception("Upgrade (3) failed");
            }
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    private static Exception upgradeTo4(SQLiteDatabase db) {
        try {
            // The drop result is ignored; only the create counts.
            ShelfDatabase.runStatements(db, ShelfQueries.dropIndexesStatements());
            boolean success = ShelfDatabase.runStatements(db, ShelfQueries.createIndexesStatements());
            if (!success) return new Exception("Upgrade (4) failed");
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    private static Exception upgradeTo5(SQLiteDatabase db) {
        try {
            boolean success = ShelfDatabase.runStatements(db, ShelfQueries.seedItemIdNumericStatements());
            if (!success) return new Exception("Upgrade (5) failed");
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    private static Exception upgradeTo6(SQLiteDatabase db) {
        try {
            // Step 6 has no boolean check, so only an exception from cleanItemData fails it.
            ItemDatabase.cleanItemData(0L, db);
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    private static Exception upgradeTo9(SQLiteDatabase db) {
        try {
            ShelfDatabase.runStatements(db, ShelfQueries.dropValueIndexStatement());
            // Only the create result decides step 9.
            boolean success = ShelfDatabase.runStatements(db, ShelfQueries.createValueIndexStatement());
            if (!success) return new Exception("Upgrade (9) failed");
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    public static void upgradeToLatest(SQLiteDatabase db) {
        // A database whose version was never set reports 0 here, so steps 1 through 26 are all
        // attempted.
        int curr = db.getVersion();
        // Raising this target only has an effect once a matching case exists in upgradeRange.
        int upgradeTo = 26;
        upgradeRange(db, curr, upgradeTo);
    }

    /**
     * Runs steps currentVersion + 1 through upgradeTo in order. For example, going from 10 to 26
     * with step 13 failing runs steps 11, 12 and 13, breaks the loop, and records version 12 with
     * the error. If currentVersion is already at or above upgradeTo, nothing runs and
     * currentVersion is recorded with no error. The database's own version number is not written
     * here.
     */
    public static void upgradeRange(SQLiteDatabase db,int currentVersion,int upgradeTo) {
        DebugLog.logInfo("upgrade", "Upgrade dbs from " + currentVersion + " to " + upgradeTo);
        boolean skipColumnCheck = false;
        boolean skipMigrations = false;
        Exception lastError = null;
        int lastUpgrade = currentVersion;
        while (lastUpgrade < upgradeTo) {
            lastUpgrade++;
            DebugLog.logInfo("upgrade", "upgrade # " + lastUpgrade);
            switch (lastUpgrade) {
                case 1:
                    lastError = upgradeTo1(db);
                    break;
                case 2:
                    lastError = upgradeTo2(db);
                    break;
                case 3:
                    if (!skipColumnCheck) lastError = upgradeTo3(db);
                    break;
                case 4:
                    lastError = upgradeTo4(db);
                    break;
                case 5:
                    lastError = upgradeTo5(db);
                    break;
                case 6:
                    lastError = upgradeTo6(db);
                    break;
                case 9:
                    lastError = upgradeTo9(db);
                    break;
                case 11:
                    if (!skipColumnCheck) lastError = upgradeTo11(db);
                    break;
                case 12:
                    lastError = upgradeTo12(db);
                    break;
                case 13:
                    if (!skipColumnCheck) lastError = upgradeTo13(db);
                    break;
                case 15:
                    lastError = upgradeTo15(db);
                    break;
                case 16:
                    lastError = upgradeTo16(db);
                    break;
                case 17:
                    if (!skipColumnCheck) lastError = upgradeTo17(db);
                    break;
                case 18:
                    lastError = upgradeTo18(db);
                    break;
                case 22:
                    // Step 22 runs only when the upgrade starts at version 3 or later. Starting
                    // from 0 sets both flags after step 1, and starting from 2 sets skipMigrations
                    // after step 3.
                    if (!skipMigrations && !skipColumnCheck)
                        lastError = upgradeTo22(db);
                    break;
                case 23:
                    lastError = upgradeTo23(db);
                    break;
                case 25:
                    lastError = upgradeTo25(db);
                    break;
                case 26:
                    if (!skipColumnCheck)
                        lastError = upgradeTo26(db);
                    break;
                default:
                    break;
            }
            //stop at the version that failed
            if (lastError != null) break;
            // The flags change only after a step has succeeded, because a failure has already left
            // the loop above.
            if (lastUpgrade == 1) {
                //a database just created at step 1 needs no column checks or migrations
                skipColumnCheck = true;
                skipMigrations = true;
            }
            // skipMigrations is set on reaching version 3 even when step 3 itself was skipped, so
            // step 22 never runs in an upgrade that passes through 3.
            if (lastUpgrade == 3) {
                skipMigrations = true;
            }
        }
        DebugLog.logInfo("upgrade", "upgraded to version " + lastUpgrade);
        UpgradeError result = DatabaseUpgrader.upgradeResult;
        if (result.error == null) {
            result.error = lastError;
            // On failure, the recorded version is the one before the failing step; for example, a
            // failure at step 22 records 21.
            result.version = lastError == null ? lastUpgrade : lastUpgrade - 1;
        }
    }

    /**
     * Step 26 makes no change and always reports success.
     */
    private static Exception upgradeTo26(SQLiteDatabase db) {
        return null;
    }
}
