/*
 * Works out the app's storage folders on Android and does file work in them, sending each access
 * either through plain file access or through the Storage Access Framework (SAF). initPaths and
 * setupPaths fill the base folders once from the Context, and refreshPaths then builds the working
 * folders (languages, sync, exports, logs, images) from storageMode. Scoped modes use app-specific
 * folders; the other modes use a data root under the storage root or rootOverride. Each
 * StorageFile the class opens comes from resolveFile, where canWrite picks SafFile or FileDocument
 * from the protected prefixes, the sd card root and the shared SafStorage flag, so the base paths
 * must be set before any file is opened. On top of this sit helpers that create, delete, copy,
 * move, rotate, read, write and hash files, plus alias methods that forward to them.
 */
package com.evvinia.lib.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.cache.FileDocument;
import app.cache.SafFile;
import app.cache.SafStorage;
import app.cache.StorageFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds only static state and methods. The path fields below are shared by the whole process and
 * are read by the path builders and, through isProtectedPath, by resolveFile, so initPaths has to
 * run before any file call.
 */
@SuppressWarnings({"unused", "ResultOfMethodCallIgnored"})
public class FileHelper {

    //constants
    private static String obbPath = "";                 //obb dir (external if available)
    // These base paths stay blank until setupPaths fills them, each with a trailing separator.
    // setupPaths fills only the blank ones, so a value assigned before it runs is kept.
    public static String cachePath = "";              //cache dir, can be external
    public static String filesPath = "";              //files dir, can be external
    public static String noBackupPath = "";          //internal (no backups allowed)
    public static String internalPath = "";          //internal - files dir, not external
    public static String storageRootPath = "";         //root external storage path
    public static String sdRootPath = "";              //sd card root path (if other than internal)
    // Cached by findSdRoot, which fetches it again only when storageMode differs from lastMode.
    private static File[] externalDirs;            //save results of external file location (in case of multiple sd)

    // Read by findSdRoot, which gives up when this is false, and by canWrite, which then sends
    // every non-protected path through SAF.
    public static boolean extStorageReady;          //external storage can be used software wise
    // The mode codes used by the is...Mode checks: 0 and 2 are internal, 1 and 3 are storage, 4
    // and 5 are scoped, and 2, 3 and 5 are transitional. The default 4 is the only value that
    // isScopedOnly accepts.
    public static int storageMode = 4;  //type of storage to use for app files

    // Passed as allowMedia to setNoMedia. When true, the .nomedia marker is removed from the
    // images folder; when false, the marker is created there.
    public static boolean nomediaImages;            //allow media scanning of images (no .nomedia file)

    //settings
    public static String rootOverride = "";         //general override folder for root data (if not blank)
    // When blank or null, getFolderName uses the lower-cased AppInfo.appNameFull instead.
    public static String folderName = "";           //folder name to use for root data
    // When set, getBackupPath uses it in place of the default data-root backups folder, and
    // shouldBackup checks where it lies.
    public static String backupOverride = "";       //override backup folder (if not blank)
    //folders to use in app
    public static String imagesPath = "";
    // The working folders are recomputed by refreshPaths on every setupPaths and writeNoMediaFiles
    // call, and they stay blank before the first setupPaths.
    public static String langPath = "";
    public static String syncPath = "";
    public static String logsPath = "";
    public static String exportsPath = "";
    public static String cloudPath = "";            //cloud sync work folder, under the files dir
    public static String databasePath = "";         //folder of the app databases
    // These names are used by getCoversPath and getExportsPath, so changing one moves that folder
    // under the no-backup dir or the cache dir.
    public static String coversDirName = "covers";
    public static String exportsDirName = "exports";

    // Holds the mode seen at the last refreshPaths. The value -1 matches no mode, so the next
    // refresh logs the paths and findSdRoot fetches the external dirs again.
    private static int lastMode = -1;


    //---------------------------------------------------------------------------------
    // transfer marker file paths
    public static String getDeviceXferPath() {
        // getCoversPath ends with a separator from joinPath, so plain concatenation gives a file
        // inside the covers folder. deleteFiles keeps both marker names unless allFiles is set.
        return FileHelper.getCoversPath() + "device_xfer.txt";
    }

    public static String getDriveXferPath() {
        return FileHelper.getCoversPath() + "drive_xfer.txt";
    }

    public static boolean createDeviceXferFile() {
        // With removeFirst false, the result is true only when the marker was missing and has now
        // been created; an existing marker gives false.
        return FileHelper.createFile(FileHelper.getCoversPath(), "device_xfer.txt", false);
    }

    //---------------------------------------
    // Asynchronous file operations
    //---------------------------------------
    public static void deleteFilesAsync(String fileDir, boolean allFiles) {
        // Final copies of the arguments are captured by the anonymous Runnable. The caller gets no
        // result or completion signal, and the deletion runs while the caller goes on.
        final String dir = fileDir;
        final boolean all = allFiles;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                deleteFiles(dir, all);
            }
        }, "delete folder files");
        t.start();
    }

    //---------------------------------------
    //INITIALIZATION
    //---------------------------------------
    public static void initPaths(Context context) {
        // Resetting lastMode makes the coming refreshPaths log the paths and lets findSdRoot fetch
        // the external dirs again. Base paths already filled are kept, because setupPaths fills
        // only blank ones.
        lastMode = -1;
        setupPaths(context);
    }

    public static void logPaths() {
        DebugLog.logDebug("init", "app paths...");
        DebugLog.logDebug("init", "app lang=" + langPath);
        DebugLog.logDebug("init", "app sync=" + syncPath);
        DebugLog.logDebug("init", "app exports=" + exportsPath);
        DebugLog.logDebug("init", "app logs=" + logsPath);
        DebugLog.logDebug("init", "app images=" + imagesPath);
        // storageMode is logged twice: as the raw number and as a label that
        // StringUtil.elementAtOrDefault picks from the list that follows.
        DebugLog.logDebug("init", "app location=" + storageMode + "=" + StringUtil.elementAtOrDefault(storageMode, "not definied", -1, "NOT SET", "INTERNAL", "STORAGE", "GOING TO INTERNAL", "GOING TO STORAGE", "SCOPED", "GOING TO SCOPED"));
        DebugLog.logDebug("init", "app folder=" + folderName);
        DebugLog.logDebug("init", "app path=" + rootOverride);
        DebugLog.logDebug("init", "app backup=" + backupOverride);
    }

    private static void refreshPaths() {
        // Each folder goes through pickPath. Scoped modes take the app-specific second argument,
        // and the other modes take the data-root first argument. With mode 4, langPath becomes
        // filesPath + "languages/" and exportsPath becomes cachePath + "exports/".
        langPath = pickPath(getLanguagesDir(), getLanguagesPath());
        syncPath = pickPath(getSyncDir(), getSyncPath());
        exportsPath = pickPath(getExportsDir(), getExportsPath());
        logsPath = pickPath(getLogsDir(), getLogsPath());
        // The cloud work folder sits under the files dir in every mode.
        cloudPath = FileHelper.joinPath(FileHelper.getFilesPath(), "cloud");

        // In scoped modes images go to the covers folder under the no-backup dir; otherwise they
        // go to the data-root images folder. Internal modes 0 and 2 then replace the result with
        // internalPath itself.
        imagesPath = pickPath(getImagesPath(), getCoversPath());
        if (isInternalMode())
            imagesPath = internalPath;

        // Logs once per change of mode, so repeated refreshes in the same mode write nothing.
        if (storageMode != lastMode) {
            lastMode = storageMode;
            logPaths();
        }
    }

    // Example: in mode 5, pickPath(dataRoot + "sync/", filesPath + "sync/") returns the files-dir
    // one; in mode 1 it returns the data-root one.
    public static String pickPath(String path, String defaultPath) {
        if (FileHelper.isScopedMode())
            return defaultPath;
        return path;
    }

    public static void setupPaths(Context context) {
        //flag for external active
        boolean extActive = FileHelper.isExternalStorageAvailable();
        DebugLog.logInfo("init", "ext storage available: " + extActive + "/" + extStorageReady);

        File path;

        // The internal files dir is read once; later calls keep the first value.
        if (StringUtil.isBlank(internalPath)) {
            path = context.getFilesDir();
            String p = path.getAbsolutePath();
            internalPath = FileHelper.withTrailingSeparator(p);
            DebugLog.logInfo("init", "app int: " + p);
        }

        if (StringUtil.isBlank(obbPath)) {
            path = context.getObbDir();
            // When the obb dir is not used, obbPath ends up equal to the internal files dir.
            String p = ((extActive && path != null) ? path.getAbsolutePath() : context.getFilesDir().getAbsolutePath());
            obbPath = FileHelper.withTrailingSeparator(p);
            DebugLog.logInfo("init", "app obb: " + p);
        }

        if (StringUtil.isBlank(cachePath)) {
            path = context.getExternalCacheDir();
            String p = ((extActive && path != null) ? path.getAbsolutePath() : context.getCacheDir().getAbsolutePath());
            cachePath = FileHelper.withTrailingSeparator(p);
            DebugLog.logInfo("init", "app cache: " + p);
        }

        if (StringUtil.isBlank(filesPath)) {
            path = context.getExternalFilesDir(null);
            String p = ((extActive && path != null) ? path.getAbsolutePath() : context.getFilesDir().getAbsolutePath());
            filesPath = FileHelper.withTrailingSeparator(p);
            DebugLog.logInfo("init", "app files: " + p);
        }

        if (StringUtil.isBlank(noBackupPath)) {
            // getNoBackupFilesDir needs API 21; on older devices path stays null, so the internal
            // files dir is used.
            if (StringUtil.isSdkAtLeast(21))
                path = context.getNoBackupFilesDir();
            else
                path = null;
            // When external storage is not active, the no-backup path also becomes the internal
            // files dir, even on API 21 and later.
            String p = ((extActive && path != null) ? path.getAbsolutePath() : context.getFilesDir().getAbsolutePath());
            noBackupPath = FileHelper.withTrailingSeparator(p);
            DebugLog.logInfo("init", "no backup files: " + p);
        }

        if (StringUtil.isBlank(storageRootPath)) {
            // The storage root is set before the sd root because findSdRoot skips dirs that start
            // with storageRootPath; if that were blank, the empty prefix would match every dir.
            String p = Environment.getExternalStorageDirectory().getAbsolutePath();
            storageRootPath = FileHelper.withTrailingSeparator(p);
            DebugLog.logInfo("init", "storage root: " + p);
        }

        if (StringUtil.isBlank(sdRootPath)) {
            // findSdRoot returns "" or a folder. withTrailingSeparator leaves "" as it is, so
            // sdRootPath stays blank, canWrite skips the sd test, and the next setupPaths tries
            // again.
            String p = findSdRoot(context);
            sdRootPath = FileHelper.withTrailingSeparator(p);
            DebugLog.logInfo("init", "sd root: " + p);
        }

        if (StringUtil.isBlank(databasePath)) {
            // The database folder is the parent of the path Android gives for the database named
            // "main".
            databasePath = FileHelper.withTrailingSeparator(context.getDatabasePath("main").getParent());
        }

        //setup saf storage
        SafStorage.instance.init(context);

        // Runs last because the derived folders read every base path filled above.
        refreshPaths();
    }

    //---------------------------------------
    //APP FOLDERS
    //---------------------------------------
    public static String getFolderName() {
        // A folder name that is null or empty falls back to the app's full name in lower case.
        if (folderName != null && folderName.length() > 0)
            return FileHelper.folderName;
        else
            return AppInfo.appNameFull.toLowerCase();
    }

    //store user files
    public static String getRootPath() {
        //get the full root path, NOT the data root
        if (!StringUtil.isBlank(rootOverride))
            return FileHelper.withTrailingSeparator(rootOverride);
        else
            return FileHelper.withTrailingSeparator(storageRootPath);
    }

    // Example: with rootOverride blank, storageRootPath "/storage/emulated/0/" and folderName
    // "books", the result is "/storage/emulated/0/books/".
    public static String getDataRootDir() {
        //get the user root data folder for the app
        if (!StringUtil.isBlank(rootOverride))
            return FileHelper.joinPath(rootOverride, FileHelper.getFolderName());
        else
            return FileHelper.joinPath(storageRootPath, FileHelper.getFolderName());
    }

    //group: language
    public static String getLanguagesDir() {
        // These data-root subfolders are what pickPath uses outside scoped modes; each ends with a
        // separator from joinPath.
        return FileHelper.joinPath(getDataRootDir(), "languages");
    }

    //group: sync
    public static String getSyncDir() {
        return FileHelper.joinPath(FileHelper.getDataRootDir(), "sync");
    }

    //group: exports
    public static String getExportsDir() {
        return FileHelper.joinPath(FileHelper.getDataRootDir(), "exports");
    }

    //group: logs
    public static String getLogsDir() {
        return FileHelper.joinPath(FileHelper.getDataRootDir(), "logs");
    }

    //group: images
    public static String getImagesPath() {
        return FileHelper.joinPath(FileHelper.getDataRootDir(), "images");
    }

    public static StorageFile openImageFile(String filename) {
        // Reads imagesPath, which is blank until setupPaths has run, and resolves the name with
        // openChild.
        return FileHelper.openChild(FileHelper.imagesPath, filename);
    }




    //---------------------------------------
    //BACKUP FOLDERS
    //---------------------------------------

    public static boolean shouldBackup() {
        //check if should backup

        if (FileHelper.isScopedMode()) {
            //check backup is in scoped, so no need
            if (!FileHelper.backupOverride.isEmpty()) {
                //check override
                if (FileHelper.backupOverride.startsWith(FileHelper.filesPath))
                    return false;       //backup is in scoped
                // These are prefix tests against the filled base paths; before setupPaths the
                // paths are blank, and startsWith("") matches any override.
                if (FileHelper.backupOverride.startsWith(FileHelper.internalPath))
                    return false;       //backup is internal

            }

            // Reached in scoped modes with no override, or with an override outside filesPath and
            // internalPath. Non-scoped modes return false.
            return true;
        } else
            return false;
    }

    public static String getBackupsPath() {
        // The default backup folder is "backups" under the data root, ending with a separator.
        return FileHelper.joinPath(FileHelper.getDataRootDir(), "backups");
    }

    public static String getBackupPath() {
        //get the actual backup path
        String path = FileHelper.getBackupsPath();
        // A non-blank override replaces the default, with a separator added, so
        // getImagesBackupPath and getLatestBackupPath can append a file name directly.
        if (!StringUtil.isBlank(backupOverride))
            path = FileHelper.withTrailingSeparator(backupOverride);
        return path;
    }

    public static String getNoBackupPath() {
        //get the no backup path
        return FileHelper.noBackupPath;
    }

    // deleteFiles keeps a file with this name unless allFiles is set.
    public static String getImagesBackupPath() {
        return getBackupPath() + "images_backup.txt";
    }

    //group: system files
    public static String getFilesPath() {
        return filesPath;
    }

    //group: cache files
    public static String getCachePath() {
        return cachePath;
    }

    public static String getDrivePath() {
        // The drive folder sits under the cache dir, so it lives wherever cachePath was placed:
        // external or internal.
        return FileHelper.joinPath(FileHelper.getCachePath(), "drive");
    }

    public static String getExportsPath() {
        return FileHelper.joinPath(FileHelper.getCachePath(), FileHelper.exportsDirName);
    }

    public static String getLogsPath() {
        return FileHelper.joinPath(FileHelper.getCachePath(), "logs");
    }

    public static String getCoversPath() {
        // Covers sit under the no-backup dir; in scoped modes refreshPaths makes this the images
        // folder.
        return FileHelper.joinPath(FileHelper.getNoBackupPath(), FileHelper.coversDirName);
    }

    public static String getLanguagesPath() {
        return FileHelper.joinPath(FileHelper.getFilesPath(), "languages");
    }

    public static String getSyncPath() {
        return FileHelper.joinPath(FileHelper.getFilesPath(), "sync");
    }


    //---------------------------------------
    //FILE PATH FUNCTIONS
    //---------------------------------------
    public static String joinPath(String path1, String path2) {
        //make sure to delimit the paths, result is always a folder
        path1 = FileHelper.withTrailingSeparator(path1);    //make sure first is folder
        // A blank second part returns path1 unchanged apart from its separator. Example:
        // joinPath("/a", "b") gives "/a/b/", and joinPath("/a/", "") gives "/a/". With an empty
        // path1 and a blank path2 the result is "".
        if (!StringUtil.isBlank(path2)) {
            path1 = FileHelper.withTrailingSeparator(path1 + path2);
        }
        return path1;
    }

    public static String joinFileName(String dir, String filename) {
        //append only the file name part, unless the second part is a folder
        dir = FileHelper.withTrailingSeparator(dir);
        // Only the last name of the second part is kept. Example: joinFileName("/a", "x/y.txt")
        // gives "/a/y.txt", while a second part ending in a separator, such as "x/", gives "/a/".
        if (!StringUtil.isBlank(filename) && !filename.endsWith(FileHelper.separator))
            return dir + FileHelper.fileNameOf(filename);
        return dir;
    }

    // Android's File.separator is "/", which dropSlashNames and keepSlashNames test for literally.
    public final static String separator = File.separator;
    public final static char separatorChar = File.separatorChar;

    public static String withTrailingSeparator(String path1) {
        // An empty string stays empty, so callers can tell an unset path from a folder.
        if (!path1.isEmpty() && (!path1.endsWith(FileHelper.separator)))
            path1 += FileHelper.separator;
        return path1;
    }

    public static String withLeadingSeparator(String path1) {
        // An empty string stays empty. listEntries uses this to mark folder names, and
        // stripFileScheme uses it to keep a path absolute.
        if (!path1.isEmpty() && (!path1.startsWith(FileHelper.separator)))
            path1 = FileHelper.separator + path1;
        return path1;
    }

    public static String uriToPath(Uri uri) {
        //if not content, just return string
        String path = uri.toString();
        // Any uri that is not a content uri, a file uri for example, is returned as its full
        // string unchanged.
        if (!(path.toLowerCase().startsWith("content://")))
            return path;

        //check path
        path = uri.getPath();

        //init
        String vstring = SafStorage.instance.primarySegment;
        // The last colon splits the volume part from the relative path, but only when it sits past
        // index 10. Example: "/tree/ABCD-1234:Books/a.txt" gives volume "/tree/ABCD-1234" and path
        // "Books/a.txt". Without such a colon the whole path is kept under the primary root.
        int seppos = path.lastIndexOf(":");
        if (seppos > 10) {
            vstring = path.substring(0, seppos);
            path = path.substring(seppos + 1);
        }

        //get root folder
        String root;
        // The primary volume maps to the storage root, which is read from Environment when
        // setupPaths has not filled it yet.
        if (vstring.toLowerCase().endsWith(SafStorage.instance.primarySegment)) {
            //get root
            if (StringUtil.isBlank(FileHelper.storageRootPath))
                root = FileHelper.withTrailingSeparator(Environment.getExternalStorageDirectory().getAbsolutePath());
            else
                root = FileHelper.storageRootPath;
        } else {
            //sd card style
            vstring = FileHelper.fileNameOf(StringUtil.stripSuffixes(vstring, ":"));
            if (StringUtil.isBlank(vstring))
                return "file://" + uri.toString().substring(10);
            // Other volumes map to /storage/<volume name>.
            root = FileHelper.separator + "storage" + FileHelper.separator + vstring;
        }

        //build path
        root = FileHelper.withTrailingSeparator(root);

        root = "file://" + root + path;
        return root;
    }

    public static String stripFileScheme(String path1) {
        if (path1.startsWith("file://"))
            path1 = FileHelper.withLeadingSeparator(path1.substring(7));
        return path1;
    }

    public static String fileNameOf(String filename) {
        filename = StringUtil.stripSuffixes(filename, FileHelper.separator);
        // Trailing separators are stripped first, so a folder path yields the folder's own name
        // rather than "".
        return FileHelper.baseName(filename);
    }

    public static String baseName(String path) {
        if (path.toLowerCase().startsWith("content://"))
            path = StringUtil.urlDecode(path);

        int pos;
        // Cuts after the last "/" and then after the last "\\". Example: "C:\\d\\y.png" gives
        // "y.png", and "/a/b.txt" gives "b.txt". Content uris are run through StringUtil.urlDecode
        // first.
        pos = path.lastIndexOf("/");
        if (pos >= 0)
            path = path.substring(pos + 1);

        pos = path.lastIndexOf("\\");
        if (pos >= 0)
            path = path.substring(pos + 1);

        return path;
    }

    public static String extensionOf(String path) {
        //find last dot
        int pos = path.lastIndexOf(".");
        // The dot is kept. Example: "a.b.txt" gives ".txt"; a name with no dot is returned whole,
        // not as "".
        if (pos >= 0)
            path = path.substring(pos);
        return path;
    }

    public static String parentDirOf(String path1) {
        //get parent dir for folder or file
        if (path1.endsWith(FileHelper.separator))
            return path1;

        // A path ending with a separator is returned as it is. Otherwise the code cuts after the
        // last separator. Example: "/a/b.txt" gives "/a/". A separator at index 0, or none at all
        // as in "/b.txt" or "b.txt", gives "".
        int pos = path1.lastIndexOf(FileHelper.separator);
        if (pos < 1)
            return "";
        path1 = path1.substring(0, pos + 1);
        path1 = FileHelper.withTrailingSeparator(path1);

        return path1;
    }

    public static boolean isProtectedPath(String path) {
        //	check if a path is protected (within the data path)

        path = FileHelper.stripFileScheme(path);

        // The path counts as protected if any prefix matches. While the base paths are blank,
        // startsWith("") makes every path protected, and resolveFile then never picks SAF in
        // strict mode.
        if (path.startsWith(FileHelper.separator + "data"))
            return true;
        if (path.startsWith(FileHelper.separator + "dbdata"))
            return true;
        if (path.startsWith(FileHelper.internalPath))
            return true;
        if (path.startsWith(FileHelper.obbPath))
            return true;
        if (path.startsWith(FileHelper.filesPath))
            return true;
        if (path.startsWith(FileHelper.noBackupPath))
            return true;

        // The cache dir is included, so an external cache under the app's own folder is also
        // opened without SAF.
        if (path.startsWith(FileHelper.cachePath))
            return true;

        return false;
    }

    static public String getStorageRoot() {
        return FileHelper.storageRootPath;
    }

    //---------------------------------------
    //INFO functions
    //---------------------------------------
    private static boolean isExternalStorageAvailable() {
        //if emulated, just return
        if (Environment.isExternalStorageEmulated())
            return true;

        //global flag
        boolean state = Environment.isExternalStorageRemovable();
        // Emulated or non-removable storage is taken as available. Only removable storage with
        // state "nofs" (Environment.MEDIA_NOFS) reports false; any other state, unmounted
        // included, counts as available.
        if (!state)
            return true;

        //get global
        String media_state = Environment.getExternalStorageState();
        DebugLog.logInfo("init", "ext storage state: " + media_state);

        if (media_state.equals("nofs"))
            return false;
        else
            return true;
    }

    public static boolean isStorageMode() {
        return (FileHelper.storageMode == 3 || FileHelper.storageMode == 1);
    }

    public static boolean isInternalMode() {
        return (FileHelper.storageMode == 2 || FileHelper.storageMode == 0);
    }

    public static boolean isTransitionMode() {
        // The transitional codes overlap the other groups: 2 is also internal, 3 is also storage
        // and 5 is also scoped, so one mode can satisfy two of these checks.
        return (FileHelper.storageMode == 3 || FileHelper.storageMode == 2 || FileHelper.storageMode == 5);
    }

    public static boolean isScopedMode() {
        return (FileHelper.storageMode == 5 || FileHelper.storageMode == 4);
    }

    public static boolean isScopedOnly() {
        return (FileHelper.storageMode == 4);
    }

    //---------------------------------------
    //FILE OPERATIONS
    //---------------------------------------
    public static boolean moveDirectory(String path1, String path2) {
        //move the whole directory by renaming
        path1 = FileHelper.withTrailingSeparator(path1);
        // Both paths get a trailing separator so that they open as folders.
        path2 = FileHelper.withTrailingSeparator(path2);

        DebugLog.logDebug("filehelper", "attempt move dir, get from file");
        StorageFile file = openFile(path1);
        DebugLog.logDebug("filehelper", "attempt move dir, get to file");
        StorageFile dest_file = openFile(path2);

        boolean result = false;
        
        try {
            DebugLog.logDebug("filehelper", "attempt move dir, check from exists");
            // The rename happens only when the source exists and the target does not; otherwise
            // the result is false and neither folder is touched.
            if (file.exists()) {
                DebugLog.logDebug("filehelper", "attempt move dir, check to not exists");
                if (!dest_file.exists()) {
                    DebugLog.logDebug("filehelper", "attempt move dir, perform rename");
                    result = file.renameTo(dest_file);
                    DebugLog.logDebug("filehelper", "renamed " + result);
                } else
                    DebugLog.logDebug("filehelper", "attempt move dir, target already exists:" + path2);
            }
        } catch (Exception e) {
            DebugLog.logDebug("filehelper", "attempt move dir error:" + e.getMessage());
        }
        return result;
    }

    //rotate the backup files
    public static void rotateBackups(String src_dir, String filename, int number_of_files, int max_files, CopyProgress progress, boolean copy_time) {
        //number_of_files = number of rotation slots to process (delete rotation)
        //max_files = max number of backups to keep

        String path1, path2;

        //copy progress
        if (progress != null) {
            // current starts at 0 and total is the number of slots, so each loop pass counts one
            // step.
            progress.current = 0L;
            progress.total = number_of_files;
        }

        // Runs from the highest slot down, so each slot is cleared before the lower one moves into
        // it. Example: "main.db" with number_of_files 3 and max_files 2. At i=3, main_3.db is only
        // deleted. At i=2, main_2.db is deleted and main_1.db moves there. At i=1, main_1.db is
        // deleted and main.db moves or is copied there. String.replace swaps every dot, so
        // "a.b.db" becomes "a_1.b_1.db".
        for (int i = number_of_files; i > 0; i--) {
            //go for each index from end to start
            path1 = filename.replace(".", "_" + i + ".");

            //delete
            if (FileHelper.fileExistsIn(src_dir, path1))
                if (!FileHelper.deleteFileIn(src_dir, path1)) {
                    DebugLog.logDebug("BACKUPS", "failed to delete backup " + path1);
                }

            // Slots above max_files are only deleted, which drops backups beyond the limit.
            if (i <= max_files) {
                //backup file to move, if first file, normal, else a rotate index
                path2 = filename;
                if (i != 1)
                    path2 = filename.replace(".", "_" + (i - 1) + ".");

                if (FileHelper.fileExistsIn(src_dir, path2)) {
                    //move to next rotate
                    boolean copy = (i == 1 && copy_time);
                    if (copy)
                        if (!FileHelper.copyFileKeepTime(src_dir, src_dir, path2, path1)) {
                            DebugLog.logDebug("BACKUPS", "failed to move backup " + path2);
                        }
                    if (!copy)
                        if (!FileHelper.copyFileSimple(src_dir, src_dir, path2, path1)) {
                            DebugLog.logDebug("BACKUPS", "failed to move backup " + path2);
                        }
                }
            }

            //update progress
            if (progress != null) {
                // Publishes once per slot, number_of_files times in all, each call with a step of
                // 1.
                progress.step = 1;
                progress.publish();    //update progress
            }

        }
    }

    //ensure dir exists (recursivley)
    public static void ensureDir(String dir) {
        StorageFile file = openFile(dir);
        // mkdirs runs only when the folder is missing; an existing folder is left as it is.
        if (!file.exists()) {
            DebugLog.logDebug("FileHelper", "mkdirs on " + dir);
            file.mkdirs();
        }
    }

    //create a file
    public static boolean createEmptyFile(String filename, boolean removeFirst) {
        try {
            // Returns true only when it created the file. An existing file without removeFirst
            // gives false, and so does an exception.
            StorageFile file = openFile(filename);
            //check for delete
            if (removeFirst && file.exists()) {
                file.delete();
            }
            if (!file.exists()) {
                DebugLog.logDebug("FileHelper", "create " + filename);
                file.createFile();
                return true;
            }
        } catch (Exception e) {
            DebugLog.logError("FileHelper", "cannot create file " + filename + ": " + e.getMessage());
            return false;
        }
        return false;
    }

    //create as well
    public static boolean createFile(String path1, String filename, boolean removeFirst) {
        path1 = FileHelper.withTrailingSeparator(path1);
        try {
            StorageFile file = openChild(path1, filename);
            //check for delete
            if (removeFirst && file.exists()) {
                file.delete();
            }
            if (!file.exists()) {
                DebugLog.logDebug("FileHelper", "create " + filename + " in " + path1);
                //make sure parents exist
                openFile(path1).mkdirs();
                file.createFile();
                return true;
            }
        } catch (Exception e) {
            DebugLog.logError("FileHelper", "cannot create file " + path1 + filename + ": " + e.getMessage());
            return false;
        }
        return false;
    }

    //delete a file
    public static boolean deleteFileUri(String path1) {
        try {
            path1 = path1.replace("file://", "");
            StorageFile file = openFile(path1);
            if (file != null && file.exists()) {
                DebugLog.logDebug("FileHelper", "delete file: " + file.getName());
                file.delete();
                // true means the file existed when delete was called.
                return true;
            } else
                return false;
        } catch (Exception e) {

        }
        return false;
    }

    //delete a file with name in folder
    public static boolean deleteFileIn(String dir, String filename) {
        try {
            // The child is resolved in strict mode, so a file under the sd root or one reached
            // with the SAF flag set goes through SafFile.
            StorageFile file = openChild(dir, filename);
            if (file != null && file.exists()) {
                DebugLog.logDebug("FileHelper", "delete file: " + file.getName());
                file.delete();
                return true;
            } else
                return false;
        } catch (Exception e) {

        }
        return false;
    }

    //delete all contents of folder
    public static void deleteFiles(String fileDir, boolean allFiles) {
        StorageFile folder = openFile(fileDir);
        // A missing folder is treated as already empty.
        if (!folder.exists())
            return;

        //delete all files
        StorageFile[] files = folder.listFiles();
        // Works on direct children only; nothing inside subfolders is walked.
        if (files == null || files.length == 0)
            return;

        for (int i = 0; i < files.length; i++) {
            StorageFile file = files[i];
            //if not all and is "." file don't delete
            if (!allFiles) {
                String filename = file.getName();
                if (filename.startsWith("."))
                    continue;
                if (filename.equalsIgnoreCase("device_xfer.txt")) continue;
                if (filename.equalsIgnoreCase("drive_xfer.txt")) continue;
                if (filename.equalsIgnoreCase("images_backup.txt")) continue;
            }

            DebugLog.logDebug("FileHelper", "remove file: " + file.getName());
            file.delete();
        }
    }


    //delete a whole directory
    public static void deleteTree(String fileDir, String name) {
        // A null name means the folder itself.
        fileDir = FileHelper.withTrailingSeparator(fileDir);
        if (name == null)
            name = "";

        //get only folders
        String[] folders = keepSlashNames(listEntries(fileDir + name));
        //delete folders first
        for (int i = 0; i < folders.length; i++) {
            // listEntries marks folders with a leading separator; it is stripped here before the
            // recursion. Subfolders are handled first, so the deepest ones are deleted first.
            deleteTree(fileDir + name, StringUtil.stripLeading(folders[i], FileHelper.separator));
        }

        //try to delete root once empty
        String[] remaining = listEntries(fileDir + name);
        // Files are never deleted here, so a folder that still holds files, or folders that could
        // not be removed, is left in place along with all its parents.
        if (remaining == null || remaining.length == 0) {
            StorageFile file = openFile(FileHelper.withTrailingSeparator(fileDir + name));
            file.delete();
        }
    }

    //get file modified time
    public static long fileLength(String dir, String name) {
        // Returns the child's lastModified value, or 0 when the child is missing; it does not
        // return a size.
        StorageFile file = FileHelper.openChild(dir, name);
        if (file.exists())
            return file.lastModified();
        else
            return 0;
    }

    public static boolean fileExists(String file) {
        //if the file name starts with the notation, remove
        file = file.replace("file://", "");
        StorageFile f = FileHelper.openFile(file);
        return (f != null && f.exists());
    }

    public static boolean fileExistsIn(String dir, String filename) {
        StorageFile f = FileHelper.openChild(dir, filename);
        return (f != null && f.exists());
    }

    public static boolean canWriteFile(String dir, String filename) {
        //check existence through saf
        StorageFile f = FileHelper.resolveFile(dir, filename, true, false);
        return (f != null && f.exists());
    }


    //get largest mod time of all files in folder
    public static long largestFileLength(String dir, String wildcard) {
        StorageFile file = openFile(dir);
        if (!file.exists())
            return 0;

        file = openFile(dir);
        if (!file.exists())
            return 0;

        long result = 0;

        // The wildcard is a regular expression, given to listEntries and checked again with
        // Pattern.matches, which must match the whole name. Example: ".*\\.db" accepts "main.db",
        // but "db" would not. A null wildcard accepts every entry.
        List<RemoteFileEntry> children = file.listEntries(false, wildcard);
        if (children == null || children.size() == 0)
            return 0;

        for (int i = 0; i < children.size(); i++) {
            if (wildcard != null)
                if (!Pattern.matches(wildcard, children.get(i).name))
                    continue;
            // Keeps the newest modification time; an empty or missing folder gives 0.
            if (children.get(i).lastModified > result)
                result = children.get(i).lastModified;
        }

        return result;
    }

    //set file modified
    public static void setFileTime(StorageFile file, long time) {
        // A missing file is left alone, so no empty file is created just to set its time.
        if (file.exists())
            file.setLastModified2(time);
    }

    //create a no media file
    public static boolean createNoMediaFile(String path) {
        return FileHelper.createFile(path, ".nomedia", false);
    }

    //create the no media file in a folder, or remove it when media is allowed
    public static boolean writeNoMedia(String path, boolean allowMedia) {
        // A null or empty path is refused before any folder is created.
        if (path == null || path.length() == 0)
            return false;
        FileHelper.ensureDir(path);
        // allowMedia true removes the marker, and false creates it. createFile returns false when
        // the marker is already there, so false can also mean it was already present.
        if (allowMedia)
            return FileHelper.deleteFileUri(path + "/.nomedia");
        return FileHelper.createNoMediaFile(path);
    }

    public static boolean setNoMedia(String path, boolean allowMedia) {
        return FileHelper.writeNoMedia(path, allowMedia);
    }

    public static void updateImagesNoMedia() {
        FileHelper.setNoMedia(FileHelper.imagesPath, FileHelper.nomediaImages);
    }

    public static void writeNoMediaFiles() {
        try {
            // The folders are refreshed first so the markers go into the folders of the current
            // mode.
            refreshPaths();
            int mode = FileHelper.storageMode;
            // In mode 1 only the images folder follows nomediaImages. In mode 4 every listed
            // folder, images included, gets a .nomedia marker. Other modes write no markers here.
            if (mode == 1) {
                setNoMedia(imagesPath, nomediaImages);
                setNoMedia(exportsPath, false);
                setNoMedia(langPath, false);
                setNoMedia(syncPath, false);
                setNoMedia(getBackupPath(), false);
            } else if (mode == 4) {
                setNoMedia(getFilesPath(), false);
                setNoMedia(cachePath, false);
                setNoMedia(imagesPath, false);
                setNoMedia(exportsPath, false);
                setNoMedia(langPath, false);
                setNoMedia(syncPath, false);
                setNoMedia(logsPath, false);
                setNoMedia(getBackupPath(), false);
            }
        } catch (Exception e) {
            DebugLog.logDebug("filehelper", "failed to write nomedia " + e.getMessage());
        }
    }

    private static String findSdRoot(Context context) {
        // The external dirs are fetched again only on the first call or when the mode has changed
        // since the last refreshPaths.
        if ((FileHelper.externalDirs == null || FileHelper.storageMode != FileHelper.lastMode)) {
            try {
                // With no Context, or while extStorageReady is false, the result is "" and the
                // cache is left as it is.
                if (context == null || !FileHelper.extStorageReady)
                    return "";
                FileHelper.externalDirs = ContextCompat.getExternalFilesDirs(context, null);
            } catch (Exception e) {
            }
        }

        if (FileHelper.externalDirs == null || FileHelper.externalDirs.length == 0) {
            return "";
        }

        String root = FileHelper.storageRootPath;
        for (int i = 0; i < FileHelper.externalDirs.length; i++) {
            try {
                if (FileHelper.externalDirs[i].isHidden())
                    continue;
                String data_path = FileHelper.externalDirs[i].getAbsolutePath();
                // The path is cut just after the segment before "/android". Example:
                // "/storage/ABCD-1234/Android/data/x/files" has "/android" at index 18, giving
                // "/storage/ABCD-1234/".
                int external_pos = data_path.toLowerCase().indexOf(FileHelper.separator + "android");
                if (external_pos > 0)
                    data_path = data_path.substring(0, external_pos + 1);

                //dont use external or emulated
                if (data_path.startsWith(root))
                    continue;
                // Emulated dirs are skipped as well as those under the storage root, so the first
                // remaining dir is the sd root. Hidden dirs and any that throw are also skipped.
                if (data_path.toLowerCase().contains("emulated"))
                    continue;

                return FileHelper.withTrailingSeparator(data_path);
            } catch (Exception e) {
            }
        }

        return "";
    }

    //---------------------------------------
    //FILE OPENS
    //---------------------------------------
    public static String readTextFile(StorageFile file) {
        //	get md5 hash of the file contents
        if (!file.exists())
            return null;

        // Despite its name, this returns the hex digest of the file's bytes via digestToHex, not
        // its text; it returns null when the file is missing or on any error.
        try {
            // get length and buffer
            int len = (int) file.length();
            byte[] buffer = new byte[len];

            // create input stream
            InputStream in = file.openInputStream2();

            //open stream and read
            try {
                int off = 0;
                // Reads until len bytes arrive or read returns 0 or less. A short read leaves the
                // rest of the buffer zero-filled, and the digest covers the full len bytes.
                while (off < len) {
                    int r = in.read(buffer, off, len - off);
                    if (r <= 0)
                        break;
                    off += r;
                }
            } finally {
                in.close();
            }

            return digestToHex(buffer);
        } catch (Exception e) {
            return null;
        }
    }

    public static String md5Hex(String s) {
        try {
            // Create MD5 Hash

            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Hashes the string's bytes in the platform default charset; it returns null on any
            // exception.
            if (digest == null)
                return null;

            digest.reset();
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            BigInteger number = new BigInteger(messageDigest);
            return number.toString(16);
        } catch (Exception e) {
            return null;
        }
    }

    public static String digestToHex(byte[] bytes) {
        // The digest comes from AppInfo.getMd5 and is reset and fed inside the AppInfo.lock block.
        // A MessageDigest keeps state between calls, so callers that use this lock can't mix their
        // updates.
        synchronized (AppInfo.lock) {
            try {
                MessageDigest digest = AppInfo.getMd5();
                if (digest == null)
                    return null;
                digest.reset();
                digest.update(bytes);
                byte digestBytes[] = digest.digest();

                // A signum of 1 reads the digest as a positive number, and toString(16) gives
                // lower-case hex.
                BigInteger number = new BigInteger(1, digestBytes);
                return number.toString(16);
            } catch (Exception e) {
                return null;
            }
        }
    }

    // Adds folders depth-first, each folder before its subfolders, as paths without a trailing
    // separator; nothing is deduplicated.
    public static void collectDirectories(String fileDir, ArrayList<String> dirs) {
        //populate tree of folders in a directory
        fileDir = FileHelper.withTrailingSeparator(fileDir);
        StorageFile dir = openFile(fileDir);
        if (!dir.exists()) return;

        List<RemoteFileEntry> children = dir.listEntries(true, null);
        if (children == null || children.size() == 0) return;

        for (int i = 0; i < children.size(); i++) {
            RemoteFileEntry entry = children.get(i);
            if (entry.isDirectory) {
                dirs.add(fileDir + entry.name);
                collectDirectories(fileDir + entry.name, dirs);
            }
        }
    }

    public static void collectFiles(String fileDir, ArrayList<String> files) {
        //populate tree of files in a directory
        fileDir = FileHelper.withTrailingSeparator(fileDir);
        StorageFile dir = openFile(fileDir);
        if (!dir.exists()) return;

        List<RemoteFileEntry> children = dir.listEntries(true, null);
        if (children == null || children.size() == 0) return;

        for (int i = 0; i < children.size(); i++) {
            RemoteFileEntry entry = children.get(i);
            if (entry.isDirectory) {
                collectFiles(fileDir + entry.name, files);
            } else {
                // Duplicates are skipped with a linear contains check, so a list passed in with
                // entries already in it is not grown twice.
                if (!files.contains(fileDir + entry.name))
                    files.add(fileDir + entry.name);
            }
        }
    }

    //---------------------------------------
    // FILE TOOL functions
    //---------------------------------------
    //write text file, replacing any existing file
    public static boolean writeTextFile(String path, String content) {

        boolean result = false;

        // An existing file is deleted and recreated, so the new content replaces it entirely. A
        // missing file gets its parent folders first. If createFile returns false, nothing is
        // written and the result is false.
        try {
            //strip file:// if needed
            path = FileHelper.stripFileScheme(path);

            //open file
            StorageFile file = openFile(path);

            //remove file if already exists
            if (file.exists())
                file.delete();
            else
                file.getParent().mkdirs();

            //create if not exists (or removed)
            if (file.createFile()) {
                OutputStream os = null;

                os = file.openOutputStream2();

                try {
                    //get stream and write
                    OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
                    // The text is written as UTF-8 whatever the platform default is.
                    writer.write(content);
                    writer.flush();
                    writer.close();
                } finally {
                    os.close();
                }
                DebugLog.logDebug("FileHelper", "Saved text file: " + file.getPath());
                // Set only after the content is written; any exception leaves the result false and
                // is logged.
                result = true;
            }
        } catch (Exception e) {
            DebugLog.logError("FileHelper", "Error saving text file: " + e.getMessage());
        }

        return result;
    }

    public static boolean appendText(String path, String content) {
        // append text to the file at path
        boolean result = false;

        // A missing file gets its parent folders and is created; an existing one is opened in
        // append mode through openWriter(true).
        try {
            //remove file
            path = path.replace("file://", "");

            //open file
            StorageFile file = openFile(path);

            if (!file.exists())
                file.getParent().mkdirs();
            
            //create if not exists
            if (file.exists() || file.createFile()) {
                //get stream and write
                FileWriter fw = file.openWriter(true);
                BufferedWriter out = new BufferedWriter(fw);
                try {
                    out.append(content);
                    out.flush();

                    out.close();
                } finally {
                    fw.close();
                }
                result = true;
            }
        } catch (Exception e) {
            // Failures are logged with logDebugNoFile rather than logDebug, and false is returned.
            DebugLog.logDebugNoFile("FileHelper", "Error appending text file: " + e.getMessage());
        }

        return result;
    }

    public static boolean appendBytesTo(String path, byte[] bytes, int writeSize) {
        //remove file
        path = path.replace("file://", "");    //remove for hacky media
        StorageFile file = openFile(path);
        return appendBytes(file, bytes, writeSize);
    }


    // Appends bytes[0..writeSize) and creates the file and its folders when missing. A writeSize
    // larger than the array throws inside the write, which is caught and returns false.
    public static boolean appendBytes(StorageFile file, byte[] bytes, int writeSize) {
        // append binary data to file
        boolean result = false;


        try {

            if (!file.exists())
                file.getParent().mkdirs();

            //create if not exists
            if (file.exists() || file.createFile()) {
                OutputStream os = null;

                //get stream and write
                os = file.openOutputStreamMode(true);
                try {
                    os.write(bytes, 0, writeSize);
                } finally {
                    os.close();
                }
                result = true;
            }
        } catch (Exception e) {
            DebugLog.logDebugNoFile("FileHelper", "Error appending binary file: " + e.getMessage());
        }

        return result;
    }

    //copy files
    public static boolean copyFileAuto(String from, String to, boolean overwrite) {
        // The full paths are passed as folders with null file names, so resolveFile opens each
        // path itself. The overwrite flag is not passed on; copyStorageFile already deletes an
        // existing target, and keepTime is always true here.
        return copyFileFallback(from, to, null, null, true);
    }

    public static boolean copyFileSimple(String fromDir, String toDir, String fromFile, String toFile) {
        // Goes through copyFileFull with overwrite and removeExisting false, so the source is
        // renamed when possible (a move), dot files are skipped, and a missing source returns
        // false.
        return copyFileFlagged(fromDir, toDir, fromFile, toFile, false, false);
    }

    public static boolean copyFileOverwrite(String fromDir, String toDir, String fromFile, String toFile, boolean overwrite) {
        // removeExisting true makes a missing source count as success; the source is moved away,
        // as in copyFileFull.
        return copyFileFlagged(fromDir, toDir, fromFile, toFile, overwrite, true);
    }

    public static boolean copyFileKeepTime(String fromDir, String toDir, String fromFile, String toFile) {
        // Copies and keeps the source, stamping the target with the source's modification time.
        return copyFileFallback(fromDir, toDir, fromFile, toFile, true);
    }

    // A null target name defaults to the source name, so copying between folders keeps the name.
    public static boolean copyFileFallback(String fromDir, String toDir, String fromFile, String toFile, boolean keepTime) {
        //same file name if no target name given
        if (toFile == null && fromFile != null)
            toFile = fromFile;

        //try using standard io and current file provider
        if (FileHelper.copyStorageFile(FileHelper.openChild(fromDir, fromFile), FileHelper.openChild(toDir, toFile), keepTime))
            return true;

        //then finally try using SAF locations
        DebugLog.logDebug("filehelper", "copy file using saf");
        // The second try passes useSaf true but is still strict, so canWrite decides again. It
        // only changes the outcome when the first pass fell through to the caller's flag: a path
        // that is not protected and not on the sd card, with the SAF flag off and external storage
        // ready.
        return FileHelper.copyStorageFile(FileHelper.resolveFile(fromDir, fromFile, true, true), FileHelper.resolveFile(toDir, toFile, true, true), keepTime);
    }

    // A null or missing source counts as success, so callers can copy optional files without
    // checking. An existing target is deleted first; otherwise its parent folders are created.
    public static boolean copyStorageFile(StorageFile from, StorageFile to, boolean keepTime) {
        //nothing to copy counts as done
        if (from == null)
            return true;

        InputStream in = null;
        OutputStream out = null;

        try {
            if (!from.exists())
                return true;

            //replace target, or make sure its folder exists
            if (to.exists())
                to.delete();
            else
                to.getParent().mkdirs();

            DebugLog.logDebug("FILEHelper", "copy file " + from.getPath() + " *" + from.length() + " , " + to.getPath());
            in = from.openInputStream2();
            out = to.openOutputStream2();

            // The copy runs in 64 KiB blocks until read returns 0 or less.
            byte[] buffer = new byte[65536];
            while (true) {
                int read = in.read(buffer);
                if (read <= 0)
                    break;
                out.write(buffer, 0, read);
            }
            out.flush();
            out.close();
            // out is set to null after the explicit close so the finally block does not close it
            // again.
            out = null;

            DebugLog.logDebug("FILE COPY", "copied file " + from.getName() + "/" + from.length() + " , " + to.getName() + "/" + to.length());
        } catch (Exception e) {
            DebugLog.logDebug("FILE COPY", "Copy failed: " + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        // On success, the target's time is set from the source's lastModified when keepTime is
        // true.
        if (keepTime)
            setFileTime(to, from.lastModified());
        return true;
    }

    public static boolean copyFileFlagged(String fromDir, String toDir, String fromFile, String toFile, boolean overwrite, boolean removeExisting) {
        return copyFileFull(fromDir, toDir, fromFile, toFile, overwrite, removeExisting, true);
    }

    // Flow: dot files are skipped unless overwrite is set; a missing source returns
    // removeExisting; the target is deleted; a rename is tried; and if the rename fails, the file
    // is copied and the source deleted. Either way the source is gone on success.
    public static boolean copyFileFull(String fromDir, String toDir, String fromFile, String toFile, boolean overwrite, boolean removeExisting, boolean updateTime) {
        //hidden files are skipped unless overwriting
        if (fromFile.startsWith(".") && !overwrite)
            return true;

        boolean result = false;

        //get storage files
        StorageFile from = FileHelper.openChild(fromDir, fromFile);

        // A missing source returns removeExisting. saveFile therefore gets true, while
        // rotateBackups through copyFileSimple gets false.
        if (!from.exists())
            return removeExisting;

        //remove existing target first
        if (FileHelper.fileExistsIn(toDir, toFile))
            FileHelper.deleteFileIn(toDir, toFile);

        StorageFile to = FileHelper.openChild(toDir, toFile);

        try {
            // renameTo moves the file, so on success the source no longer exists.
            result = from.renameTo(to);
        } catch (Exception e) {
            result = false;
        }

        if (!result) {
            //otherwise copy
            result = FileHelper.copyFileFallback(fromDir, toDir, fromFile, toFile, true);

            //delete the source after copy, using SAF
            if (result) {
                // The shared SAF flag is forced on so deleteFileUri opens the source through
                // SafFile unless the path is protected, and the flag is restored afterwards. Other
                // threads see the forced value in the meantime.
                boolean _useSaf = SafStorage.instance.useSafByBuild;
                try {
                    SafStorage.instance.useSafByBuild = true;
                    FileHelper.deleteFileUri(fromDir + fromFile);    //delete the file too. done immediately to save space
                } catch (Exception e) {

                }
                SafStorage.instance.useSafByBuild = _useSaf;
            }
        }

        return result;
    }


    // Passes when the folder exists and can be read, first with plain access and then through SAF,
    // both without canWrite's strict choice. Nothing is written.
    public static boolean quickWriteCheck(String dir) {
        //check if dir file can write
        StorageFile file;


        //do normal
        file = resolveFile(dir, null, false, false);
        if (file.exists() && file.canRead()) {
            DebugLog.logDebug("file", "quick check write ok (non-saf) " + dir);
            return true;
        }

        //try using saf
        file = resolveFile(dir, null, true, false);
        if (file.exists() && file.canRead()) {
            DebugLog.logDebug("file", "quick check write ok (saf) " + dir);
            return true;
        }

        DebugLog.logDebug("file", "quick check write (not ok) " + dir);
        return false;
    }

    // Writes "test" to test.txt, reads it back and deletes it, and returns the first failure as an
    // exception, or null when all three steps work. With useSaf the shared flag is forced on for
    // the duration and restored in finally.
    private static Exception probeWrite(String dir, boolean useSaf) {
        //write, read back and delete a test file
        Exception result = null;
        dir = FileHelper.withTrailingSeparator(dir);

        boolean _useSaf = SafStorage.instance.useSafByBuild;

        DebugLog.logDebug("file", "check write file " + dir + " saf:" + useSaf);

        try {

            if (useSaf)
                SafStorage.instance.useSafByBuild = true;

            //build
            String s1 = "test.txt";
            String s2 = "test";

            if (!FileHelper.writeTextFile(dir + s1, s2))
                throw new Exception("cannot write file");

            s2 = FileHelper.readText(dir + s1);
            // The comparison ignores case; readText gives "" for a missing or unreadable file,
            // which fails this check.
            if (!"test".equalsIgnoreCase(s2))
                throw new Exception("cannot read file " + s2);

            if (!FileHelper.deleteFileIn(dir, s1))
                throw new Exception("Cannot delete file");

        } catch (Exception e) {
            result = e;
            DebugLog.logDebug("file", "check write error " + e.getMessage());
        } finally {
            //cleanup

            //delete file
            DebugLog.logDebug("file", "check final delete file " + FileHelper.deleteFileIn(dir, "test.txt") + " " + dir);

            SafStorage.instance.useSafByBuild = _useSaf;
        }

        if (result == null)
            DebugLog.logDebug("file", "check final delete worked " + !FileHelper.fileExistsIn(dir, "test.txt") + " " + dir + "test.txt");

        return result;
    }

    // Folder names carry a leading "/" from listEntries, so dropping them leaves only the file
    // names.
    public static String[] listNames(String dir) {
        //remove / names
        String[] result = listEntries(dir);
        return dropSlashNames(result);
    }

    // Reads in 2048-character blocks until at least size characters have arrived or the file ends,
    // then cuts to size. Example: with size 100, one block read gives substring(0, 100). A short
    // file is returned whole, and on failure null is returned.
    public static String readHead(String filename, int size) {
        StringBuilder buffer;
        FileReader fs = null;

        try {
            buffer = new StringBuilder();
            char[] cbuf = new char[2 * 1024];
            StorageFile file = FileHelper.openFile(filename);

            fs = file.openReader();

            while ((buffer.length() < size)) {

                int r = fs.read(cbuf);
                if (r <= 0)
                    break;

                buffer.append(String.copyValueOf(cbuf, 0, r));
            }

            if (buffer.length() < size)
                return buffer.toString();
            else
                return buffer.substring(0, size);
        } catch (Exception e) {
            DebugLog.logDebug("file", "unable to open file for reading " + e.getMessage());
            return null;
        } finally {
            try {
                if (fs != null)
                    fs.close();
            } catch (IOException e) {
            }
        }
    }

    // Unlike readHead, a missing file or an error gives "" rather than null.
    public static String readText(String filename) {
        //read an entire text file
        StringBuilder buffer;
        FileReader fs = null;

        try {
            buffer = new StringBuilder();
            char[] cbuf = new char[2 * 1024];
            StorageFile file = FileHelper.openFile(filename);
            if (!file.exists()) return "";
            fs = file.openReader();

            while (true) {
                //read block
                int r = fs.read(cbuf);
                if (r <= 0)
                    break;

                buffer.append(String.copyValueOf(cbuf, 0, r));
            }

            return buffer.toString();
        } catch (Exception e) {
            DebugLog.logDebug("file", "unable to open file for reading " + e.getMessage());
            return "";
        } finally {
            try {
                if (fs != null)
                    fs.close();
            } catch (IOException e) {
            }
        }
    }

    // Asks the resolver for the "_data" column and returns it as a file uri. A null cursor, an
    // absent column or an empty value falls back to the uri's own string, and the cursor is always
    // closed.
    public static String getDataPath(ContentResolver resolver, Uri uri) {
        String result;
        Cursor cursor = null;

        try {
            String[] proj = {"_data"};
            cursor = resolver.query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow("_data");
            if (cursor.moveToFirst() && !StringUtil.isBlank(cursor.getString(column_index)))
                result = "file://" + cursor.getString(column_index);
            else
                result = uri.toString();
        } catch (Exception e) {
            result = uri.toString();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        //return result
        return result;
    }

    //---------------------------------------
    // static android functions
    //---------------------------------------
    public static String getMimeType(ContentResolver resolver, Uri uri) {
        return "application/octet-stream";
    }

    // The authority is packageName + ".fileprovider", which must match the provider declared for
    // the app; FileProvider throws IllegalArgumentException for a file outside its configured
    // roots.
    public static Uri getFileUri(final Context context, String file) {
        //get an app world uri file provider
        return FileProvider.getUriForFile(context.getApplicationContext(), AppInfo.packageName + ".fileprovider", new File(file));
    }


    //====================================================================
    // core io (for saf) methods
    //====================================================================
    public static StorageFile openFile(String pathname) {
        // All three openers use strict mode, so canWrite picks SAF or plain access from the path.
        return FileHelper.resolveFile(pathname, null, false, true);
    }

    //parent is either folder or tree uri
    public static StorageFile openChild(String parent, String filename) {
        return FileHelper.resolveFile(parent, filename, false, true);
    }

    //parent is either folder or tree uri
    public static StorageFile openDirectory(String parent) {
        // The trailing separator lets canWrite's prefix tests match a folder given without one.
        return FileHelper.resolveFile(FileHelper.withTrailingSeparator(parent), null, false, true);
    }

    // In strict mode, canWrite replaces the caller's useSaf. A blank filename opens the parent
    // path itself, which copyFileAuto and quickWriteCheck rely on.
    private static StorageFile resolveFile(String parent, String filename, boolean useSaf, boolean strict) {
        //when strict, decide saf use from the path and current storage state
        if (strict)
            useSaf = FileHelper.canWrite(parent, useSaf);
        if (useSaf) {
            if (StringUtil.isBlank(filename))
                return new SafFile(parent);
            else
                return new SafFile(parent, filename);
        } else {
            if (StringUtil.isBlank(filename))
                return new FileDocument(parent);
            else
                return new FileDocument(parent, filename);
        }
    }

    // Checks run in this order: a protected path never uses SAF; otherwise a path under the sd
    // root, the shared SafStorage flag, or external storage not being ready each choose SAF; only
    // then does the caller's flag decide.
    private static boolean canWrite(String dir, boolean useSaf) {
        //decide whether a path should be accessed through saf

        if (FileHelper.isProtectedPath(dir))
            return false;
        else if (!StringUtil.isBlank(FileHelper.sdRootPath) && dir.startsWith(FileHelper.sdRootPath))
            return true;
        else if (SafStorage.instance.useSafByBuild)
            return true;
        else if (!FileHelper.extStorageReady)
            return true;
        else
            return useSaf;
    }

    //---------------------------------------
    // core io entries for saf functions
    //---------------------------------------
    public static String[] listEntries(String dir) {
        // Folder names come back with a leading separator, so callers split folders from files
        // without another lookup; a missing or empty folder gives an empty array.
        StorageFile file = FileHelper.openFile(FileHelper.withTrailingSeparator(dir));
        if (!file.exists()) return new String[0];

        List<RemoteFileEntry> children = file.listEntries(true, null);
        if (children == null || children.size() == 0) return new String[0];

        String[] result = new String[children.size()];
        for (int i = 0; i < children.size(); i++) {
            RemoteFileEntry entry = children.get(i);
            result[i] = entry.name;
            if (entry.isDirectory)
                result[i] = withLeadingSeparator(result[i]);
        }

        return result;
    }

    // A first pass counts and a second pass fills. Example: ["/img", "a.txt"] gives ["a.txt"].
    public static String[] dropSlashNames(String names[]) {
        //get names without slash
        int count = 0;
        for (int i = 0; i < names.length; i++) {
            if (!names[i].startsWith("/"))
                count++;
        }
        String newnames[] = new String[count];

        count = 0;
        for (int i = 0; i < names.length; i++) {
            if (!names[i].startsWith("/")) {
                newnames[count] = names[i];
                count++;
            }
        }
        return newnames;
    }


    // The opposite of dropSlashNames: ["/img", "a.txt"] gives ["/img"].
    public static String[] keepSlashNames(String names[]) {
        //get names with slash
        int count = 0;
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith("/"))
                count++;
        }
        String newnames[] = new String[count];

        count = 0;
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith("/")) {
                newnames[count] = names[i];
                count++;
            }
        }
        return newnames;
    }

    // Plain access is tried first; SAF is tried only when that fails, and the SAF exception is
    // returned. null means one of the two ways works.
    public static Exception testWriteError(String dir) {
        //check normal file based storage for way to write
        Exception result = FileHelper.probeWrite(dir, false);
        if (result != null) {
            //if fails, check saf way
            result = FileHelper.probeWrite(dir, true);
        }
        return result;
    }


    // Names other callers use for the members above.
    public final static String pathSeparator = separator;
    // Codes for getFolderPath; any value other than FOLDER_IMAGES, FOLDER_APP included, resolves
    // to the cache folder.
    public final static int FOLDER_IMAGES = 1;
    public final static int FOLDER_APP = 2;

    // FOLDER_IMAGES is the images folder; FOLDER_APP the app's own cache, shared through the FileProvider.
    public static String getFolderPath(int folder) {
        // imagesPath is blank before setupPaths, and withTrailingSeparator leaves it blank.
        return folder == FOLDER_IMAGES ? FileHelper.withTrailingSeparator(imagesPath) : FileHelper.withTrailingSeparator(getCachePath());
    }

    public static boolean exists(String file) { return fileExists(file); }
    public static boolean childExists(String dir, String filename) { return fileExistsIn(dir, filename); }
    public static boolean deleteChild(String dir, String filename) { return deleteFileIn(dir, filename); }
    public static boolean deleteFileNamed(String dir, String filename) { return deleteFileIn(dir, filename); }
    public static boolean deleteFile(String dir, String filename) { return deleteFileIn(dir, filename); }
    public static boolean deleteFile(String path1) { return deleteFileUri(path1); }
    public static boolean delete(String path1) { return deleteFileUri(path1); }
    public static void clearFolder(String fileDir, boolean allFiles) { deleteFiles(fileDir, allFiles); }
    public static String getDriveCachePath() { return getDrivePath(); }
    public static StorageFile openFolder(String parent) { return openDirectory(parent); }
    public static StorageFile getFile(String parent, String filename) { return openChild(parent, filename); }
    public static StorageFile openImage(String filename) { return openImageFile(filename); }
    public static String[] listFiles(String dir) { return listNames(dir); }
    // Callers keep the source (live settings file, cover being edited), so these copy; copyFileOverwrite moves.
    public static boolean copyChild(String fromDir, String toDir, String fromFile, String toFile, boolean overwrite) { return copyFileKeepTime(fromDir, toDir, fromFile, toFile); }
    // The overwrite flag is not passed on; copyFileKeepTime always replaces the target and keeps
    // the source's time.
    public static boolean copyFile(String fromDir, String toDir, String fromFile, String toFile, boolean overwrite) { return copyFileKeepTime(fromDir, toDir, fromFile, toFile); }
    public static boolean copyFile(String from, String to, boolean overwrite) { return copyFileAuto(from, to, overwrite); }
    // The whole paths go through copyFileAuto, which treats each path as a single file opened
    // directly.
    public static boolean copyPath(String from, String to, boolean overwrite) { return copyFileAuto(from, to, overwrite); }
    public static boolean streamCopy(StorageFile from, StorageFile to, boolean keepTime) { return copyStorageFile(from, to, keepTime); }
    public static boolean touchFile(String filename, boolean removeFirst) { return createEmptyFile(filename, removeFirst); }
    public static Uri getContentUri(Context context, String file) { return getFileUri(context, file); }
    public static String combine(String dir, String filename) { return joinFileName(dir, filename); }
    public static String getExtension(String path) { return extensionOf(path); }
    public static String getFileName(String filename) { return fileNameOf(filename); }
    public static String toFolderPath(String path1) { return withTrailingSeparator(path1); }
    public static boolean createDeviceXferMarker() { return createDeviceXferFile(); }
    public static void createFolder(String dir) { ensureDir(dir); }
    public static boolean validateFolder(String dir) { return quickWriteCheck(dir); }
    public static boolean hasBackupFolder() { return shouldBackup(); }
    public static String getImageMarkerPath() { return getImagesBackupPath(); }
    public static String getDriveImageMarkerPath() { return getDriveXferPath(); }
    // Returns the file's text, unlike the StorageFile overload, which returns a hex digest.
    public static String readTextFile(String filename) { return readText(filename); }

    // the newest database backup, main.db in the backup folder
    public static String getLatestBackupPath() {
        // getBackupPath ends with a separator, so the name can be appended directly.
        return getBackupPath() + "main.db";
    }

    // Puts the edited file fromDir/fromFile over toDir/toFile.
    public static boolean saveFile(String fromDir, String toDir, String fromFile, String toFile) {
        // With overwrite and removeExisting true, the edited file is moved over the target; a
        // dot-file name is also handled, and a missing source still returns true.
        return copyFileOverwrite(fromDir, toDir, fromFile, toFile, true);
    }

    // md5 digest of the file's bytes; null when it cannot be read
    public static byte[] md5(String path) {
        // Streams the file in 8 KiB blocks into a new MessageDigest and returns the raw 16 bytes
        // for toHex to format.
        try {
            StorageFile file = openFile(path);
            if (file == null || !file.exists()) return null;
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = file.openInputStream2();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
            } finally {
                in.close();
            }
            return digest.digest();
        } catch (Exception e) {
            return null;
        }
    }

    // lower-case hex, two digits a byte; "" for null
    public static String toHex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        // Each byte is masked to 0-255 before formatting. Example: {0x0a, (byte) 0xff} gives
        // "0aff".
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
