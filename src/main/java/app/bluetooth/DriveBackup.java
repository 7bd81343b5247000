/*
 * Keeps one process-wide Google Drive session and uses it to back up, list, restore and delete
 * files in the signed-in account's hidden app-data space. The sign-in paths (signIn,
 * restoreSession, onSignInResult and sign-out) all go through setAccount, which clears and then
 * rebuilds the shared static credential, Drive client and logged-in flag. The lookup, listing and
 * transfer methods read that shared drive field and fail early when it is null. Remote names are
 * the local file name with an app-specific prefix, added on upload and stripped on lookup and
 * listing. Upload, download and delete report through an optional CopyProgress whose result ends
 * as 0 or 1 and whose done() runs in a finally block.
 */
package app.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import app.cache.StorageFile;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.FileHelper2;
import com.evvinia.lib.utility.NetworkUtils;
import com.evvinia.lib.utility.RemoteFileEntry;
import com.evvinia.lib.utility.StringUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveBackup
{
    /**
     * OAuth2 credential for the drive.appdata scope, built and cleared together with drive and
     * account in setAccount.
     */
    private static GoogleAccountCredential credential;
    /**
     * Shared Drive client; null means no session, and every remote call below checks it before
     * use.
     */
    public static Drive drive;
    /**
     * Set true only as the last step of a successful setAccount; isLoggedIn checks drive and
     * account instead of this flag.
     */
    public static boolean loggedIn;
    private static GoogleSignInAccount account;
    /**
     * Upper bound for the blocking wait on silent sign-in in signIn, polled in 100 ms steps; with
     * 500 the loop checks at 0, 100, ... 500 ms and can sleep six times, about 600 ms in all.
     */
    public static int timeoutMillis = 500;
    private static Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Lazily filled by getPrefix and then reused for the life of the process.
     */
    private static String folderPrefix;

    public DriveBackup()
    {
    }

    /**
     * Requests email and the drive.appdata scope; sign-in and sign-out both build their client
     * here so they use the same options.
     */
    private static GoogleSignInClient buildSignInClient(Activity activity)
    {
        GoogleSignInOptions.Builder googleSignInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        googleSignInOptions.requestEmail();
        googleSignInOptions.requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"));
        return GoogleSignIn.getClient(activity, googleSignInOptions.build());
    }

    public static boolean isLoggedIn()
    {
        // Both fields are assigned only on the success path of setAccount, so either being null
        // means there is no usable session.
        return drive!= null && account != null;
    }
    /**
     * Always resets all four session fields first, so a null account, or one for which no
     * credential is built, leaves a consistent signed-out state. For a real account it binds the
     * credential to it, builds the Drive client against rootUrl, and records the account and flag
     * only after the client exists.
     */
    private static void setAccount(Context context, GoogleSignInAccount account)
    {
        DriveBackup.account = null;
        credential = null;
        drive = null;
        loggedIn = false;

        if (account != null)
        {
            credential =
                    GoogleAccountCredential.usingOAuth2(
                            context, Collections.singletonList("https://www.googleapis.com/auth/drive.appdata"));
            if (credential!= null)
            {
                credential.setSelectedAccount(account.getAccount());

                // The root URL comes from rootUrl, so the pref_drive_server preference redirects
                // every Drive call made through this client.
                drive = new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new com.google.api.client.json.gson.GsonFactory(), credential)
                        .setApplicationName(AppInfo.appNameFull)
                        .setRootUrl(rootUrl(context))
                        .build();

                DebugLog.logDebug("drive", "logged in: " + credential.getSelectedAccount().name);
                DriveBackup.account = account;
                loggedIn = true;
            }
        }

    }
    /**
     * The Drive service's root URL: the pref_drive_server setting (e.g. a local stand-in) when set,
     * else Google's own.
     */
    private static String rootUrl(Context context)
    {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_drive_server", "");
        // A missing preference also lands here, because the lookup defaults to an empty string.
        return StringUtil.isBlank(url) ? Drive.DEFAULT_ROOT_URL : url;
    }
    /**
     * Non-interactive: keeps an existing session, otherwise tries the account Google Sign-In last
     * cached on the device. Unlike signIn it never attempts a silent sign-in or shows any UI.
     */
    public static boolean restoreSession(Context context)
    {
        if (DriveBackup.isLoggedIn()) return true;

        var lastFallback = GoogleSignIn.getLastSignedInAccount(context);
        if (lastFallback != null)
        {
            setAccount(context, lastFallback);
            if (loggedIn) return true;
        }
        return false;
    }
    /**
     * Deletes the remote file only when its name lacks the app prefix and isUserFile rejects it.
     * Example: unprefixed "123_4.jpg" is deleted, while unprefixed "notes.txt" is kept. Returns
     * false only when that delete returned an empty id; otherwise true.
     */
    public static boolean cleanOtherFile(RemoteFileEntry fileInfo)
    {
        String name = fileInfo.name;
        DebugLog.logDebug("drive", "check other file:" + name);
        if (!hasPrefix(name) && !isUserFile(name))return !StringUtil.isBlank(deleteFile(fileInfo.docId, null));
        return true;
    }
    private static boolean isUserFile(String filename)
    {
        // The regex must match the whole name: digits, optionally an underscore and more digits,
        // then ".jpg", e.g. "42.jpg" or "42_7.jpg".
        return !filename.startsWith("main_") && !filename.matches("^[0-9]+([_][0-9]+)?\\.jpg");
    }
    /**
     * Returns an empty string when there is no session.
     */
    public static String getAccountEmail()
    {
        if (!isLoggedIn()) return "";
        return account.getEmail();
    }
    /**
     * Tries, in order: the current session, the last account cached by Google Sign-In, the account
     * still held in memory when a credential exists, and finally a silent sign-in awaited
     * synchronously. The outcome goes through setAccount. skipDriveSessionRestore skips all of
     * that. If still not signed in and allowNewLogin is set, the interactive intent is launched
     * and false is returned; that result arrives later through onSignInResult.
     */
    public static boolean signIn(Activity activity, boolean skipDriveSessionRestore, boolean allowNewLogin, boolean restorePrefsOnly)
    {
        var client = buildSignInClient(activity);

        if (!skipDriveSessionRestore)
        {
            if (isLoggedIn()) return true;

            var accountInner = GoogleSignIn.getLastSignedInAccount(activity);

            if (accountInner == null)
            {
                if (account != null && credential != null)
                {
                    DebugLog.logDebug("drive", "using last known account: " + account.getEmail());
                    accountInner = account;
                }
            }
            if (accountInner == null)
            {
                DebugLog.logDebug("drive", "attempt auto login");
                // Blocks the calling thread while polling, for up to about timeoutMillis plus one
                // step.
                Task<GoogleSignInAccount> task = client.silentSignIn();
                long waitTimeMills = 0;
                // wait for the silent sign-in in 100 ms steps until the timeout
                while (!task.isComplete() && waitTimeMills <= timeoutMillis) {StringUtil.sleepQuietly(100);waitTimeMills += 100;}

                // A task still unfinished at the timeout, or one that failed, takes the else
                // branch, and accountInner stays null.
                if (task.isSuccessful())
                {
                    accountInner = task.getResult();
                } else {DebugLog.logDebug("drive", "auto login timed out");}


                if (accountInner != null) DebugLog.logDebug("drive", "using auto login: " + accountInner.getEmail());
            }
            // A null accountInner here clears the session, so the loggedIn check decides whether
            // to go on to interactive sign-in.
            setAccount(activity, accountInner);
            if (loggedIn) return true;
        }

        if (allowNewLogin)
        {
            startSignInIntent(activity, client);
        }
        return false;
    }
    /**
     * Handles the result of the intent started by startSignInIntent. A non-OK result fails at
     * once. Otherwise it clears the session and returns true straight away. The account is
     * resolved asynchronously, and the listeners then set the session and finish copyProgress, so
     * the return value only says that resolution started.
     */
    public static boolean onSignInResult(Activity activity, int resultCode, Intent data, CopyProgress copyProgress)
    {
        if (resultCode != Activity.RESULT_OK)
        {
            if (copyProgress!= null)
            {
                copyProgress.result = 0;
                copyProgress.done();
            }
            return false;
        }
        // Clears the previous session so isLoggedIn stays false until the success listener
        // installs the new account.
        setAccount(activity, null);
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>()
                {
                    @Override
                    public void onSuccess(GoogleSignInAccount googleAccount)
                    {
                        setAccount(activity, googleAccount);
                        if (copyProgress!= null)
                        {
                            copyProgress.result = 1;
                            copyProgress.done();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception exception)
                    {
                        setAccount(activity, null);
                        DebugLog.logDebug("drive", "sign in failed:" + exception.getMessage());
                        if (copyProgress!= null)
                        {
                            copyProgress.result = 0;
                            copyProgress.message = exception.getMessage();
                            copyProgress.done();
                        }
                    }
                });
        return true;
    }

    private static void startSignInIntent(Activity activity, GoogleSignInClient client)
    {
        // The activity result comes back with request code 14021, which the host activity has to
        // recognise in order to forward the result to onSignInResult.
        activity.startActivityForResult(client.getSignInIntent(), 14021);
    }

    /**
     * Signs out of Google Sign-In asynchronously and always returns true. The local Drive session
     * is cleared only in the success listener, so after a failure the existing session is kept.
     */
    public static boolean signOut2(Activity activity, CopyProgress copyProgress)
    {
        var client = buildSignInClient(activity);
        client.signOut()
                .addOnSuccessListener(new OnSuccessListener<Void>()
                {
                    @Override
                    public void onSuccess(Void ret)
                    {
                        DebugLog.logDebug("drive", "sign out success");
                        setAccount(activity, null);
                        if (copyProgress!= null)
                        {
                            copyProgress.result = 1;
                            copyProgress.done();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener()
                {
                    @Override
                    public void onFailure(Exception exception)
                    {
                        DebugLog.logDebug("drive", "sign out failed:" + exception.getMessage());
                        if (copyProgress!= null)
                        {
                            copyProgress.result = 0;
                            copyProgress.message = exception.getMessage();
                            copyProgress.done();
                        }
                    }
                });
        return true;
    }
    /**
     * Passes ignorePrefix true, so this fixed name is searched exactly as written, without the app
     * prefix.
     */
    public static boolean hasPreferencesBackup() { return findFile("main_preferences_99.xml", true) != null;}
    /**
     * Makes up to three attempts. Each one requires wifi when a context is given, deletes existing
     * remote copies with the same prefixed name, creates the new file in appDataFolder carrying
     * the local timestamps, then fetches it back by id to confirm. Returns the new Drive id, or an
     * empty string on any failure; progress name and dest are set only on success.
     */
    public static String uploadFile(String localSrcPath, CopyProgress copyProgress, Context context)
    {
        // A throwaway progress object lets the rest of the method update it without null checks.
        if (copyProgress== null) copyProgress = new CopyProgress(0L, 0, "", null);
        copyProgress.result = 0;
        copyProgress.name = "";copyProgress.dest = "";copyProgress.message = "";
        File file;
        try
        {
            // A blank path is reported with this same message.
            if (drive == null|| StringUtil.isBlank(localSrcPath)) throw new Exception("Drive not initialised");
            if (!FileHelper.fileExists(localSrcPath)) throw new Exception("File to upload not found");

            String localFileName = FileHelper.fileNameOf(localSrcPath);
            String driveFileName = addPrefix(localFileName);
            File remoteFile = null;
            File checkedFile = null;
            var numAttempts = 3;
            for (int i= 0; i < numAttempts; ++i)
            {
                try
                {
                    // Reset at the start of each attempt so that an attempt failing halfway leaves
                    // nulls, which the checks after the loop turn into an error.
                    file = null;
                    remoteFile = null;
                    checkedFile = null;

                    if (context != null && !NetworkUtils.isWifiConnected(context))
                    {throw new Exception("no wifi connection");}

                    DebugLog.logDebug("drive", "uploading - delete previous file: " + driveFileName);
                    // remove existing copies; stop if the same id is found again
                    String lastFound = "";
                    // driveFileName is already prefixed, so findFile is told to ignore the prefix.
                    // If the same id comes back right after it was deleted, the loop stops. Trace:
                    // finds A, deletes it, finds B, deletes it, finds B again, breaks. A failing
                    // delete throws and uses up the attempt.
                    for (File memObject = findFile(driveFileName, true); memObject != null;)
                    {
                        String docId = memObject.getId();
                        if (docId.equals(lastFound)) break;
                        drive.files().delete(docId).execute();
                        memObject = findFile(driveFileName, true);
                        lastFound = docId;
                    }

                    DebugLog.logDebug("drive", "uploading file: " + localFileName + "/" + driveFileName);

                    String mimeType = "application/octet-stream";
                    // Chosen from the file name only; anything else uploads as a generic binary
                    // type.
                    if (FileHelper2.isImageFileName(localSrcPath)) mimeType = "application/image";

                    StorageFile srcStorageFile = FileHelper.openFile(localSrcPath);
                    // The content type is left null here; the type travels in the file metadata
                    // set below.
                    InputStreamContent mediaContent = new InputStreamContent(
                        null,
                        srcStorageFile.openInputStream2()
                    );
                    file = new File();
                    file.setName(driveFileName);
                    file.setMimeType(mimeType);
                    file.setCreatedTime(new DateTime(srcStorageFile.lastModified()));
                    file.setModifiedTime(new DateTime(srcStorageFile.lastModified()));
                    // Placing the file in appDataFolder keeps it in the hidden space that the
                    // drive.appdata scope grants.
                    file.setParents(Collections.singletonList("appDataFolder"));

                    remoteFile = drive.files().create(file, mediaContent)
                        .setFields("id,name,modifiedTime,createdTime")
                        .execute();



                    if (remoteFile == null) throw new Exception("no file returned from drive call " + driveFileName);

                    // sanity check
                    checkedFile = drive.files().get(remoteFile.getId())
                        .setFields("id,name,modifiedTime,size,trashed")
                        .execute();
                    // Confirms the new id can be fetched back before the upload counts as done.
                    if (checkedFile == null) throw new Exception("filecheck failed " + driveFileName);

                    DebugLog.logDebug("drive", "file checked: " + checkedFile.getName() + " " + checkedFile.getId() + " " + !checkedFile.getTrashed());
                    // The first confirmed upload ends the loop, so later attempts never run.
                    break;
                }
                catch (Exception e)
                {
                    // Every failure, including a missing wifi connection, uses up one of the three
                    // attempts; after the last, the checks below turn the nulls into an error.
                    DebugLog.logDebug("drive", "failed to create (upload) file # " + i + ": " + e.getMessage());
                    continue;
                }
            }
            // Because of the per-attempt reset, this holds whenever the final attempt failed, even
            // if an earlier one got further.
            if (remoteFile == null) throw new Exception("no file returned from drive call " + driveFileName);
            if (checkedFile == null) throw new Exception("filecheck failed " + driveFileName);

            copyProgress.name = localFileName;
            copyProgress.dest = remoteFile.getId();
            copyProgress.result = 1;
            DebugLog.logDebug("drive", "file uploaded: " + remoteFile.getName() + " " + remoteFile.getId());
            return remoteFile.getId();

        }
        catch (Exception e)
        {
            DebugLog.logDebug("drive", "failed to create (upload) file: " + e.getMessage());
            copyProgress.message = e.getMessage();
            return "";
        } finally
        {
            copyProgress.done();
        }
    }

    /**
     * A blank remoteFileId is looked up from the local file name plus the prefix. The content is
     * streamed into the local file, then the metadata is fetched again to copy the remote modified
     * time and compare sizes. Returns the remote id, or an empty string on failure.
     */
    public static String downloadFile(String localFilePath, String remoteFileId, CopyProgress copyProgress)
    {
        if (copyProgress== null) copyProgress = new CopyProgress(0L, 0, "", null);
        copyProgress.result = 0;
        copyProgress.name = "";copyProgress.dest = "";copyProgress.message = "";
        try
        {
            if (drive == null|| StringUtil.isBlank(localFilePath)) throw new Exception("Drive not initialised");
            if (StringUtil.isBlank(remoteFileId)) remoteFileId = getFileId(localFilePath);

            StorageFile localStorageFile = FileHelper.openFile(localFilePath);
            // try-with-resources closes the stream before the existence and size checks, so length
            // reflects every byte written.
            try (OutputStream outputStream = localStorageFile.openOutputStream2())
            {
                drive.files().get(remoteFileId).executeMediaAndDownloadTo(outputStream);
            }
            if (!localStorageFile.exists()) throw new Exception("failed to write output stream");

            RemoteFileEntry fileInfo;
            File file = drive.files().get(remoteFileId)
                .setFields("id,name,modifiedTime,size")
                .execute();

            // apply the remote modified time to the downloaded file
            long modifiedTime = 0;
            if (file.getModifiedTime() == null) DebugLog.logDebug("drive", "!!warning!! modifiedTime not returned for file " + file.getName());
            else modifiedTime = file.getModifiedTime().getValue();
            // Zero means the time was not reported, and the local file then keeps the timestamp
            // from the write.
            if (modifiedTime != 0) localStorageFile.setLastModified2(modifiedTime);

            long remoteSize = file.getSize();
            long localSize = localStorageFile.length();
            // A mismatch is an error unless the remote size is 0, which is treated as not
            // reported. Example: 1024 local vs 1000 remote throws; 1024 vs 0 only logs a warning.
            if(remoteSize != localSize)
            {
                if (remoteSize!= 0) throw new Exception("downloaded size differs " + localSize + " vs " + remoteSize);
                else DebugLog.logDebug("drive", "!!warning!! size not returned for file " + file.getName());
            }
            // The converted entry is used only for the log line below.
            fileInfo = toFileInfo(file, false);
            DebugLog.logDebug("drive", "file downloaded: " + fileInfo.toString());
            copyProgress.result = 1;
            return remoteFileId;

        }
        catch (Exception e)
        {
            DebugLog.logDebug("drive", "failed to create (download) file: " + e.getMessage());
            copyProgress.message = e.getMessage();
            return "";
        } finally
        {
            copyProgress.done();
        }
    }

    /**
     * Looks up the local file name with the app prefix; returns null when nothing matches or the
     * lookup fails.
     */
    public static String getFileId(String localFilePath)
    {
        File file = findFile(localFilePath, false);
        if (file == null) return null;

        String id = file.getId();
        return id;
    }
    /**
     * Lists only prefixed files and deletes each one. Wifi is rechecked before every delete, and
     * losing it aborts the rest by throwing. A single failed delete only returns an empty id,
     * which is ignored here.
     */
    public static void deleteAllFiles(Context context) throws Exception
    {
        var fileList = listFiles(null);
        for (int i = 0; i <fileList.size(); ++i)
        {
            if (context != null && !NetworkUtils.isWifiConnected(context))
            {throw new Exception("no wifi connection");}
            deleteFile(fileList.get(i).docId, null);
        }
    }
    /**
     * Searches appDataFolder for a non-trashed file with exactly this name, taken from the path's
     * file-name part. The prefix is added unless ignorePrefix is set, in which case the name is
     * used as given. Returns the first match, or null when there is none, no session, or any
     * error.
     */
    private static File findFile(String localFilePath, boolean ignorePrefix)
    {
        String localFileName = FileHelper.fileNameOf(localFilePath);
        String driveFileName = addPrefix(localFileName);
        if (ignorePrefix) driveFileName = localFileName;
        FileList result;
        try
        {
            if (drive == null) throw new Exception("Drive not initialised");

            String q = "trashed = false and name = " + StringUtil.sqlQuote(driveFileName);

            result = drive.files().list()
                .setSpaces("appDataFolder")
                .setQ(q)
                .setFields("files(id,name,size,modifiedTime,mimeType,trashed)")
                .execute();

            if (result == null || result.size() == 0)
            {
                DebugLog.logDebug("drive", "file (list) not found: " + driveFileName);
                return null;
            }

            List<File> files = result.getFiles();
            if (files == null || files.size() == 0)
            {
                DebugLog.logDebug("drive", "file not found (no results): " + driveFileName);
                return null;
            }

            // No ordering is requested, so when duplicates exist the order Drive returns decides
            // which one is used.
            return files.get(0);
        } catch (Exception e)
        {
            DebugLog.logDebug("drive", "failed to find file: " + driveFileName + ": " + e.getMessage());
            return null;
        }
    }
    public static RemoteFileEntry findFileInfo(String localFilePath)
    {
        File file = findFile(localFilePath, false);
        if (file == null) return null;

        return toFileInfo(file, false);
    }
    /**
     * The prefix is stripped unless preserveFullName is set. lastModified keeps its default when
     * Drive omits the time. The mimeType field receives the name's extension from
     * FileHelper.extensionOf.
     */
    private static RemoteFileEntry toFileInfo(File file, boolean preserveFullName)
    {
        RemoteFileEntry fileInfo = new RemoteFileEntry();
        String name = file.getName();
        if (!preserveFullName) name = stripPrefix(name);
        fileInfo.name = name;
        fileInfo.docId = file.getId();
        if (file.getModifiedTime() != null) fileInfo.lastModified = file.getModifiedTime().getValue();
        fileInfo.length = file.getSize();
        fileInfo.mimeType = FileHelper.extensionOf(fileInfo.name);

        return fileInfo;
    }
    /**
     * Only prefixed files; the filter is a regex, or blank for all.
     */
    public static List<RemoteFileEntry> listFiles(String fileFilter)
    {
        return listFilesFiltered(fileFilter, false);
    }
    /**
     * Pages through appDataFolder 1000 entries at a time. Without force, only names carrying the
     * prefix are kept, and they are returned stripped. With force, every non-trashed file is kept
     * under its full name. fileFilter must match the whole stripped name; a blank filter keeps
     * everything. Any error returns null, so partial pages are discarded.
     */
    public static List<RemoteFileEntry> listFilesFiltered(String fileFilter, boolean force)
    {
        List<File> files;
        List<RemoteFileEntry> returnedFiles = new ArrayList<>();
        FileList result;
        try
        {
            if (drive == null) throw new Exception("Drive not initialised");
            // A non-blank seed so the loop runs at least once; the first request sends no token
            // because c is 0.
            String nextPageToken = "x";
            String q = "";
            if (!force) q = "trashed = false and name contains " + StringUtil.sqlQuote(getPrefix());
            else q = "trashed = false";
            Drive.Files.List listReq = drive.files().list()
                .setSpaces("appDataFolder")
                .setPageSize(1000)
                .setQ(q)
                .setFields("files(id,name,size,modifiedTime,mimeType,trashed),nextPageToken");
            int c = 0;
            while (!StringUtil.isBlank(nextPageToken))
            {
                // Page tokens are sent only from the second request on.
                if (c!= 0) listReq.setPageToken(nextPageToken);
                result = listReq.execute();
                if (result == null) throw new Exception("list not returned");


                files = result.getFiles();
                if (files == null)
                {
                    files = new ArrayList<File>();
                    DebugLog.logDebug("drive", "no files in this page");
                }
                // A null or blank token from Drive ends the loop after this page.
                nextPageToken = result.getNextPageToken();

                DebugLog.logDebug("drive", "list found * " + files.size() + " >>" + (nextPageToken == null ? "null" : nextPageToken));


                for (int i = 0; i < files.size(); i++)
                {
                    File file = files.get(i);
                    // Trashed entries are skipped here as well as in the query.
                    if (file.getTrashed()) continue;
                    String name = file.getName();
                    if (hasPrefix(name) || force)
                    {
                        String strippedName = stripPrefix(name);
                        // Example: for an entry named with the prefix followed by
                        // "main_preferences_99.xml", the filter "main_.*" is tested against
                        // "main_preferences_99.xml" and matches.
                        if (StringUtil.isBlank(fileFilter) || strippedName.matches(fileFilter))
                        {
                            returnedFiles.add(toFileInfo(file, force));
                        }
                    }
                }
                c++;
            }
            DebugLog.logDebug("drive", "listed files * " + returnedFiles.size() + " , pages:" + c);

            return returnedFiles;

        } catch (Exception e)
        {
            DebugLog.logDebug("drive", "failed to list files: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns 0 when there is no session, the file is not found, or the time was not reported.
     */
    public static long getModifiedTime(String localFileName)
    {
        if (!isLoggedIn()) return 0;
        var fileInfo = findFileInfo(localFileName);
        if (fileInfo == null) return 0;
        return fileInfo.lastModified;
    }
    //****************************************************************************************************
    // prefix methods
    //****************************************************************************************************
    private static String addPrefix(String fileName) { return getPrefix() + fileName; }
    /**
     * Removes the prefix only from the start; names without it come back unchanged.
     */
    private static String stripPrefix(String fileName)
    {
        String prefix = getPrefix();
        if (fileName.startsWith(prefix)) return fileName.substring(prefix.length());
        return fileName;
    }

    /**
     * App title lower-cased, with "library" removed and an underscore added, computed once.
     * Example: "MyLibrary" becomes "mylibrary", then "my", giving "my_".
     */
    private static String getPrefix()
    {
        if (folderPrefix == null) folderPrefix = (AppInfo.appTitle.toLowerCase().replace("library","") + "_");
        return folderPrefix;
    }
    private static boolean hasPrefix(String fileName) { return fileName.startsWith(getPrefix()); }

    /**
     * The argument goes straight to files().delete, so it must be a Drive file id. Returns that id
     * on success, or an empty string when there is no session, the argument is blank, or the call
     * fails.
     */
    public static String deleteFile(String driveFileIdOrPath, CopyProgress copyProgress)
    {
        if (copyProgress== null) copyProgress = new CopyProgress(0L, 0, "", null);
        copyProgress.result = 0;
        copyProgress.name = "";copyProgress.dest = "";copyProgress.message = "";
        try
        {
            if (drive == null|| StringUtil.isBlank(driveFileIdOrPath)) throw new Exception("Drive not initialised");
            drive.files().delete(driveFileIdOrPath).execute();
            DebugLog.logDebug("drive", "file deleted: " + driveFileIdOrPath);
            copyProgress.result = 1;
            return driveFileIdOrPath;

        }
        catch (Exception e)
        {
            DebugLog.logDebug("drive", "failed to delete file: " + e.getMessage());
            copyProgress.message = e.getMessage();
            return "";
        } finally
        {
            copyProgress.done();
        }
    }


}
