/*
 * Serves app files through a content provider whose authority is built from the package name.
 * onCreate calls initAuthority. initUriMatchers then registers image and file patterns under that
 * authority, using toProviderPath to turn real storage directories into alias segments. openFile
 * goes through resolveImageFile, which strips the images prefix, turns alias paths back into real
 * ones with cleanProviderPath, refuses any ".." segment, and returns the file only if it exists.
 * The static fields are shared by all instances and start with an empty authority, so the URIs and
 * MIME type derived at class load are rebuilt once the authority is known.
 */
package com.evvinia.lib.centraldata;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.cache.StorageFile;

import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.StringUtil;

import java.io.FileNotFoundException;

//Content provider serving image and app files
public abstract class ImageContentProvider extends ContentProvider {

    public static String appId = "";

    public static String authority = "";
    public static String appSubdomain = "";
    /**
     * Built at class load from the still empty authority. initAuthority rebuilds it.
     */
    public static android.net.Uri baseUri = android.net.Uri.parse("content://" + authority);

    public static UriMatcher imageUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    public static UriMatcher fileUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public static android.net.Uri imagesUri = android.net.Uri.parse("content://" + ImageContentProvider.authority + "/images");

    /**
     * Starts as an item type. initUriMatchers replaces it with a directory type.
     */
    protected static String imagesMimeType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + ImageContentProvider.appSubdomain + ".images";

    //Maps real storage paths to provider path aliases
    private static String toProviderPath(String path)
    {
        // Example: a path under the files directory becomes "/app_dir/…". The files path is
        // replaced before the storage root, so a path under both gets the app_dir alias. A result
        // starting with "." gets the storage root put in front of it.
        String cleanPath = path.replace(FileHelper.getFilesPath(), "/app_dir/").replace(FileHelper.storageRootPath, "/external_storage_root/");
        if (cleanPath.startsWith(".")) cleanPath = FileHelper.storageRootPath + cleanPath.substring(1);

        DebugLog.logDebug("content", "generated provider paths " + cleanPath);
        return cleanPath;
    }

    protected static boolean initAuthority(Context context)
    {
        // Once an authority is set, later calls return at once, so the first successful call fixes
        // the authority for the process.
        if(authority.length()>0) return true;
        AppInfo.init(context);
        String appPackage = AppInfo.packageName;
        if (appPackage != null && appPackage.length()>0) {
            appId = appPackage.toLowerCase();
            authority = appId + ".provider";
            // Keeps the text after the first dot; for example, "a.b.c" gives "b.c". With no dot,
            // indexOf returns -1, so the start index is 0 and the whole id is kept.
            appSubdomain = "" + appId.substring(appId.indexOf('.') + 1);
            baseUri = android.net.Uri.parse("content://" + authority);
            DebugLog.logDebug("ContentProvider", "base authority from " + appId + " , " + authority + " , " + appSubdomain + " , " + baseUri.toString());
            return true;
        }
        DebugLog.logDebug("ContentProvider", "no app base to init authority from");
        return false;
    }

    protected static void initUriMatchers(Context context) {
        imagesUri = android.net.Uri.parse("content://" + authority + "/images");
        imagesMimeType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + appSubdomain + ".images";

        // addURI adds to the shared imageUriMatcher without clearing it, so each call registers
        // the pattern again. fileUriMatcher below is created anew instead.
        imageUriMatcher.addURI(authority, "images/*", 42);

        //Set up storage paths
        FileHelper.setupPaths(context);

        fileUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        fileUriMatcher.addURI(authority, toProviderPath(FileHelper.imagesPath) + "*", 42);
        fileUriMatcher.addURI(authority, toProviderPath(FileHelper.getFilesPath()) + "*", 42);

        fileUriMatcher.addURI(authority, toProviderPath(FileHelper.getFilesPath()) + "*/*", 42);
        fileUriMatcher.addURI(authority, toProviderPath(FileHelper.noBackupPath) + "*/*", 42);

        fileUriMatcher.addURI(authority, toProviderPath(FileHelper.storageRootPath)+"", 42);
    }

    protected StorageFile resolveImageFile(android.net.Uri uri, String mode)
    {
        String fileName = uri.getPath();
        try {

            //Strip the "/images/" prefix
            if (fileName.toLowerCase().startsWith("/images".toLowerCase())) {
                // Drops the 8 characters of "/images/", so "/images/123" becomes "123".
                fileName = fileName.substring(8);
            }
            // Example: "0" becomes "temp" and "-5" becomes "temp_5".
            if (fileName.equals("0")) fileName = "temp";
            if (fileName.startsWith("-")) fileName = "temp_" + fileName.substring(1);

            DebugLog.logDebug("Content", "Image Requested: " + fileName);

            StorageFile storageFile;
            // Paths with a slash are turned into a storage key, then expanded from aliases, then
            // checked. A plain name is opened as an image, with ".jpg" added when it is missing:
            // "123" becomes "123.jpg", while "a.JPG" is kept because the check ignores case.
            if(fileName.contains("/")) {
                fileName = StringUtil.toStorageKey(fileName, true);
                fileName = cleanProviderPath(fileName);
                // The check runs after alias expansion, so the final path is what gets tested.
                if (hasParentSegment(fileName)) {
                    DebugLog.logError("Content", "OpenFile rejected path: " + fileName);
                    return null;
                }
                storageFile = FileHelper.openFile(fileName);
            }
            else
            if(fileName.toLowerCase().endsWith(".jpg")) {
                storageFile = FileHelper.openImageFile(fileName);
            }
            else {
                storageFile = FileHelper.openImageFile(fileName + ".jpg");
            }

            DebugLog.logDebug("Content", "File Requested: " + storageFile.exists() + " " + mode + " " + storageFile.getPath());
            if (storageFile != null && storageFile.exists()) {
                return storageFile;
            }
            return null;
        } catch (Exception ex) {
            DebugLog.logError("Content", "OpenFile Error: " + fileName + " " + ex.getMessage());
            return null;
        }
    }

    //True if any segment of the path refers to a parent folder
    private static boolean hasParentSegment(String path)
    {
        // Splits on both "/" and "\", so "a\..\b" is rejected too. Only a segment that is exactly
        // ".." counts; "..a" passes.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) return true;
        }
        return false;
    }

    //Maps provider path aliases back to real storage paths
    protected String cleanProviderPath(String path)
    {
        // Example: "/app_dir/x.jpg" becomes the files path followed by "x.jpg". The replacements
        // run in this order over the whole string, and several aliases map to the storage root.
        String cleanPath = path.replace("/app_dir/", FileHelper.getFilesPath()).replace("/external_storage_root/", FileHelper.storageRootPath).replace("/external_files/",FileHelper.storageRootPath).replace("/files_images/",FileHelper.joinPath(FileHelper.cachePath,FileHelper.exportsDirName)).replace("/files_app/",FileHelper.storageRootPath).replace("/cache_app/",FileHelper.cachePath);

        if (cleanPath.startsWith(".")) cleanPath = FileHelper.storageRootPath + cleanPath.substring(1);

        DebugLog.logDebug("content", "cleaned provider paths " + cleanPath);
        return cleanPath;
    }

    @Override
    public String getType(android.net.Uri uri) {
        // When neither matcher accepts the URI, its fragment is tested. If cleanProviderPath
        // changes the fragment, so it held an alias, the images MIME type is returned. Otherwise
        // an IllegalArgumentException is thrown.
        if (imageUriMatcher.match(uri) != 42 && fileUriMatcher.match(uri) != 42) {

            String path = uri.getFragment();
            if(path.equalsIgnoreCase(cleanProviderPath(path))) {
                DebugLog.logError("content", "unknown type " + uri + " " + path);
                throw new IllegalArgumentException("Unknown (type) URI " + uri);
            } else {
                return imagesMimeType;
            }
        } else {
            return imagesMimeType;
        }
    }

    @Override
    public boolean onCreate() {
        //Ensure authority generated
        initAuthority(getContext());
        // Returns true even when no authority could be built from the package name.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor result;

        StorageFile storageFile = resolveImageFile(uri, mode);
        if (storageFile == null) {
            DebugLog.logDebug("Content", "no content returned file for: " + uri);
            return null;
        } else
        if(storageFile.getName().contains("")) {
            DebugLog.logDebug("Content", "open file descriptor (rw forced): " + storageFile.getPath());
            result = storageFile.openFileDescriptor2(ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_APPEND);
        } else {
            DebugLog.logDebug("Content", "open file descriptor (mode=" + mode + "): " + storageFile.getPath());
            int resultModes = mode.equalsIgnoreCase("") ? ParcelFileDescriptor.MODE_READ_ONLY : ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_APPEND;
            result = storageFile.openFileDescriptor2(resultModes);
        }
        return result;
    }

}
