/*
 * Runs transfers between two devices: sending a backup, restoring a received or stored backup,
 * copying shelves, syncing items and asking the other device to restore. It also answers the
 * matching requests from the other device over ConnectionManager's command channel. Public start
 * methods pass an action code to startAction, which runs runAction on a new thread; runAction
 * resets shared state, opens a ShelfSyncManager session, dispatches to the worker and ends in
 * finishAction. Commands are text with a prefix and ']=]'-separated fields: outgoing requests go
 * through exchangeMessage, which sends one and waits for a given reply prefix, while incoming text
 * reaches handleMessage2 on the main looper, which feeds file and item lists into the session and
 * starts a thread for each remote request. State is shared through static fields (the session,
 * actionState and actionStep, transferActive and the listEnds counter), and init must run first
 * because it sets the context the session is built from.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.FileHelper2;
import com.evvinia.lib.utility.RemoteFileEntry;
import com.evvinia.lib.utility.StringUtil;
import app.bluetooth.ConnectionManager;
import app.bluetooth.DeviceInfo;
import app.bluetooth.EventNotifier;
import app.cache.StorageFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

    public class ConnectManager {
        /**
         * Application context stored by init; ensureSession, the exporters, BackupManager and
         * runImport all take it, so nothing here works before init has run.
         */
        private static Context context;
        /**
         * Created lazily by ensureSession and dropped in finishAction. Its stopRequested flag is
         * the shared stop signal: stopAction and an incoming rem-err set it, and every worker loop
         * checks it after each step and throws "Action Stopped".
         */
        private static ShelfSyncManager session;
        /**
         * Value returned by AppPrefs.getSettingsFile in init, passed to each BackupManager built
         * in sendBackup and applyRestore.
         */
        private static String shelfId = "";
        private static BackupManager backupManager;
        /**
         * Action code set through setAction: 100, 200, 250, 300, 400 or 500 from runAction, 1 when
         * the other device announces activity, 2 when it reports a finish; resetAction returns it
         * to 0, and isActive reads it.
         */
        public static int actionState = 0;
        /**
         * Sub-step set by setSubAction, such as 101 to 104 in sendBackup; runAction ends with 2 on
         * success and 3 on failure, which isActive treats as finished.
         */
        public static int actionStep = 0;
        /**
         * Name of the shelf currently being copied by copyShelfData; runAction clears it at the
         * start of every action.
         */
        public static String currentFileName = "";
        /**
         * While true, every progress message handled in handleMessage2 is also sent to the other
         * device through sendProgress, so the requesting side can show this side's progress.
         */
        private static boolean transferActive;
        @SuppressLint("HandlerLeak")
        private static Handler uiHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg){
                try {
                    handleMessage2((CopyProgress) msg.obj);
                } catch (Exception ex){
                    DebugLog.logDebug("CONNECT MANAGER", "message handler error: " + ex.getMessage());
                }
            }
        };
        /**
         * Outgoing events for the app side go through messenger, as notify with a code or as
         * dispatch of a received CopyProgress; setHandler gives it a new receiving handler.
         */
        private static EventNotifier messenger = new EventNotifier(uiHandler);


        /**
         * Handles every shelf in the list in turn: exports its items to one XML file, sends that
         * file, optionally sends item images that are new or changed, then asks the other device
         * to import and waits for its end reply. Any failure throws, so runAction records the
         * error and ends with sub-step 3.
         */
        private static void copyShelfData(String shelves, Boolean deDuplicate, Boolean bringImages) throws Exception {
            List<Long> itemIds = new ArrayList<Long>();
            long shelfId;
            String shelf = shelves;
            DebugLog.logDebug("connect", "copy shelf " + shelves + " img: " + bringImages + " deDup:" + deDuplicate);
            // The remote listing fills session.remoteFiles, which the image loop compares against;
            // without it the action cannot continue.
            if (listRemoteFiles() == false) {throw new Exception("cannot list files on other device");}
            String imagesDir = FileHelper.imagesPath;
            // The image loop below looks up names in session.localFiles after this folder is
            // prepared, and only when images are wanted.
            if (bringImages) {session.prepareFolder(imagesDir);}

            // the list holds "id,name," pairs
            while (shelf.length() > 0){
                // The list is read as id, name pairs. For "12,Books,34,Music" the first pass takes
                // shelfId 12 and name "Books" leaving "34,Music"; the second takes 34 and "Music",
                // finds no further comma and empties the list. An id with no comma after it makes
                // substring throw, which ends the action as an error.
                int p = shelf.indexOf(",");
                shelfId = Long.parseLong(shelf.substring(0, p));
                shelf = shelf.substring(p + 1);
                p = shelf.indexOf(",");
                if (p < 0) {
                    currentFileName = shelf;
                    shelf = "";
                } else {
                    currentFileName = shelf.substring(0, p);
                    shelf = shelf.substring(p + 1);                    
                }

                setSubAction(401);
                DebugLog.logDebug("Copy Shelf", "copying " + shelf + " = " + shelfId);
                itemIds.clear();
                ShelfExporter.collectShelfItemIds(context, itemIds, shelfId);
                DebugLog.logDebug("Copy Shelf", "copy * " + itemIds.size());
                // A shelf without items sends nothing and asks for no import; the loop moves on to
                // the next pair.
                if (itemIds.size() == 0){continue;}
                // 10208 is also the code handleMessage2 handles by copying done and total into
                // ConnectionManager's progress, so export progress shows there.
                CopyProgress progress = new CopyProgress(0, 10208, "", uiHandler);
                // Every shelf uses the same file name, so each export replaces the previous one
                // only after that one has been imported on the other side.
                String database = ConnectionManager.GetSubFolderPath() + "remotebackup_shelf.xml";
                ExportRequest options = new ExportRequest();
                options.formatType = 3;
                options.fileType = 3;
                options.exportMethod = 0;
                options.exportPath = database;
                // When a step fails while a stop has been requested, the error is reported as
                // "Action Stopped" instead of the step's own message; every worker in this class
                // follows this pattern.
                if (!ShelfExporter.writeExportFile(context, options, database, itemIds, progress, null)) {
                    if (session.stopRequested){throw new Exception("Action Stopped");};
                    throw new Exception("Cannot export shelf data");
                }

                setSubAction(402);
                if (ConnectionManager.sendFile("remotebackup_shelf.xml", database, false) == false) {
                    if (session.stopRequested){throw new Exception("Action Stopped");};
                    throw new Exception("Cannot copy file");
                };
                if (bringImages) {
                    setSubAction(403);
                    int n = itemIds.size();
                    // Progress is set per image below with progressEnabled off and turned back on
                    // after the loop.
                    ConnectionManager.progressEnabled = false;
                    ConnectionManager.updateProgress(0, n);
                    ConnectionManager.progressText = "";

                    int x;
                    // The loop counts down over the ids while reporting n-1-x as done: with n = 3,
                    // x takes 2, 1, 0 and progress shows 0, 1, 2 of 3.
                    for (x = n - 1; x >= 0; x--) {
                        ConnectionManager.updateProgress(n - 1 - x, n);

                        String filename = itemIds.get(x) + ".jpg";
                        RemoteFileEntry fileData1 = findByName(session.localFiles, filename);
                        RemoteFileEntry fileData2 = findByName(session.remoteFiles, filename);
                        // Matching entries are removed from both lists so that a later shelf
                        // holding the same item does not compare or send its image again.
                        if (fileData1 != null){session.localFiles.remove(fileData1);}
                        if (fileData2 != null){session.remoteFiles.remove(fileData2);}
                        // An image is sent only if it exists locally and the remote copy is
                        // missing, has another length, or is older. Local 2048 bytes at time 500
                        // against remote 2048 at 400 is sent; against remote 2048 at 600 it is
                        // skipped.
                        if ((fileData1 != null) && ((fileData2 == null) ||
                                ((fileData2.length != fileData1.length) ||
                                        (fileData1.lastModified > fileData2.lastModified)))) {
                            // Names are put in front of progressText, so the most recent file is
                            // shown first.
                            ConnectionManager.progressText = fileData1.name + " " + ConnectionManager.progressText;
                            if (ConnectionManager.sendFile(fileData1.name, imagesDir + fileData1.name, false) == false) {
                                if (session.stopRequested){throw new Exception("Action Stopped");}
                                throw new Exception("Cannot copy file");
                            }
                        }
                        // 14018 is notified once per item, whether its image was sent or skipped.
                        messenger.notify(14018, null);
                        if (session.stopRequested){throw new Exception("Action Stopped");};
                    }

                    ConnectionManager.progressEnabled = true;
                }
                ConnectionManager.updateProgress(0, 0);
                ConnectionManager.progressText = "";
                setSubAction(404);
                // Two flag digits follow the prefix, de-duplicate then images, so
                // "rem-imp-sta]=]10" asks for de-duplication without images. runImport on the
                // other side reads them by position and replies with rem-imp-end]=] when done or
                // rem-err]=] on failure.
                String r = exchangeMessage("rem-imp-sta]=]" + (deDuplicate ? "1":"0")+ (bringImages ? "1":"0"), "rem-imp-end]=]", 90);
                if ((r == null) || (r.length() == 0)) {throw new Exception("Remote import failed");}
            }

        }



    /**
     * Pulls the preferences backup, the database backup and, if asked, the images from the other
     * device into the "restore" subfolder, then applies them with applyRestore. A file that
     * already exists there with the same length and is not older than the remote copy is not
     * received again.
     */
    private static void restoreRemoteBackup(Boolean restoreData, Boolean restoreImages) throws Exception {
        // The subfolder is switched before listing, so GetSubFolderPath and every received file
        // use the restore folder.
        selectSubFolder("restore");
        if (listRemoteFiles() == false) {throw new Exception("cannot list files on other device");}
        int x;
        String path = ConnectionManager.GetSubFolderPath();
        session.loadRemoteList(path);
        RemoteFileEntry fileTemp1 = findByName(session.localFiles, "remotebackup_preferences.xml");
        RemoteFileEntry fileTemp2 = findByName(session.remoteFiles, "remotebackup_preferences.xml");
        // The remote preferences backup is required; without it the restore stops before anything
        // is received.
        if (fileTemp2 == null) {throw new Exception("remote preferences backup not found");}
        session.remoteFiles.remove(fileTemp2);
        if (fileTemp1 != null) {session.localFiles.remove(fileTemp1);}
        // Example: local 4096 bytes at time 900 and remote 4096 at 800 counts as already
        // transferred; remote at 950, or 4100 bytes, is received again.
        if ((fileTemp1 != null) &&
                (fileTemp1.length == fileTemp2.length) &&
                (fileTemp1.lastModified >= fileTemp2.lastModified)) {
            ConnectionManager.logMessage("Preferences already transferred");
        } else {
            setSubAction(202);
            if (ConnectionManager.receiveFile("remotebackup_preferences.xml", false) == false) {
                if (session.stopRequested){throw new Exception("Action Stopped");};
                throw new Exception("Cannot copy file");
            };
            if (session.stopRequested){throw new Exception("Action Stopped");};
        }

        fileTemp1 = findByName(session.localFiles, "remotebackup_main.db");
        fileTemp2 = findByName(session.remoteFiles, "remotebackup_main.db");
        if (fileTemp2 == null) {throw new Exception("remote database backup not found");}
        session.remoteFiles.remove(fileTemp2);
        if (fileTemp1 != null) {session.localFiles.remove(fileTemp1);}
        if ((fileTemp1 != null) &&
                    (fileTemp1.length == fileTemp2.length) &&
                    (fileTemp1.lastModified >= fileTemp2.lastModified)) {
            ConnectionManager.logMessage("Database already transferred");
        } else {
            setSubAction(201);
            // Progress of the database transfer is also sent to the other device while this is
            // set; after a failed receive it stays set until finishAction clears it.
            transferActive = true;
            if (ConnectionManager.receiveFile("remotebackup_main.db", false) == false) {
                if (session.stopRequested){throw new Exception("Action Stopped");};
                throw new Exception("Cannot copy file");
            };
            transferActive = false;
            if (session.stopRequested){throw new Exception("Action Stopped");};
        }

        ArrayList<RemoteFileEntry> imageEntries = new ArrayList<RemoteFileEntry>();
        if (restoreImages) {
            setSubAction(203);
            int n = session.remoteFiles.size();
            ConnectionManager.progressEnabled = false;
            ConnectionManager.updateProgress(0, n);
            ConnectionManager.progressText = "";

            // Every remote entry is taken off the list together with its local match. Names that
            // are not image names, or that contain a path separator or are "." or "..", are
            // skipped and never received, so only plain image names go into imageEntries.
            for (x = n - 1; x >= 0; x--) {
                ConnectionManager.updateProgress(n - 1 - x, n);
                RemoteFileEntry fileData1 = session.remoteFiles.get(x);
                session.remoteFiles.remove(fileData1);
                fileTemp2 = findByName(session.localFiles, fileData1.name);
                if (fileTemp2 != null){session.localFiles.remove(fileTemp2);}
                if (!FileHelper2.isImageFileName(fileData1.name) || !isPlainFileName(fileData1.name)){continue;}
                imageEntries.add(fileData1);
                // An image is received when there is no local copy, the lengths differ, or the
                // remote copy is newer.
                if ((fileTemp2 == null) ||
                        ((fileTemp2.length != fileData1.length) ||
                                (fileData1.lastModified > fileTemp2.lastModified))) {
                    ConnectionManager.progressText = fileData1.name + " " + ConnectionManager.progressText;
                    if (ConnectionManager.receiveFile(fileData1.name, false) == false) {
                        if (session.stopRequested){throw new Exception("Action Stopped");};
                        throw new Exception("Cannot copy file");
                    }
                }
                if (session.stopRequested){throw new Exception("Action Stopped");};;
                messenger.notify(14018, null);
            }

            // After the loop session.localFiles holds only local entries that had no remote
            // counterpart, and the image ones among them are deleted from the restore folder so it
            // holds the same images as the other device.
            for (x = 0; x < session.localFiles.size(); x++) {
                fileTemp2 = session.localFiles.get(x);
                if (FileHelper2.isImageFileName(fileTemp2.name)) {FileHelper.deleteFileIn(path, fileTemp2.name);} // Delete Orphan
            }
        }
        applyRestore(false, path, restoreData, restoreImages, imageEntries);
    }

    /**
     * Applies a backup in path to this device: the data from the database and preferences files,
     * and the images in imageEntries copied into the images folder. alreadySet is true when this
     * device restores on the other's request: sub-steps are then not changed, act-alive is sent
     * before each part instead, and progress is sent back after each image.
     */
    private static void applyRestore(Boolean alreadySet, String path, boolean restoreData, boolean restoreImages, ArrayList<RemoteFileEntry> imageEntries) throws Exception {
        if (restoreData) {
            if (!alreadySet) {setSubAction(204);}
            else {ConnectionManager.sendCommand("act-alive]=]");}
            backupManager = new BackupManager(context, shelfId);
            backupManager.h = uiHandler;
            boolean status;
            try {
                // Restoring from a copy, which the finally block deletes whether or not the
                // restore succeeds, leaves remotebackup_main.db in place for the length and date
                // check of the next transfer.
                if (FileHelper.copyFileFallback(path, path, "remotebackup_main.db", "remoterestore_main.db", true) == false) {throw new Exception("Cannot create restore db");}
                DebugLog.logDebug("RESTORE", "Restore from " + path + " for " + "remoterestore" + "_main.db, " + "remotebackup" + "_preferences.xml");
                status = backupManager.restoreFromFolder(path, "remoterestore" + "_main.db", "remotebackup" + "_preferences.xml", false);
                if (!status) {throw new Exception("restore error");}
                if (session.stopRequested) {throw new Exception("Action Stopped");}
            } finally {
                try {FileHelper.deleteFileIn(path, "remoterestore" + "_main.db");} catch (Exception ex){}
            }
        }
        if (restoreImages) {
            if (!alreadySet) setSubAction(205);
            else ConnectionManager.sendCommand("act-alive]=]");
            String destination = FileHelper.imagesPath;
            session.prepareFolder(destination);
            // The entries of the images folder are kept in localFiles2 for comparison, and
            // session.localFiles is replaced by the images to restore.
            ArrayList<RemoteFileEntry> localFiles2 = new ArrayList<RemoteFileEntry>(session.localFiles);
            session.localFiles.clear();
            session.localFiles.addAll(imageEntries);
            int count = 0;
            int n = session.localFiles.size();
            int x;
            ConnectionManager.progressEnabled = false;
            ConnectionManager.updateProgress(0, n);
            ConnectionManager.progressText = "";

            // Entries copied below are removed from session.localFiles at index x; counting down
            // keeps the indexes still to be visited valid.
            for (x = n - 1; x >= 0; x--) {
                ConnectionManager.updateProgress(n - 1 - x, n);
                RemoteFileEntry fileData1 = session.localFiles.get(x);
                RemoteFileEntry fileData2 = findByName(localFiles2, fileData1.name);
                if (fileData2 != null)
                    localFiles2.remove(fileData2);
                if (FileHelper2.isImageFileName(fileData1.name) && isPlainFileName(fileData1.name)) {
                    count++;
                    // An image is copied when the images folder has no match, the lengths differ,
                    // or the backup copy is newer; equal length with an older or equal backup copy
                    // is left as it is.
                    if ((fileData2 == null) ||
                            ((fileData2.length != fileData1.length) ||
                                    (fileData1.lastModified > fileData2.lastModified))) {
                        session.localFiles.remove(fileData1);
                        ConnectionManager.progressText = ConnectionManager.progressText +" "+ fileData1.name;
                        if (FileHelper.copyFileFallback(path, destination, fileData1.name, fileData1.name, true) == false) {
                            if (session.stopRequested){throw new Exception("Action Stopped");};
                            throw new Exception("Cannot copy file");
                        }
                    }

                    messenger.notify(14018, "");
                    if (alreadySet){sendProgress();};
                    if (session.stopRequested){throw new Exception("Action Stopped");};
                }
            }

            // Orphans are deleted only if at least one valid image name was seen, so a backup
            // without images never empties the images folder.
            if (count > 0) {
                for (x = 0; x < localFiles2.size(); x++) {
                    RemoteFileEntry fileTemp2 = localFiles2.get(x);
                    if (FileHelper2.isImageFileName(fileTemp2.name)) {
                        DebugLog.logDebug("Restore", "remove image: " + fileTemp2.name);
                        FileHelper.deleteFileIn(destination, fileTemp2.name);
                    } // Delete Orphan
                }
            }
        }
    }

    /**
     * Restores from a local subfolder named by folder, without any transfer: every image-named
     * entry found there becomes the restore list, and applyRestore filters it again with
     * isPlainFileName.
     */
    private static void restoreOther(Boolean restoreData, Boolean restoreImages, String folder) throws Exception {
        DebugLog.logDebug("RESTORE OTHER", "method=" + ConnectionManager.method);
        selectSubFolder(folder);
        String path = ConnectionManager.GetSubFolderPath();
        session.loadRemoteList(path);
        ArrayList<RemoteFileEntry> imageEntries = new ArrayList<RemoteFileEntry>();

        for (int x = session.localFiles.size()-1; x >= 0; x--) {
            RemoteFileEntry fileTemp = session.localFiles.get(x);
            if (FileHelper2.isImageFileName(fileTemp.name)){imageEntries.add(fileTemp);}
        }

        applyRestore(false, path, restoreData, restoreImages, imageEntries);
    }

    /**
     * Two-way item sync. The remote item list is fetched, the session builds a list of
     * differences, and each difference is then handled by fetching, pushing, relabelling or
     * deleting an item.
     */
    private static void syncItems(int phases, boolean bringAllItems) throws Exception {
            ConnectionManager.progressEnabled = false;
            ConnectionManager.updateProgress(0, 0);
            ConnectionManager.progressText = "";
            String path = ConnectionManager.GetSubFolderPath();
            DebugLog.logDebug("Sync", "get items "+phases+","+bringAllItems);
            // queryItems waits for the other device's rem-its-* lines, which handleMessage2 feeds
            // into the session before prepareItems runs.
            boolean status = queryItems(bringAllItems);
            if (status == false){
                if (session.stopRequested){throw new Exception("Action Stopped");};
                throw new Exception("Cannot query items");
            }
            setSubAction(501);
            session.prepareItems(bringAllItems);
            // low four bits hold the conflict mode, higher bits the update flags
            int conflictMode = phases % 16; phases -= conflictMode;
            boolean updateLocalLabel = (phases&16) != 0;
            boolean updateSiteLabel = (phases&32) != 0;
            boolean updateLocalImage = (phases&64) != 0;
            boolean updateSiteImage = (phases&128) != 0;

            ArrayList<SyncDiff> diffList = session.buildSyncList(bringAllItems, false);
            if (diffList == null) {throw new Exception("Sync failed");}
            if (session.stopRequested){throw new Exception("Action Stopped");};
            // syncDiffs takes the site label flag before the local label flag, the reverse of the
            // order in which they are derived above.
            session.syncDiffs(diffList, "", conflictMode, updateSiteLabel, updateLocalLabel, updateLocalImage, updateSiteImage, bringAllItems, false);
            int n = diffList.size();
            ConnectionManager.progressEnabled = false;
            ConnectionManager.updateProgress(0, n);
            ConnectionManager.progressText = "";
            setSubAction(502);
            // 14018 is notified every step diffs, with step = n / 200 held between 1 and 10: n =
            // 50 gives 1, n = 1000 gives 5 and n = 5000 gives 10.
            int step = n / 200;
            if (step < 1){step = 1;}
            if (step > 10){step = 10;}

            for (int x = 0; x < n; x++) {
                SyncDiff data = diffList.get(x);
                ConnectionManager.updateProgress(x, n);
                ConnectionManager.progressText = data.getPath() + "\n" + ConnectionManager.progressText;
                if (x % step == 0){messenger.notify(14018, null);}

                // The checks are not exclusive, so one diff can be fetched and also pushed. Code
                // 11 in either action field fetches the remote item, 13 relabels locally, 12 in
                // either field pushes to the remote, and 14 asks the remote to handle a deletion.
                if ((data.action == 11) ||
                        ((data.indicatorAction == 11))) {
                    // The second field is the bringAllItems flag; handleGetItem on the other side
                    // reads it as its copy-image flag, and its reply is passed whole to
                    // applyRemoteItem.
                    String r = exchangeMessage("rem-gti-sta]=]" + data.remoteFile.id+ "]=]"+(bringAllItems? "1" : "0")+"]=]", "rem-gti-end]=]", 45);
                    if (session.stopRequested){throw new Exception("Action Stopped");};
                    if ((r == null) || (r.length() == 0)) {throw new Exception("Remote get item failed");}
                    session.applyRemoteItem(data, false, r, bringAllItems, false, path);
                }
                if (data.action == 13) {
                    String subPath = "";
                    // The remote item's modified value is used as the sub-path, or an empty string
                    // when there is no remote item.
                    if (data.remoteFile != null) {subPath = data.remoteFile.modified;}
                    session.updateItemLabel(data.localFile.id, subPath);
                }

                if ((data.action == 12) ||
                        (data.indicatorAction == 12)) {
                    updateRemoteItem(data);
                }

                if (data.action == 14) {
                    String subPath = "";
                    if (data.localFile != null) {subPath = data.localFile.modified;}
                    // The other device answers this with handleDeleteItems, which calls
                    // updateItemLabel with the sub-path and replies with rem-dit-end]=].
                    deleteRemoteItem(data.remoteFile.id, subPath);
                }

                if (session.stopRequested){throw new Exception("Action Stopped");};
            }
            ConnectionManager.progressEnabled = true;
    }


    /**
     * Sends this device's backup, then asks the other device to restore its data and waits up to
     * 120 for rem-res-dfi]=], then, when images were asked for, to restore images and waits up to
     * 90 for rem-res-ifi]=]. The other side does this in runRestoreSend.
     */
    private static void requestRemoteRestore(Boolean restoreData, Boolean restoreImages) throws Exception {
        sendBackup(restoreData, restoreImages);
        if (session.stopRequested){throw new Exception("Action Stopped");};
        setSubAction(351);
        String r = exchangeMessage("rem-res-dat]=]", "rem-res-dfi]=]", 120);
        if ((r == null) || (r.length() == 0)) {throw new Exception("No response from restore");}
        if (session.stopRequested){throw new Exception("Action Stopped");};

        if (restoreImages == true) {
            setSubAction(352);
            r = exchangeMessage("rem-res-img]=]", "rem-res-ifi]=]", 90);
            if ((r == null) || (r.length() == 0)) {throw new Exception("No response from restore");}
        }
    }


    /**
     * Sends one command and waits for a reply starting with response. It returns that reply
     * (prefix included, which updateRemoteItem strips) or "" on any failure, with the error stored
     * through setError. pauseConnection runs after every call, whatever the result.
     */
    public static String exchangeMessage(String command, String response, long timeout) {
        String r = "";
        try {
            if (!ConnectionManager.enableTrace()) {throw new Exception("No Connection");}
            // With syncTimeout set every wait is doubled, so a timeout of 45 becomes 90.
            if (ShelfSettings.syncTimeout){timeout *= 2;}
            ConnectionManager.sendCommand(command);
            r = ConnectionManager.waitForTrace(response, false, timeout);
            if (r.length() == 0) {throw new Exception("No message response");}
        } catch (Exception ex) {
            ConnectionManager.setError(ex);
            return "";
        } finally {
            ConnectionManager.pauseConnection();
        }
        return r;
    }


        private static void sendProgress() {
            // Format is "rem-prg]=]<bytesDone>[!]<bytesTotal>", which handleMessage2 on the other
            // side parses back into updateProgress.
            ConnectionManager.sendCommand("rem-prg]=]" + ConnectionManager.bytesDone + "[!]" + ConnectionManager.bytesTotal);
        }


        /**
         * Runs on its own thread so that handleMessage2 returns to the main looper at once.
         */
        private static void listFilesAsync() {
            new Thread(new Runnable(){

                @Override
                public void run() {
                    runFileList();
                }
            }).start();
        }

        static void runFileList() {
            sendFileList();
        }

        /**
         * Answers rem-lst-get]=] with a start line holding the count, one line per file as
         * "name[!]length[!]lastModified", and an end line. With no subfolder path nothing is sent
         * and the requester waits until its timeout.
         */
        private static void sendFileList() {
            try {
                ensureSession();
                String path = ConnectionManager.GetSubFolderPath();
                if ((path == null) || (path.length() == 0)) return;
                String[] names = FileHelper.listNames(path);
                    ConnectionManager.sendCommand("rem-lst-sta]=]" + names.length);
                    for (int x = 0; x < names.length; x++) {
                        StorageFile file = FileHelper.openChild(path, names[x]);
                        String d = names[x] + "[!]" + file.length() + "[!]" + file.lastModified();
                        ConnectionManager.sendCommand("rem-lst-fil]=]" + d);
                    }
                    ConnectionManager.sendCommand("rem-lst-end]=]");

            } catch (Exception ex) {
                ConnectionManager.setError(ex);
            }
        }

        private static void sendItemsAsync(String data) {
            // A data string starting with "1" requests all items; anything else, including an
            // empty string, gives false.
            boolean bringAllItems = data.startsWith("1");
            new Thread(new Runnable(){

                @Override
                public void run() {
                    sendItemList(bringAllItems);
                }
            }).start();
        }

    /**
     * Answers rem-its-get]=] with a start line holding the count, one line per item with seven
     * fields separated by [!], and an end line; a failure before the end line leaves the requester
     * waiting until its timeout.
     */
    private static void sendItemList(boolean includeDates) {
        try {
            ensureSession();
            ArrayList<RemoteItem> items = session.listItems(includeDates);
            ConnectionManager.sendCommand("rem-its-sta]=]" + items.size());
            for (int x = 0; x < items.size(); x++) {
                RemoteItem listItem = items.get(x);
                String s = listItem.id + "[!]" + listItem.modified + "[!]" + listItem.code + "[!]" + listItem.shelf + "[!]" + listItem.imageModified + "[!]" + listItem.flags + "[!]" + listItem.titleKey;
                ConnectionManager.sendCommand("rem-its-fil]=]" + s);
            }
            ConnectionManager.sendCommand("rem-its-end]=]");

        } catch (Exception ex) {
            ConnectionManager.setError(ex);
        }
    }

        public static void setAction(int newCode) {
            actionState = newCode;
            // Every new action starts at sub-step 0, which also clears progress and notifies the
            // app through setSubAction.
            setSubAction(0);
        }

        /**
         * Clears progress and moves to newCode with a 10241 notification carrying "state/step",
         * such as "100/103". When the link is down during an action with a nonzero method, the
         * action is reset and 10242 is sent instead, so the step is never recorded.
         */
        private static void setSubAction(int newCode) {
            DebugLog.logDebug("Action", "set minor action : from " + actionState + "," + actionStep);
            ConnectionManager.updateProgress(0, 0);
            ConnectionManager.progressText = "";
            if ((!ConnectionManager.isConnected()) && (actionState != 0) && (ConnectionManager.method != 0)) {
                resetAction();
                messenger.notify(10242, null);
            } else {
                actionStep = newCode;
                DebugLog.logDebug("Action", "move to sub action: "+ newCode+" from " + actionState + "," + actionStep);
                messenger.notify(10241, actionState + "/" + actionStep);
            }
        }


        public static void setHandler(Handler newHandler) {
            messenger.setHandler(newHandler);
        }

        public static void markSync() {selectSubFolder("sync");}

        public static void setBackupLocationFrom(DeviceInfo data){selectSubFolder(data.backupFolder);}

        public static void selectSubFolder(String folderName) {
            // Null or empty names are ignored and the current subfolder stays; any other name is
            // turned into a slug before it becomes the subfolder, and createNoMediaFile is called
            // on that folder.
            if ((folderName == null) || (folderName.length() == 0)){return;}
            ConnectionManager.setSubFolder(StringUtil.toSlug(folderName));
            FileHelper.createNoMediaFile(ConnectionManager.GetSubFolderPath());
        }

    /**
     * Runs one action on the calling thread: clears pending events and errors, moves to stage 11,
     * clears the stop flag, prepares the session, records the action and selects the "sync"
     * subfolder, which the restore workers replace with their own. It then runs the worker for n,
     * records 2 or 3 as the final sub-step and always calls finishAction.
     */
    private static void runAction(int n, Object[] args) {
        try {
            prepareAction();
            ConnectionManager.clearError();
            DebugLog.logDebug("networking", "start action " + n);
            ConnectionManager.moveToStageAndReset(11, false);
            if (session != null) {session.stopRequested = false;};
            currentFileName = "";
            ensureSession();
            setAction(n);
            markSync();
            ConnectionManager.traceText = "...";
            // When ConnectionManager.method is 0 no connectivity check is made; otherwise
            // act-notify must reach the other device or the action fails before its worker starts.
            if ((ConnectionManager.method != 0) && (!notifyConnectivity())) {
                throw new IOException("No connectivity with other device");
            }

            // Arguments are read by position and cast; a wrong type throws ClassCastException and
            // is reported like any other failure. An unknown code runs nothing and still ends as
            // success.
            switch (n) {
                case 100:
                    sendBackup((Boolean) args[0], (Boolean) args[1]);
                    break;
                case 200:
                    restoreRemoteBackup((Boolean) args[0], (Boolean) args[1]);
                    break;
                case 250:
                    restoreOther((Boolean) args[0], (Boolean) args[1], (String) args[2]);
                    break;
                case 400:
                    copyShelfData((String) args[0], (Boolean) args[1], (Boolean) args[2]);
                    break;
                case 500:
                    syncItems((Integer) args[0], (Boolean) args[1]);
                    break;
                case 300:
                    requestRemoteRestore((Boolean) args[0], (Boolean) args[1]);
                    break;
                default:
                    break;
            }

            setSubAction(2);
        } catch (Exception ex) {
            ConnectionManager.setError(ex);
            setSubAction(3);
        } finally {
            finishAction();
        }
    }

        public static void startSync(Boolean remoteStart, Boolean restoreData, Boolean restoreImages) {
            // remoteStart selects action 300, which sends the backup and has the other device
            // restore it; otherwise action 100 only sends the backup.
            if (remoteStart == true) {
                startAction(300, new Object[]{restoreData, restoreImages});
            } else {
                startAction(100, new Object[]{restoreData, restoreImages});
            }
        }

        public static void startCopyShelf(String shelves, Boolean deDuplicate, Boolean bringImages) {
            startAction(400, new Object[]{shelves, deDuplicate, bringImages});
        }

        private static void startDeleteItems(String data){
            if (session != null) session.stopRequested = false;
            new Thread(new Runnable(){

                @Override
                public void run() {
                    handleDeleteItems(data);
                }
            }).start();
        }

        /**
         * Data is "id]=]subPath" and the sub-path may be absent. The reply rem-dit-end]=] with the
         * id ends deleteRemoteItem's wait; an id that does not parse throws before the reply, so
         * the requester waits until its timeout.
         */
        private static void handleDeleteItems(String data) {
            try {
                String[] parts = data.split("]=]");
                long siteItemId = Long.parseLong(parts[0]);
                String subPath = "";
                if (parts.length >= 2) {subPath = parts[1];}
                session.updateItemLabel(siteItemId, subPath);
                ConnectionManager.sendCommand("rem-dit-end]=]" + siteItemId);
            } catch (Exception ex) {
                ConnectionManager.setError(ex);
            }
        }


        private static void startGetItem(String data){
            if (session != null) session.stopRequested = false;
            new Thread(new Runnable(){

                @Override
                public void run() {
                    handleGetItem(data);
                }
            }).start();
        }

        /**
         * Data is "id]=]flag". With the flag set and the image present, the image is sent as
         * remotesync_image.jpg first; a missing image clears the flag, so the reply reports
         * whether one was sent. The reply is "rem-gti-end]=]<id>]=]<1|0>]=]xx]=]<item data>";
         * fewer than two fields returns without replying.
         */
        private static void handleGetItem(String data) {
            try {
                String[] parts = StringUtil.splitArray(data, "]=]");
                if (parts.length < 2) {return;}
                long siteItemId = Long.parseLong(parts[0]);
                boolean copyImage = parts[1].startsWith("1");

                String imageId = "xx";
                String filename = "remotesync_image.jpg";
                String fileData = "";
                if (copyImage) {
                    String path = FileHelper.imagesPath;
                    String name = siteItemId + ".jpg";
                    if (FileHelper.fileExistsIn(path, name)) {
                        if (ConnectionManager.sendFile(filename, path + name, false) == false) throw new Exception("failed to copy image");
                    } else copyImage = false;
                }
                fileData = session.getItemData(siteItemId);
                ConnectionManager.sendCommand("rem-gti-end]=]" + siteItemId + "]=]"+(copyImage ? "1" : "0")+"]=]"+imageId+"]=]"+ fileData);
            } catch (Exception ex) {
                ConnectionManager.setError(ex);
            }
        }


        private static void startImport(String data){
            if (session != null) session.stopRequested = false;
            new Thread(new Runnable(){

                @Override
                public void run() {
                    runImport(data);
                }
            }).start();
        }

        /**
         * Imports remotebackup_shelf.xml from the subfolder in two passes, then copies images if
         * asked. The two data characters are read by position and a missing one counts as '0':
         * "10" sets de-duplicate (importType 0) and no images, while "0" gives importType 2
         * without images.
         */
        private static void runImport(String data) {
            ImportJob importJob = new ImportJob();
            CopyProgress copyProgress = new CopyProgress(0, 10208, "", uiHandler);
            try {
                transferActive = true;
                String path = ConnectionManager.GetSubFolderPath();
                if ((path == null) || (path.length() == 0)) return;
                boolean deDuplicate = (data.length() >= 1) && (data.charAt(0) == '1');
                boolean bringImages = (data.length() >= 2) && (data.charAt(1) == '1');

                ConnectionManager.updateProgress(0, 0);
                sendProgress();
                // Each import takes the next value of ImportTasks.importGeneration and stores it
                // on its progress object.
                copyProgress.generation = ++ImportTasks.importGeneration;
                copyProgress.resolver = context.getContentResolver();
                copyProgress.job = importJob;
                importJob.folder = path;
                importJob.fileType = 3;
                importJob.importType = (deDuplicate ? 0 : 2);
                importJob.progress = copyProgress;
                importJob.listener = copyProgress;
                importJob.pass = 1;
                String database = path + "remotebackup_shelf.xml";

                // first pass reads the headers
                ImportTasks.readImportFile(database, importJob, copyProgress, context);
                if (importJob.error != null) throw new Exception(importJob.error);
                if (importJob.headerCount == 0)
                    throw new Exception("No headers found in file");

                ImportField field1;
                // The field named "_id_" is never selected. Every other field takes its column and
                // type from its source and is selected only when that column is above 0, enabled
                // in ShelfSettings and of the same type.
                for (int x = 0; x < importJob.headerCount; x++) {
                    field1 = importJob.fields.get(x);
                    ImportField field2;
                    field1.selected = false;
                    if (field1.name.equalsIgnoreCase("_id_")) continue;

                    field2 = field1.source;
                    field1.column = field2.column;
                    field1.type = field2.type;

                    if (field2.column > 0) {
                        FieldInfo columnInfo = ShelfSettings.columnInfo(field2.column);
                        if (columnInfo.enabled) {
                            field1.selected = (columnInfo.type == field1.type);
                        }
                    }

                    DebugLog.logDebug("Import", "importing field " + field1.name +" = "+ field1.column +" "+ field1.selected);
                }

                ConnectionManager.updateProgress(0, 0);
                sendProgress();

                // A failure to create the bulk helper is only logged, and the second pass still
                // runs.
                try {
                    if (importJob.bulkHelper == null)
                        importJob.bulkHelper = new ItemDatabase(context);
                    importJob.writer = importJob.bulkHelper;
                    importJob.context = context;
                    DebugLog.logDebug("Import", "Created bulk import helper");
                } catch (Exception ex) {
                    DebugLog.logDebug("Import", "Unable to create bulk import helper:" + ex.getMessage());
                }

                // second pass imports the rows
                importJob.pass = 2;
                importJob.rowsRead = 0;
                importJob.copyImages = bringImages;
                // One row of values is allocated per row in the file, or maxRows rows when maxRows
                // is set.
                int n = importJob.rows.getCount();
                if (importJob.maxRows > 0) n = importJob.maxRows;
                importJob.values = new String[n][2];
                ImportTasks.readImportFile(database, importJob, copyProgress, context);
                if (importJob.error != null) throw new Exception(importJob.error);

                if (bringImages) {
                    ConnectionManager.updateProgress(0, 0);
                    sendProgress();
                    if (ImportTasks.importImages(importJob) == false)
                        throw new Exception("Failed to copy images");
                    if (importJob.error != null) throw new Exception(importJob.error);
                }


                // The end line is sent only after all passes succeed; any exception sends
                // rem-err]=] with the exception text, which makes the requesting side set
                // stopRequested.
                ConnectionManager.sendCommand("rem-imp-end]=]");

            } catch (Exception ex) {
                ConnectionManager.sendCommand("rem-err]=]" + ex.toString());
            } finally {
                // References to the helper, resolver and listeners are cleared whether or not the
                // import succeeded, and transferActive is switched off.
                if (importJob.bulkHelper != null) {
                    try {
                        importJob.bulkHelper.close();
                    } catch (Exception ex) {
                    }
                    importJob.bulkHelper = null;
                    importJob.writer = null;
                    importJob.context = null;
                }
                copyProgress.resolver = null;
                copyProgress.job = null;
                importJob.listener = null;
                importJob.progress = null;
                transferActive = false;
            }
        }

        private static void startRestoreSend(boolean restoreData, boolean restoreImages) {
            if (session != null) session.stopRequested = false;
            new Thread(new Runnable(){

                @Override
                public void run() {
                    runRestoreSend(restoreData, restoreImages);
                }
            }).start();
        }

    /**
     * Runs on the device asked to restore: the backup files already received in the subfolder are
     * applied through applyRestore with alreadySet true, and the finish line for each requested
     * part is sent after all of applyRestore returns. Any exception sends rem-err]=] with its
     * message instead.
     */
    private static void runRestoreSend(boolean restoreData, boolean restoreImages) {
        try {
            ensureSession();
            transferActive = true;
            String path = ConnectionManager.GetSubFolderPath();
            if ((path == null) || (path.length() == 0)) return;

            session.loadRemoteList(path);

            // All current entries are passed as the image list; applyRestore keeps only plain
            // image names.
            ArrayList<RemoteFileEntry> imageList1 = new ArrayList<RemoteFileEntry>(session.localFiles);
            applyRestore(true, path, restoreData, restoreImages, imageList1);

            if (restoreData) {
                ConnectionManager.sendCommand("rem-res-dfi]=]");
            }

            if (restoreImages) {
                ConnectionManager.sendCommand("rem-res-ifi]=]");
            }

        } catch (Exception ex) {
            ConnectionManager.sendCommand("rem-err]=]" + ex.getMessage());
        } finally {
            transferActive = false;
        }
    }

        public static void startRestore(Boolean restoreData, Boolean restoreImages) {startAction(200, new Object[]{restoreData, restoreImages});}


        public static void startRestoreOther(Boolean restoreData, Boolean restoreImages, String folder) {startAction(250, new Object[]{restoreData, restoreImages, folder});}


        public static void startSyncItems(Integer phases, Boolean bringAllItems) {startAction(500, new Object[]{phases, bringAllItems});}


        /**
         * Each call starts a new thread that runs runAction with the given code and arguments.
         */
        private static void startAction(final int n, final Object[] args) {
            new Thread(new Runnable(){

                @Override
                public void run() {
                    runAction(n, args);
                }
            }).start();
        }

        private static void startUpdateItem(String data){
            if (session != null) session.stopRequested = false;
            new Thread(new Runnable(){

                @Override
                public void run() {
                    handleUpdateItem(data);
                }
            }).start();
        }

        /**
         * Data holds four or five ']=]' fields: id, image flag, sub-path, then either the item
         * data or a delete flag followed by the data, and updateRemoteItem always sends five. A
         * delete only calls updateItemLabel; otherwise non-empty data is written with
         * updateItemField, which can return a different id, and markImageUsed runs only with the
         * image flag set and an id above 0. Fewer than four fields ends with an error and no
         * reply.
         */
        private static void handleUpdateItem(String data){
            try {
                String path = ConnectionManager.GetSubFolderPath();
                String[] parts = StringUtil.splitArray(data, "]=]");
                if (parts.length < 4) {throw new Exception("Returned item data incorrect");}
                long siteItemId, mySiteId;
                siteItemId = Long.parseLong(parts[0]);
                boolean copyImage = parts[1].startsWith("1");
                String subPath = parts[2];
                String fileData = parts[3];
                boolean deleteOnly = false;
                if (parts.length >= 5) {deleteOnly = parts[3].startsWith("1"); fileData = parts[4];}

                if (deleteOnly) {
                    session.updateItemLabel(siteItemId, subPath);
                    mySiteId = siteItemId;
                } else {
                    mySiteId = siteItemId;
                    if (fileData.length() > 0) mySiteId = session.updateItemField(siteItemId, subPath, fileData);
                    if ((copyImage) && (mySiteId > 0))
                        session.markImageUsed(path, mySiteId);
                }

                // The reply carries the resulting id and the image flag as "true" or "false";
                // updateRemoteItem needs at least these two fields and reads the id from the
                // first.
                ConnectionManager.sendCommand("rem-isy-end]=]" + mySiteId + "]=]"+copyImage+"]=]");
            } catch (Exception ex) {
                ConnectionManager.setError(ex);
            }
        }

        /**
         * Ends every action: pauses the connection, clears the transfer flag and the backup
         * manager, releases and drops the session, notifies 10242, sends act-fin]=] if connected,
         * and reselects the backup folder of the selected device in place of the "sync" subfolder
         * set by markSync.
         */
        private static void finishAction() {
            ConnectionManager.pauseConnection();
            transferActive = false;
            ConnectionManager.progressEnabled = true;
            backupManager = null;
            if (session != null) session.release(); session = null;
            messenger.notify(10242, null);
            notifyFinished();
            setBackupLocationFrom(ConnectionManager.selectedDevice);
        }

        public static void cancelAction(boolean notifyRemote) {
            if (notifyRemote) {abortAction(true);} else {stopAction();};
        }

        public static void prepareAction() {
            messenger.clearPending();
            ConnectionManager.resetTransfer();
        }

        /**
         * Only sets the flags; the running worker stops at its next check of stopRequested.
         */
        private static void stopAction() {
            if (session != null) session.stopRequested = true;
            ConnectionManager.setIgnoreResponse();
        }

        /**
         * With notify set, act-stg]=] is sent so the other device aborts too; it handles that
         * command with abortAction(false), so nothing is sent back. Both sides then return to
         * stage 10 if they are not there already.
         */
        public static void abortAction(boolean notify) {
            stopAction();
            resetAction();
            if (notify) {ConnectionManager.sendCommand("act-stg]=]");}
            if (ConnectionManager.stage != 10){ConnectionManager.moveToStageAndReset(10, false);};
        }

        /**
         * Sends the current status text, or "..." if it is empty; on receipt the other device
         * enters stage 11 and action 1. Returns false when not connected.
         */
        public static boolean notifyConnectivity() {
            if (!(ConnectionManager.isConnected())) return false;
            String r = ConnectionManager.traceText;
            if (r.length() == 0) r = "...";
            return ConnectionManager.sendCommand("act-notify]=]"+r);
        }


        public static void finish() {finishAction();}

        /**
         * Pushes one local item to the other device. The image is sent as remotesync_image.jpg
         * unless indicatorAction is 10, after removing the old remote copy; item data is sent
         * unless action is 10. After the reply a new item gets the remote id returned, and the
         * diff's status and action fields are set to 4, 4, 10 and 10.
         */
        private static void updateRemoteItem(SyncDiff data) throws Exception {
            long siteItemId;
            String fileData = "";
            String filename;
            String r;
            String[] parts;
            if (data.remoteFile == null) {siteItemId = 0;}
            else {siteItemId = data.remoteFile.id;}
            DebugLog.logDebug("SYNC", "update remote item " + siteItemId + " ("+data.localFile.id+")");

            boolean copyImage = (data.indicatorAction!=10);
            if (copyImage) {
                filename = FileHelper.imagesPath + data.localFile.id + ".jpg";
                if (FileHelper.fileExists(filename)) {
                    ConnectionManager.removeRemoteFile(data.localFile.id, "remotesync_image.jpg");
                    String rname = "remotesync_image.jpg";
                    if (ConnectionManager.sendFileFromOffset(data.localFile.id, rname, filename, false)==false){
                        if (session.stopRequested){throw new Exception("Action Stopped");};
                        throw new Exception("Cannot copy image file");
                    }
                } else copyImage = false;
            }
            if (session.stopRequested){throw new Exception("Action Stopped");};

            if (data.action!=10) fileData = session.getItemData(data.localFile.id);
            // For a new item with an image and flags other than 1, the request is
            // "rem-isy-sta]=]0]=]1]=]<modified>]=]0]=]<data>", and handleUpdateItem reads the
            // fourth field as the delete flag.
            r = exchangeMessage("rem-isy-sta]=]"+siteItemId+"]=]"+(copyImage?"1":"0")+"]=]" + data.localFile.modified+"]=]"+(data.localFile.flags==1?"1":"0")+"]=]"+ fileData, "rem-isy-end]=]", 45);

            if ((r == null) || (r.length() == 0)) {throw new Exception("Remote update failed");}
            r = r.substring("rem-isy-end]=]".length());

            parts = StringUtil.splitArray(r, "]=]");
            if (parts.length < 2) {throw new Exception("invalid data returned from remote sync");}
            if (data.remoteFile == null) {
                data.remoteFile = new RemoteItem();
                data.remoteFile.id = Long.parseLong(parts[0]);
            }
            data.status = 4;
            data.indicator = 4;
            data.action = 10;
            data.indicatorAction = 10;
        }

        public static String currentStatus() {
            return ConnectionManager.selectedDevice.getStatus();
        }

        /**
         * The other device replies with rem-dit-end]=] after handleDeleteItems; no reply within 30
         * (60 with syncTimeout) fails the sync.
         */
        private static void deleteRemoteItem(long id, String subPath) throws Exception {
            String r = exchangeMessage("rem-dit-sta]=]"+id+"]=]"+subPath, "rem-dit-end]=]", 30);
            if ((r == null) || (r.length() == 0)) {throw new Exception("Remote delete item failed");}
        }

        /**
         * Drops image entries whose name without extension, such as "42" from "42.jpg", is not
         * among session.listTitles(false); other entries stay. Counting down keeps the indexes of
         * entries still to be checked valid when one is removed.
         */
        private static void pruneList(ArrayList<RemoteFileEntry> localFiles1) throws Exception {
            List<String> itemIds = session.listTitles(false);
            for (int x = localFiles1.size()-1; x >= 0; x--){
                RemoteFileEntry data = localFiles1.get(x);
                String filename = data.name;
                if (FileHelper2.isImageFileName(filename)){
                    int p = filename.lastIndexOf('.');
                    if (p > 0) filename = filename.substring(0, p);
                    if (!itemIds.contains(filename)) localFiles1.remove(x);
                }
            }
        }


        /** End lines of the lists handled on the main looper, which feeds each list's lines into the session. */
        private static volatile int listEnds = 0;

        /** The waiter sees the end line at once; the lines before it may still wait on the main looper. */
        private static void awaitListEnd(int ends) {
            // Waits at most 200 rounds of 50 ms, about 10 seconds, for listEnds to move past the
            // count taken before the request, and returns quietly if it never does.
            for (int i = 0; i < 200 && listEnds == ends; i++) StringUtil.sleepQuietly(50);
        }

        private static boolean isPlainFileName(String name) {
            // "12.jpg" passes; null, "", "a/12.jpg", "a\12.jpg", "." and ".." fail.
            return (name != null) && (name.length() > 0)
                    && (name.indexOf('/') < 0) && (name.indexOf('\\') < 0)
                    && !name.equals(".") && !name.equals("..");
        }

        /**
         * The first entry whose name matches without regard to case is returned; null when none
         * does, so names differing only in case count as one file.
         */
        private static RemoteFileEntry findByName(ArrayList<RemoteFileEntry> localFiles1, String name) {
            for (RemoteFileEntry item : localFiles1) {
                if (item.name.equalsIgnoreCase(name)) {
                    return item;
                }
            }
            return null;
        }

        public static boolean queryItems(boolean bringAllItems) {
            // listEnds is read before the request, so the end line of this reply, counted in
            // handleMessage2, is what awaitListEnd waits for.
            int ends = listEnds;
            String r = exchangeMessage("rem-its-get]=]"+(bringAllItems?"1":"0"), "rem-its-end]=]", 120);
            if (r.length() > 0) awaitListEnd(ends);
            return !((r == null) || (r.length() == 0));
        }


        public static boolean listRemoteFiles() {
            // Same as queryItems, but for the file list, which handleMessage2 feeds into the
            // session's remote file list.
            int ends = listEnds;
            String r = exchangeMessage("rem-lst-get]=]", "rem-lst-end]=]", 90);
            if (r.length() > 0) awaitListEnd(ends);
            return !((r == null) || (r.length() == 0));
        }


        /**
         * Runs on the main looper for every message posted to uiHandler: progress codes update
         * ConnectionManager's progress and may be sent on to the other device; code 14006 carries
         * command text from the other device and is routed by prefix; anything unmatched is
         * dispatched to the app.
         */
        private static void handleMessage2(CopyProgress data) {
            switch(data.what){
            case 10188:
            case 10239:
                // Progress is counted in units of step: total 1000, step 100 and done 300 become
                // done 400 and updateProgress(4, 10). With total or step at 0 only the dispatch
                // happens.
                if ((data.total > 0) && (data.step > 0)){
                    data.done += data.step;
                    long tot = data.total / data.step;
                    long prg = data.done / data.step;
                    ConnectionManager.updateProgress(prg, tot);
                    if (transferActive) sendProgress();
                }
                messenger.dispatch(data);
                break;
            case 10208:
                ConnectionManager.updateProgress(data.done, data.total);
                if (transferActive) sendProgress();
                messenger.dispatch(data);
                break;
            case 14006:
                // command text received from the other device
                DebugLog.logDebug("networking", "incoming response " + data.what + data.text);
                if (data.text != null) {
                    // The first act-notify moves this device into stage 11 and action 1, and the
                    // text after the prefix becomes the shown status.
                    if (data.text.startsWith("act-notify]=]")) {
                        if (ConnectionManager.stage != 11){
                            ConnectionManager.moveToStageAndReset(11, true);
                            if (actionState != 1){setAction(1);}
                        }
                        ConnectionManager.traceText = data.text.substring("act-notify]=]".length());
                        DebugLog.logDebug("Incoming Status", ConnectionManager.traceText);
                        messenger.dispatch(data);
                    } else if (data.text.startsWith("act-fin]=]")) {
                        // act-fin]=] marks the action finished only if one is running; the message
                        // is dispatched either way.
                        if (actionState != 0) {
                            setAction(2);
                            messenger.notify(10242, null);
                        }
                        messenger.dispatch(data);
                    } else if (data.text.startsWith("act-stg]=]")) {
                        abortAction(false);
                    } else if (data.text.startsWith("rem-lst-get]=]")) {
                        // Requests from the other device are answered on new threads, while list
                        // lines are fed into the session here, in the order they arrive.
                        listFilesAsync();
                    } else if (data.text.startsWith("rem-lst-sta]=]")) {
                        session.startRemoteFileList(data.text.substring("rem-lst-sta]=]".length()));
                    } else if (data.text.startsWith("rem-lst-fil]=]")) {
                        session.addRemoteFileEntry(data.text.substring("rem-lst-fil]=]".length()));
                    } else if (data.text.startsWith("rem-its-get]=]")) {
                        sendItemsAsync(data.text.substring("rem-its-get]=]".length()));
                    } else if (data.text.startsWith("rem-its-sta]=]")) {
                        session.startRemoteItemList(data.text.substring("rem-its-sta]=]".length()));
                    } else if (data.text.startsWith("rem-its-fil]=]")) {
                        session.addRemoteItemEntry(data.text.substring("rem-its-fil]=]".length()));
                    } else if (data.text.startsWith("rem-its-end]=]") || data.text.startsWith("rem-lst-end]=]")) {
                        // Counting the end line wakes awaitListEnd in queryItems or
                        // listRemoteFiles; by then the earlier lines of the same list have been
                        // handled on this looper.
                        listEnds++;
                        messenger.dispatch(data);
                    } else if (data.text.startsWith("rem-res-dat]=]")) {
                        startRestoreSend(true, false);
                    } else if (data.text.startsWith("rem-res-img]=]")) {
                        startRestoreSend(false, true);
                    } else if (data.text.startsWith("rem-imp-sta]=]")) {
                        startImport(data.text.substring("rem-imp-sta]=]".length()));
                    } else if (data.text.startsWith("rem-gti-sta]=]")) {
                        startGetItem(data.text.substring("rem-gti-sta]=]".length()));
                    } else if (data.text.startsWith("rem-dit-sta]=]")) {
                        startDeleteItems(data.text.substring("rem-dit-sta]=]".length()));
                    } else if (data.text.startsWith("rem-isy-sta]=]")) {
                        startUpdateItem(data.text.substring("rem-isy-sta]=]".length()));
                    } else if (data.text.startsWith("rem-prg]=]")) {
                        try {
                            String pText = data.text.substring("rem-prg]=]".length());
                            int q = pText.indexOf("[!]");
                            // Text without "[!]" after at least one character is ignored, and
                            // numbers that do not parse are dropped silently.
                            if (q > 0) {
                                long p = Long.parseLong(pText.substring(0, q));
                                long t = Long.parseLong(pText.substring(q + 3));
                                ConnectionManager.updateProgress(p, t);
                                messenger.notify(10239, null);
                            }
                        } catch (Exception ignored){}
                    } else if (data.text.startsWith("rem-err]=]")) {
                        // The error text from the other device is stored, and the stop flag makes
                        // the running worker end at its next check.
                        ConnectionManager.setErrorMessage(data.text.substring("rem-err]=]".length()));
                        session.stopRequested = true;
                    } else {messenger.dispatch(data);}
                } else {messenger.dispatch(data);}
                break;
            case 14016:
                // Code 14016 reacts to the stage: at stage 10 the backup folder is reselected, at
                // stage 10 or 2 act-fin is sent, and at stage 10 or 11 without a connection and
                // with a nonzero method the stage moves to 2 and the message is not dispatched.
                if (ConnectionManager.stage == 10){
                    setBackupLocationFrom(ConnectionManager.selectedDevice);
                };
                if ((ConnectionManager.stage == 10) ||
                        (ConnectionManager.stage == 2)) {
                    notifyFinished();
                };
                if (((ConnectionManager.stage == 10) ||
                        (ConnectionManager.stage == 11)) &&
                        ((!(ConnectionManager.isConnected())) && (ConnectionManager.method != 0))){
                    ConnectionManager.moveToStageAndReset(2, false);
                    return;
                };
                // otherwise passed on like any other message

            default:
                messenger.dispatch(data);
            }
        }

        public static void init(Context ctx) {
            // Settings are loaded first because the shelf id is read from them; the session needs
            // the context, and uiHandler is registered last so incoming messages can reach
            // handleMessage2.
            ShelfSettings.initSettings(ctx);
            shelfId = AppPrefs.getSettingsFile(ctx, ShelfSettings.prefs(ctx), true);
            context = ctx.getApplicationContext();
            ensureSession();
            ConnectionManager.setNotifierHandler(uiHandler);
        }

        private static void ensureSession() {
                // A missing session is created with the stored context, and init is called on
                // every use, even for an existing session.
                if (session == null){
                    session = new ShelfSyncManager(context);
                };
                session.init();
        }


        public static boolean isActive() {
            // True once the action or its sub-step is 2 or 3, that is once an action has finished
            // or failed or the other device has reported a finish.
            return ((actionState == 2) || (actionState == 3) ||
                    (actionStep == 2) || (actionStep == 3));
        }

    public static void resetAction() {
        actionState = 0;
        actionStep = 0;
    }

    public static void notifyFinished() {
        // act-fin]=] is sent only while connected, so a finish during a lost link is not reported
        // to the other device.
        if (ConnectionManager.isConnected()){ConnectionManager.sendCommand("act-fin]=]");}
    }



        /**
         * Sends this device's preferences and database backups and, if asked, its images. With
         * newer1 set, fresh backups are made and both files are always sent; otherwise existing
         * backups are reused and a file is skipped when the remote copy has the same length and is
         * not older. A missing backup file stops the action.
         */
        private static void sendBackup(Boolean newer1, Boolean bringImages) throws Exception {
            String destination;
            RemoteFileEntry fileData2;
            String filename;
            if (listRemoteFiles() == false) {throw new Exception("cannot list files on other device");}
            ensureSession();
            setSubAction(101);
            backupManager = new BackupManager(context, shelfId);
            backupManager.h = uiHandler;
            if (newer1) {
                if (backupManager.backupPrefs(10239, 0) == false) {
                    throw new Exception("backup error");
                }
                if (backupManager.backupDatabase(10239, 0, 0) == false) {
                    throw new Exception("backup error");
                }
                if (session.stopRequested){throw new Exception("Action Stopped");};
            }
            StorageFile sourceData = FileHelper.openFile(backupManager.getPrefsBackupPath(0));
            if (sourceData.exists() == false) {throw new Exception("No preferences backup");}
            filename = "remotebackup_preferences.xml";
            fileData2 = findByName(session.remoteFiles, filename);
            if (fileData2 != null) {session.remoteFiles.remove(fileData2);}

            if (fileData2 == null) {DebugLog.logDebug("Send File", filename + " no remote match");}
            else {DebugLog.logDebug("Send File", filename + " local " + sourceData.length()+","+sourceData.lastModified() +"  remote " + fileData2.length +","+fileData2.lastModified);}
            // Example: local 4096 bytes at time 700 and remote 4096 at 800 is skipped when newer1
            // is false; local at 900, or any newer1 run, sends the file.
            if ((newer1 == false) &&
                    (fileData2 != null) &&
                    (sourceData.length() == fileData2.length) &&
                    (sourceData.lastModified() <= fileData2.lastModified)) {ConnectionManager.logMessage("Preferences already transferred");}
            else {
                setSubAction(103);
                if (ConnectionManager.sendFile(filename, backupManager.getPrefsBackupPath(0), false) == false) {
                    if (session.stopRequested){throw new Exception("Action Stopped");};
                    throw new Exception("Cannot copy file");
                }
                if (session.stopRequested){throw new Exception("Action Stopped");};
            }
            sourceData = FileHelper.openFile(backupManager.getDatabaseBackupPath(0));
            if (sourceData.exists() == false) {throw new Exception("No db backup");}
            filename = "remotebackup_main.db";
            fileData2 = findByName(session.remoteFiles, filename);
            if (fileData2 != null) {session.remoteFiles.remove(fileData2);}
            if (fileData2 == null) {DebugLog.logDebug("Send File", filename + " no remote match");}
            else {DebugLog.logDebug("Send File", filename + " local " + sourceData.length()+","+sourceData.lastModified() +"  remote " + fileData2.length +","+fileData2.lastModified);}
            if ((newer1 == false) &&
                    (fileData2 != null) &&
                    (sourceData.length() == fileData2.length) &&
                    (sourceData.lastModified() <= fileData2.lastModified)) {
                ConnectionManager.logMessage("Database already transferred");
            } else {
                setSubAction(102);
                if (ConnectionManager.sendFile(filename, backupManager.getDatabaseBackupPath(0), false) == false) {
                    if (session.stopRequested){throw new Exception("Action Stopped");};
                    throw new Exception("Cannot copy file");
                }
                if (session.stopRequested){throw new Exception("Action Stopped");};
            }
            int x;
            if (bringImages) {
                setSubAction(104);

                destination = FileHelper.imagesPath;
                session.prepareFolder(destination);
                // Images whose base name is not an item title are dropped from the list first, so
                // they are neither sent nor compared.
                pruneList(session.localFiles);
                int n = session.localFiles.size();
                ConnectionManager.progressEnabled = false;
                ConnectionManager.updateProgress(0, n);
                ConnectionManager.progressText = "";

                for (x = n - 1; x >= 0; x--) {
                    ConnectionManager.updateProgress(n - 1 - x, n);
                    RemoteFileEntry fileData1 = session.localFiles.get(x);
                    fileData2 = findByName(session.remoteFiles, fileData1.name);
                    // Both matching entries leave their lists, so afterwards session.remoteFiles
                    // holds only remote names with no local counterpart.
                    session.localFiles.remove(fileData1);
                    if (fileData2 != null){session.remoteFiles.remove(fileData2);};
                    if (!FileHelper2.isImageFileName(fileData1.name)){continue;};

                    if (fileData2 == null) {DebugLog.logDebug("Send File", fileData1.name + " no remote match");}
                    else {DebugLog.logDebug("Send File", fileData1.name + " local " + fileData1.length +","+fileData1.lastModified +"  remote " + fileData2.length +","+fileData2.lastModified);}
                    // An image is skipped when the remote copy has the same length and the local
                    // one is not newer; only skipped images notify 14018 here.
                    if ((fileData2 != null) && ((fileData2.length == fileData1.length) && (fileData1.lastModified <= fileData2.lastModified))) {
                        messenger.notify(14018, null);
                    } else {
                        ConnectionManager.progressText = fileData1.name + " " + ConnectionManager.progressText;
                        if (ConnectionManager.sendFile(fileData1.name, destination + fileData1.name, false) == false) {
                            if (session.stopRequested){throw new Exception("Action Stopped");};
                            throw new Exception("Cannot copy file");
                        }
                    }
                    if (session.stopRequested){throw new Exception("Action Stopped");};
                }

                // remove remote images that no longer exist locally
                for (x = 0; x < session.remoteFiles.size(); x++) {
                    // Only image names that matched no local file remain; other remote files are
                    // left alone.
                    fileData2 = session.remoteFiles.get(x);
                    if (!FileHelper2.isImageFileName(fileData2.name)) continue;
                    ConnectionManager.removeRemoteFile(0, fileData2.name);
                }
            }
        }
    }
