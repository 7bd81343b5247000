/*
 * Moves image, cover and sync files into the storage layout in use, one folder per pass. Each pass
 * is tracked by a move version and the write-storage permission state, both kept in preferences.
 * startMoveIfNeeded stops once the version reaches the ceiling of 6; each pass saves the version
 * plus one before trying a move, and a started move opens MoveImagesProgress for a result.
 * onActivityResult saves the images location, deletes the source recorded in pendingPath where
 * needed, writes a device_xfer.txt marker for some moves and calls startMoveIfNeeded again, so
 * moves chain until none applies.
 */
package com.evvinia.lib.shelfapps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import app.cache.SafStorage;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.RemoteFileEntry;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;

import java.util.List;

public class StorageMover
   {
    /**
     * Version ceiling: once the saved version reaches it, startMoveIfNeeded returns false at once;
     * saveMoveState also clamps stored values to it.
     */
    private static int maxMoveVersion = 6;
    /**
     * Used when the stored access value no longer matches the current permission, so the checks
     * restart from this version, which is 0.
     */
    private static int lastMoveVersion = 0;
    /**
     * Source folder of the move in progress; finishMove deletes it once the move's result arrives.
     */
    private static String pendingPath = "";
//Return true if move started
    public static boolean startMoveIfNeeded(Activity context, Handler handler)
        {
         // Returns true only when a MoveImagesProgress activity was started. An exception shows a
         // toast and returns false, and the finally block clears the SafStorage activity on every
         // exit.
         boolean moving = false;
         try
            {
             moving = false;
             pendingPath = "";
             int moveVersion = getMoveVersion(context);
             // 1 when write-external-storage is granted and -1 otherwise; comparing it with the
             // stored value makes a permission change re-run the moves.
             int access = ShelfDialogs.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ? 1 : -1;
             DebugLog.logDebug("storage", "check storage move " + moveVersion + " " + access + " " + FileHelper.storageMode + " " + (moveVersion >= maxMoveVersion) + " " + (FileHelper.storageMode == 4));
             if (FileHelper.isTransitionMode())
                {
                 moving = false;
                }
             else
                {
                 // Example: after resetMoveState the stored access is 0 and the current access is
                 // 1, so moveVersion drops to 0 and every check runs again.
                 if (getStorageAccess(context) != access) { moveVersion = lastMoveVersion; }
                 if (moveVersion >= maxMoveVersion) { return false; }
                 else
                    {
                     // The version is saved before any move is tried, so a move that keeps failing
                     // is retried only until the ceiling. The three moves are tried in order, and
                     // the first one that starts ends this call.
                     saveMoveState(context, moveVersion + 1, access);
                     if (moveAppImages(context) || moveSyncCache(context) || moveNoBackupCovers(context)) { return true; }
                    }
                }
             if (!moving)
                {
                 boolean useImages = false;
                 // Storage modes 0 and 1 set layout mode 3 or 5 and force the full images move;
                 // transition mode also leads to that move.
                 if (FileHelper.storageMode == 0)
                    {
                     ShelfPreferences.setLayoutMode(context, 3);
                     useImages = true;
                    }
                 if (FileHelper.storageMode == 1)
                    {
                     ShelfPreferences.setLayoutMode(context, 5);
                     useImages = true;
                    }
                 moving = useImages || FileHelper.isTransitionMode();
                 // Paths are set up again after the layout change, and the version is saved here
                 // too, so the transition-mode path also advances it.
                 FileHelper.setupPaths(context);
                 saveMoveState(context, moveVersion + 1, access);
                 if (!moving)
                    {
                     // When nothing needs moving, existing numbered images in the scoped folder
                     // are marked instead of moved.
                     deleteLeftoverImages();
                     return false;
                    }
                }
//start move activity
             Intent intent = new Intent(context, MoveImagesProgress.class);
             // Result 10154 comes back to onActivityResult, which saves the location and checks
             // again.
             context.startActivityForResult(intent, 10154);
             moving = true;
            }
        catch (Exception e) { UiUtils.showToast(context, LanguageStrings.getStringById(context, StringIds.moveFilesError) + " " + e.getMessage()); return false; }
        finally
           {
            SafStorage.instance.setActivity(null);
           }
        return moving;
       }
    
    /**
     * Runs only in scoped-only mode on Lollipop or later, when the files and no-backup paths
     * differ, the images path has no device_xfer.txt marker and the covers folder exists. It then
     * moves that folder into the images path. The mask keeps numbered .jpg files, optionally
     * prefixed temp_, plus the marker file.
     */
    private static boolean moveNoBackupCovers(Activity context)
        {
         if (!FileHelper.isScopedOnly()) { return false; }
         DebugLog.logDebug("move", "test no backup build version");
         if (FileHelper.getFilesPath().equalsIgnoreCase(FileHelper.getNoBackupPath())) { return false; }
         if (!StringUtil.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) { return false; }
         DebugLog.logDebug("move", "test app covers no backup moved "+ FileHelper.imagesPath);
         if (FileHelper.fileExistsIn(FileHelper.imagesPath, "device_xfer.txt")) { return false; }
         DebugLog.logDebug("move", "test app covers no backup exists");
         String fromPath = FileHelper.joinPath(FileHelper.getFilesPath(), FileHelper.coversDirName);
         if (!FileHelper.fileExists(fromPath)) { return false; }
         DebugLog.logDebug("init", "start app covers no backup move");
         startMoveProgress(context, fromPath, FileHelper.imagesPath, "^(((temp_)?[0-9]+)\\.jpg)|(device_xfer.txt)", "app covers", 10153, 0);
         return true;
        }
    //scoped storage app images move
    private static boolean moveAppImages(Activity context)
       {
        // Same scoped-only check, marker test and mask as the covers move, but from the images
        // folder under the files path; result 10153 makes onActivityResult write the marker.
        if (!FileHelper.isScopedOnly()) { return false; }
        DebugLog.logDebug("move", "test app images move");
        if (FileHelper.fileExistsIn(FileHelper.imagesPath, "device_xfer.txt")) { return false; }
        String fromPath = FileHelper.joinPath(FileHelper.getFilesPath(), "images");
        if (!FileHelper.fileExists(fromPath)) { return false; }
        startMoveProgress(context, fromPath, FileHelper.imagesPath, "^(((temp_)?[0-9]+)\\.jpg)|(device_xfer.txt)", "app images", 10153, 0);
        return true;
       }
    //sync cache move
    private static boolean moveSyncCache(Activity context)
       {
        if (!FileHelper.isScopedOnly()) { return false; }
        DebugLog.logDebug("move", "test sync cache");
        // The marker is looked for in the sync path rather than in the images path.
        if (FileHelper.fileExistsIn(FileHelper.syncPath, "device_xfer.txt")) { return false; }
        String fromPath = FileHelper.joinPath(FileHelper.getCachePath(), "sync");
        if (!FileHelper.fileExists(fromPath)) { return false; }
        DebugLog.logDebug("move", "start sync cache");
        // Files under the restore and sync subfolders are deleted first; the move then runs with
        // no mask and result id 10321.
        FileHelper.deleteFiles(FileHelper.joinPath(fromPath,"restore"), true);
        FileHelper.deleteFiles(FileHelper.joinPath(fromPath,"sync"), true);
        FileHelper.deleteTree(fromPath, null);
        startMoveProgress(context, fromPath, FileHelper.syncPath, null, "cache sync", 10321, 0);
        return true;
       }
    
    //mark leftover images when no marker exists
    private static boolean deleteLeftoverImages()
       {
        // Returns false on every path, so callers treat it as no move. In scoped-only mode with no
        // marker, any image named like 12.jpg or 12_3.jpg in the images folder causes an empty
        // marker to be created at getDeviceXferPath.
        if (!FileHelper.isScopedOnly()) { return false; }
        if (FileHelper.fileExists(FileHelper.getDeviceXferPath())) { return false; }
        List<RemoteFileEntry> files = FileHelper.openDirectory(FileHelper.imagesPath).listFiles(false, "^[0-9]+([_][0-9]+)?\\.jpg");
        boolean found = files != null && files.size()>0;
        if (found) { FileHelper.createEmptyFile(FileHelper.getDeviceXferPath(), false); }
        return false;
       }
    
    /**
     * Returns the stored access value, or 0 when the preferences cannot be read.
     */
    private static int getStorageAccess(Context context)
       {
        int result = 0;
        try
           {
		    SharedPreferences prefs = ShelfSettings.prefs(context);
	        result = prefs.getInt("pref_access_storage", 0);
           } catch (Exception e) { DebugLog.logDebug("move", "failed to get current access perm"); }
	    return result;
       }
    
    /**
     * Returns the stored version (default 0), or -1 when the preferences fail; -1 is below the
     * ceiling, so startMoveIfNeeded runs its checks.
     */
    private static int getMoveVersion(Context context)
        {
         int moveVersion = 0;
         try
            {
             SharedPreferences prefs = ShelfSettings.prefs(context);
             moveVersion = prefs.getInt("pref_move_version", 0);
            }
        catch (Exception e)
            {
             DebugLog.logDebug("move", "failed to get current move upgrade version");
             return -1;
            }
        return moveVersion;
        }
    
    /**
     * Launches MoveImagesProgress with the source, the target, an optional file-name mask and the
     * flag as extras. It records fromPath in pendingPath for finishMove, and the result returns
     * under the given option id.
     */
    private static void startMoveProgress(Activity context, String fromPath, String toPath, String mask, String type, int option, int moveFlag)
        {
         Intent intent = new Intent(context, MoveImagesProgress.class);
         intent.putExtra("movingFiles", Boolean.TRUE);
         intent.putExtra("fromPath", fromPath);
         intent.putExtra("toPath", toPath);
         if (mask != null) { intent.putExtra("mask", mask); }
         intent.putExtra("moveFlag", moveFlag);
         DebugLog.logDebug("move", "move folder " + type + " from " + intent.getStringExtra("fromPath"));
         DebugLog.logDebug("move", "move folder " + type + " to   " + intent.getStringExtra("toPath"));
         pendingPath = fromPath;
         context.startActivityForResult(intent, option);
        }
    
    /**
     * Returns true for the four move result ids whatever resultCode is, and false for any other id
     * so callers can handle it. Every handled case saves the images location and then calls
     * startMoveIfNeeded to chain to the next move. 10153 and 10321 also write their device_xfer
     * marker, and every case except 10154 calls finishMove.
     */
    public static boolean onActivityResult(int option, int resultCode, Intent intent, Activity context, Handler handler)
        {
	     switch(option)
        {
         case 10154:
            ShelfPreferences.saveImagesLocation(context);
            if (FileHelper.isScopedMode() && FileHelper.nomediaImages)
                {
	             ShelfPreferences.setShowImagesInGallery(context, false);
	             ShelfDialogs.openSyncMedia(context, FileHelper.imagesPath);
                }
//images moved to new storage - test next file type
            startMoveIfNeeded(context, handler);
         return true;
         case 10321:
            finishMove();
            ShelfPreferences.saveImagesLocation(context);
            FileHelper.createFile(FileHelper.syncPath, "device_xfer.txt", false);
            startMoveIfNeeded(context, handler);
            return true;
         case 10153:
            finishMove();
            ShelfPreferences.saveImagesLocation(context);
            FileHelper.createEmptyFile(FileHelper.getDeviceXferPath(), false);
            startMoveIfNeeded(context, handler);
            return true;
        case 10318:
            finishMove();
            ShelfPreferences.saveImagesLocation(context);
//images moved to new storage - test next file type
            startMoveIfNeeded(context, handler);
            return true;
        }
        return false;
       }
    private static void finishMove()
       {
        // Does nothing when no source is recorded, and never deletes the backup path; otherwise
        // the marker and .nomedia files are removed before the whole tree.
        if (StringUtil.isBlank(pendingPath)) { return; }
        if (!pendingPath.equals(FileHelper.getBackupPath()))
           {
            FileHelper.deleteFileIn(pendingPath, "device_xfer.txt");
            FileHelper.deleteFileIn(pendingPath, ".nomedia");
		    FileHelper.deleteTree(pendingPath, null);
           }
        pendingPath = null;
       }
    
    /**
     * Stores version 0 and access 0. The current access is always 1 or -1, so the next
     * startMoveIfNeeded sees a mismatch and reruns every check; the common-check flag is reset and
     * the paths are initialized again.
     */
    public static void resetMoveState(Context context)
        {
         saveMoveState(context, lastMoveVersion, 0);
         AppState.commonChecked = false;
         FileHelper.initPaths(context);
        }
    private static void saveMoveState(Context context, int moveVersion, int accessMode)
        {
         try
            {
             SharedPreferences prefs = ShelfSettings.prefs(context);
             SharedPreferences.Editor editor = prefs.edit();
             // Values above the ceiling are clamped, so saving 7 stores 6. commit writes
             // synchronously, and any failure is only logged.
             editor.putInt("pref_move_version", (moveVersion > maxMoveVersion) ? maxMoveVersion : moveVersion);
             editor.putInt("pref_access_storage", accessMode);
             editor.commit();
            } catch (Exception e) { DebugLog.logDebug("move", "failed to set current move upgrade version"); }
      }
   }
