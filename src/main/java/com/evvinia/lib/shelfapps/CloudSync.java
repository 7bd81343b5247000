/*
 * Runs a two-way sync between the local shelf store (ShelfSyncManager) and a cloud service reached
 * through CentralData.callCloud. A run claims the static syncRunning flag and compares the
 * settings backup, exchanging it in either direction. It then loads the remote item and image
 * lists into the data store and works through the returned queue of SyncDiff entries, dispatching
 * on each entry's action and indicatorAction codes to upload, download or delete helpers. Progress
 * and state changes go to an optional Handler through sendMessage. The first cloud failure is
 * recorded in lastError, sets minor state 3 and requests a stop. The static computeSyncStatus
 * decides from stored timestamp strings whether a sync is due.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.os.Handler;

import app.bluetooth.ConnectionManager;
import app.cache.StorageFile;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.CentralData;
import com.evvinia.lib.centraldata.CloudResponse;
import com.evvinia.lib.centraldata.ServerUrls;
import com.evvinia.lib.utility.ActivityHelper;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.Base64Coder;
import com.evvinia.lib.utility.ChecksumHelper;
import com.evvinia.lib.utility.DateUtil;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.FileHelper2;
import com.evvinia.lib.utility.HandlerMessage;
import com.evvinia.lib.utility.ImageUtils;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.NetworkUtils;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

public class CloudSync {
	/**
	 * Scratch file in FileHelper.cloudPath that every remote image download writes into before it
	 * is copied to the images folder; the settings download reuses it as the source for the
	 * restore.
	 */
	static final private String REMOTE_SYNC_IMAGE_FILE = "remotesync_image.jpg";
    /**
     * Id shared by the local and remote entries of the synthetic settings item;
     * downloadRemoteImage stops before publishing it as an image, and uploadImage sends the prefs
     * backup file for it instead of a jpg.
     */
    static final private int SYNC_SETTINGS_ID = -999999;

    /**
     * Minor-state values: runSync sets 501 on entry and 502 before the queue loop, and syncNow
     * passes 503 as the run type.
     */
    private static final int STATE_I11R = 501;
    private static final int STATE_I12R = 502;
    private static final int STATE_I13R = 503;
	
	private Context context;
	/**
	 * Replaced by a new ActivityHelper in createDataStore when none is given; its cancelled flag
	 * decides whether the download and queue loops sleep between steps.
	 */
	private ActivityHelper taskState = null;
    /**
     * Read by isIdle. handleCloudError sets minorState to 3 on failure, and the end of runSync
     * sets it to 2 unless it is already 3.
     */
    public int state = 0;
    public int minorState = 0;
    /**
     * processedCount is the 1-based index of the queue entry being handled; prepareSync sets
     * totalCount to 1, and runSync then sets it to the number of entries it will process.
     */
    public int processedCount = 0;
    public int totalCount = 100;
    public SyncDiff currentItem = null;
    public String lastError = "";
	/**
	 * Static, so it is shared by all instances; computeSyncStatus leaves it empty when no sync
	 * hint applies.
	 */
	public static String statusMessage = ""; 
	private Thread syncThread = null;
	private Handler handler = null;
	/**
	 * When positive, caps how many queue entries the next run processes and is then reset to 0;
	 * syncNow sets it to 100.
	 */
	private int maxItems = 0;
	
	/**
	 * syncRunning is static, so only one run at a time across all instances; runSync claims it
	 * under this lock and clears it in finally only if that run claimed it.
	 */
	private static final Object syncLock = new Object();
	private static boolean syncRunning = false;
	/**
	 * Set by computeSyncStatus; syncNow passes it as doFullSync, which makes runSync clear the
	 * data store queue first.
	 */
	private static boolean syncNeeded = false;
	
	public final ShelfSyncManager dataStore;



    /**
     * Does nothing unless item.note is non-blank; updateRemoteData fills note after a successful
     * upload. When a local entry exists, imageTimestamp is copied into imageModified before the
     * data store resets and re-applies the item's local state. runSync passes syncMode,
     * syncContents and syncSettings as the first three arguments.
     */
    private void refreshLocalImage(int areasToRetrieve, boolean isLoad, boolean isBuild, SyncDiff item) {
		DebugLog.logDebug("sync", "check resync " + !StringUtil.isBlank(item.note));
		if(StringUtil.isBlank(item.note))return;

		if(item.localFile != null)
		{
			item.localFile.imageModified = item.localFile.imageTimestamp;
			DebugLog.logDebug("sync", "local image modified " + item.localFile.id + " >> " + item.localFile.imageModified + "=" + DateUtil.formatMillis(item.localFile.imageModified) + " file=" + FileHelper2.getImageId(item.localFile.id + ".jpg"));
		}


		dataStore.resetLocalState(item);
		dataStore.applyLocalChanges(areasToRetrieve, true, true, isLoad, isBuild, item);
		

		DebugLog.logDebug("sync", "local image modified #2 " + item.localFile.id + " >> " + item.localFile.imageModified + "=" + DateUtil.formatMillis(item.localFile.imageModified) + " file=" + FileHelper2.getImageId(item.localFile.id + ".jpg"));
	}

    private void downloadSettingsImage(SyncDiff item) {
		// A remote imageModified of 0 means no settings are stored remotely; buildSettingsItem
		// leaves it at 0 when the server returns no parsable timestamp.
		if(item.remoteFile.imageModified == 0)return; //no remote settings

		// Any failure here, including a download that returns false, is only logged, so the sync
		// goes on with the local custom fields unchanged.
		try
		{
			if(!downloadRemoteImage(item, item.remoteFile.id))
			{
				throw new Exception("download of settings failed");
			}
			BackupManager backupManager = new BackupManager(context, AppPrefs.getSettingsFile(context, ShelfSettings.prefs(context), true));
			backupManager.restoreCustomFields(FileHelper.cloudPath, REMOTE_SYNC_IMAGE_FILE);


		}catch(Exception ex)
		{
			DebugLog.logDebug("cloud", "failed to update custom fields " + ex.getMessage());
		}
	}

    private void pushSettings(SyncDiff item, boolean preferRemote) throws Exception {
		// Uploads when the local backup is newer, or always when preferRemote is true (runSync
		// passes its settings bit); for example, local 2000 and remote 1500 uploads, while local
		// 1500 and remote 2000 does not unless forced.
		if(item.localFile.imageModified > item.remoteFile.imageModified || preferRemote)
		{
			setStatus("updating remote settings");

			uploadImage(item);
		}

	}

    /**
     * The file is removed only when it exists and alwaysKeepImages is off, but the image record is
     * cleared in every case. Returns true if either the file deletion or the record update
     * succeeded.
     */
    private boolean deleteLocalImage(SyncDiff item, long itemId) throws Exception {
		boolean delOk = false;
		String fullName = itemId + ".jpg";
		String itemPath = FileHelper.imagesPath;
		if(FileHelper.fileExistsIn(itemPath, fullName) && !ShelfSettings.alwaysKeepImages)
		{
			if(FileHelper.deleteFileIn(itemPath, fullName))
				delOk = true;
		}

		dataStore.setImageInfo(itemId, 0, 0, true);
		if(dataStore.updateImageRecord(itemId, false))
			delOk = true;

        // Setting indicatorAction to 10 means none of the later image branches in the runSync loop
        // match for this entry.
        item.indicator = 4;
        item.indicatorAction = 10;

		return delOk;
	}

    private boolean deleteRemoteImage(long itemId, String modifiedTs) throws Exception {
    	// A null reply has already been reported through handleCloudError, which stops the sync;
    	// this method turns it into an exception for runSync.
    	String[] serverData = callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=APP_ID_PLACEHOLDER&date={date}&z={checksum}&action=regdi&id={id}&dm={modified}", new String[] { "{id}", "{modified}" }, new String[] { itemId + "", modifiedTs });
		if(serverData == null){
			throw new Exception("failed to delete remote image");
		}
		return true;
	}

    private boolean deleteRemoteData(long itemId, String modifiedTs) {
    	// Unlike deleteRemoteImage, a failure is returned as false, and the flags parameter is
    	// always sent as 1.
    	String[] serverData = callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=APP_ID_PLACEHOLDER&date={date}&z={checksum}&action=regdd&id={id}&dm={modified}&fg={flags}", new String[] { "{id}", "{modified}", "{flags}" }, new String[] { itemId + "", modifiedTs, "1" });
		return (serverData != null);
	}

    private String[] callCloud(String urlTemplate, String[] keys, String[] values) {
    	return callCloudWithFile(urlTemplate, keys, values, null);
	}

    /**
     * On failure the server's error text, or a localized fallback when it is empty, goes to
     * handleCloudError, which ends the run, and null is returned; every caller treats null as
     * failure. On success the reply is returned split into lines.
     */
    private String[] callCloudWithFile(String urlTemplate, String[] keys, String[] values, final StorageFile file) {
		CloudResponse response = CentralData.callCloud(urlTemplate, keys, values, taskState, file);
		if(!response.ok){
			handleCloudError(response.error.isEmpty() ? LanguageStrings.getStringById(context, StringIds.cloudErrorMsg) : response.error);
			return null;
		}
		if(response.text.isEmpty())
		{
		}

		return response.lines;
	}

    private boolean downloadRemoteImage(SyncDiff item, long itemId) throws Exception {
    	String itemPath = FileHelper.cloudPath;
		// Any earlier scratch file is deleted first, because the chunked path appends to it and
		// would otherwise extend old bytes.
		if(FileHelper.fileExistsIn(itemPath, REMOTE_SYNC_IMAGE_FILE))
		{
			FileHelper.deleteFileIn(itemPath, REMOTE_SYNC_IMAGE_FILE);
		}
		
    	String[] serverData = callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=APP_ID_PLACEHOLDER&date={date}&z={checksum}&action=reggi&id={id}", new String[] { "{id}" }, new String[] { itemId + "" });
		if(serverData == null || serverData.length == 0) return false;
		if(serverData[0].isEmpty())return false;

		// The reply's first line must split on "[!]" into exactly four fields: field 0 is either a
		// path starting with "/" or a number, field 1 the full size in bytes, and field 2 the
		// modified time in millis.
		String[] fields = StringUtil.splitArray(serverData[0], "[!]");
    	if(fields.length != 4)return false;
    	long fullSize = Long.parseLong(fields[1]);
    	long imageModifiedTime = Long.parseLong(fields[2]);
    	
		StorageFile f = FileHelper.openChild(itemPath, REMOTE_SYNC_IMAGE_FILE);
    	DebugLog.logDebug("Cloud", "Get remote image: " + itemId + ":" + fullSize + ":" + imageModifiedTime + ":" + itemPath + ":" + REMOTE_SYNC_IMAGE_FILE);

		String remoteUrl = fields[0];
		if(remoteUrl.startsWith("/"))
		{
			// Path form: the file is fetched whole from the connect base URL, with any trailing
			// "/" stripped, plus the path. It is then checked for existence and for a length equal
			// to the announced size.
			String baseServerUrl = StringUtil.stripSuffixes(CentralData.buildCloudUrl(0, "{u:connect}"), "/") + remoteUrl;
			DebugLog.logDebug("Cloud", "download remote image from: " + baseServerUrl);
			FileHelper2.loadImageDrawable(baseServerUrl, itemPath, REMOTE_SYNC_IMAGE_FILE, true, false, null, 0, 0, false);
			if(!FileHelper.fileExistsIn(itemPath, REMOTE_SYNC_IMAGE_FILE))
			{
				throw new Exception("downloaded image not found");
			}
			else if(f.length() != fullSize)
			{
				throw new Exception("downloaded image sizes not matching " + fullSize + " vs " + f.length());
			}
		}
		else
		{
			// Chunk form: part numbers start at 1 and each reply gives a part size in field 1 and
			// Base64 data in field 2. Parts are appended until the remaining count reaches zero or
			// below; if the server sends 4096, 4096 and 1808 bytes for a 10000-byte file,
			// remaining goes 5904, 1808, 0 after three requests.
			Integer.parseInt(fields[0]); // throws if the field is not numeric
			long partIndex = 1;
			long downloadedBytes = 0;
			long remainingBytes = fullSize;
			boolean isLastPiece = false;
			while( remainingBytes > 0)
			{
				if(4096 < remainingBytes)
				{
					isLastPiece = false;
				}
				else if(4096 == remainingBytes)
				{
					isLastPiece = true;
				}

				serverData = callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=APP_ID_PLACEHOLDER&date={date}&z={checksum}&action=regpi&id={id}&pt={part}", new String[] { "{id}", "{part}" }, new String[] { itemId + "", partIndex + "" });
				if(serverData == null || serverData.length == 0)
				{
					throw new Exception("Failed to retrieve image part " + partIndex);
				}
				fields = StringUtil.splitArrayWithOptions(serverData[0], "[!]", 3, false, true);
				// Returning false here leaves a partly written scratch file, which the next
				// download deletes before starting.
				if(fields.length < 3)return false;
				long partSize = Long.parseLong(fields[1]);
		    	boolean writeOk = FileHelper.appendBytes(f, Base64Coder.decode(fields[2]), (int)partSize);
		    	if(!writeOk)
		    	{
		    		DebugLog.logDebug("Cloud", "cannot write cloud bytes to file");
					throw new Exception("cannot write to file");
		    	}
		    	downloadedBytes += partSize;
		    	remainingBytes -= partSize;
		    	partIndex ++;

		    	// Progress message carries a pair of downloaded and total bytes.
		    	sendMessage(14018, null, new long[] { downloadedBytes, fullSize });
		    	// Sleeps 50 ms between parts unless a task is present and not cancelled.
		    	if(taskState != null && !taskState.cancelled)
		    	{
		    		
		    	}
		    	else
		    	{
		    		StringUtil.sleepQuietly(50);
		    	}
			}
		}
		
		// The scratch file takes the remote modified time, so a settings restore from it sees the
		// cloud timestamp.
		FileHelper.setFileTime(f, imageModifiedTime);

		//publish locally
		if(itemId == SYNC_SETTINGS_ID)
		{
			return true;
		}
		
		String baseName = itemId + ".jpg";
		// Publishes the image as "<id>.jpg" in the images folder, gives the copy the remote time,
		// and records size and time in the data store; copy or record failures throw.
		boolean copyOk = FileHelper.copyFileSimple(itemPath, FileHelper.imagesPath, REMOTE_SYNC_IMAGE_FILE, baseName);
		if(!copyOk)
			throw new Exception("Cannot copy image file");
    	
		//set new file time to match cloud
		StorageFile nf = FileHelper.openChild(FileHelper.imagesPath, baseName);
		DebugLog.logDebug("Cloud", "new image timestamp:" + nf.lastModified() + " vs " + imageModifiedTime);
		FileHelper.setFileTime(nf, imageModifiedTime);
		
		dataStore.setImageInfo(itemId, fullSize, imageModifiedTime, true);
		if(!dataStore.updateImageRecord(itemId, true))
			throw new Exception("failed to update local image data");

        // Marks the entry as done so the later image branches in the runSync loop skip it.
        item.indicator = 4;
        item.indicatorAction = 10;
		
		return true;
	}

    private boolean uploadImage(SyncDiff item) throws Exception {
		try
		{
			long itemId = item.localFile.id;
			String fileName = itemId + ".jpg";
			StorageFile f = FileHelper.openImageFile(fileName);
			// For the settings item the upload source is the prefs backup file in the backup
			// folder, not an image.
			if(itemId == SYNC_SETTINGS_ID)
			{
				fileName = BackupManager.prefsFileName(0);
				f = FileHelper.openChild(FileHelper.getBackupPath(), fileName);
			}

			if(!f.exists())
				throw new Exception("File not found");

			// Size and modified time are taken from the file itself and sent with the upload, so
			// the remote timestamp follows the local file's last-modified time.
			long imageModifiedTime = f.lastModified();
			long fullSize = (long) f.length();


			sendMessage(14017, fileName, (long)fullSize);
			DebugLog.logDebug("Cloud", "Send File *" + fullSize + ": "  + fileName + " @ " + imageModifiedTime + "=" +  DateUtil.formatMillis(imageModifiedTime));

			// Sends the same request as deleteRemoteImage with an empty modified value; it must
			// succeed before the file is sent with the second request.
			String[] serverData = callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=APP_ID_PLACEHOLDER&date={date}&z={checksum}&action=regdi&id={id}&dm={modified}", new String[] { "{id}", "{modified}" }, new String[] { itemId + "", "" });
			if(serverData == null)
			{
				throw new Exception("failed to prepare image transfer");
			}

			serverData = callCloudWithFile("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=APP_ID_PLACEHOLDER&date={date}&z={checksum}&action=regii&id={id}&sz={size}&dm={modified}", new String[] { "{id}", "{size}", "{modified}" }, new String[] { itemId + "", fullSize + "", imageModifiedTime + "" }, f);
			if(serverData == null)
			{
				throw new Exception("failed to transfer image part");
			}

			return true;
		}catch (Exception e)
		{
			DebugLog.logDebug("Cloud", "Send File Error: " + e.getMessage());
			throw e;
		}
	}

    private boolean updateLocalData(SyncDiff item) throws Exception {
		// The remote item is fetched with includeAll false and handed to the data store with the
		// cloud folder as base path; empty data and store failures both throw.
		String itemLine = fetchRemoteData(item.remoteFile.id, false);
		if(itemLine == null || itemLine.length() == 0)
		{
			throw new Exception("failed retrieving remote data");
		}
		if(!dataStore.storeRemoteItem(item, true, itemLine, false, true, FileHelper.cloudPath))
		{
			throw new Exception("failed to update local data");
		}
		return true;
	}

    private boolean updateRemoteData(SyncDiff item) throws Exception {
		String id = item.localFile.id + "";
		// The remote id takes precedence when a remote entry exists, so a changed local item
		// overwrites its existing cloud record.
		if(item.remoteFile != null)id = item.remoteFile.id + "";
		String itemFlags = item.localFile.flags + "";
        String itemCode = item.localFile.code;
        String itemShelf = item.localFile.shelf;

		String itemData = dataStore.getItemValue(item.localFile.id);

		// Items with flags 1 are sent with empty code, shelf and value and only their id, modified
		// time and flag.
		if(item.localFile.flags == 1)
		{
			//flag 1: send no code, shelf or value
			itemData = "";
			itemCode = "";
			itemShelf = "";
			itemFlags = "1";
		}

		// Modified time, code, shelf and value are each passed through ChecksumHelper.encodeParam
		// keyed on the last server URL; id and flags go unencoded.
		String[] serverData = callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=APP_ID_PLACEHOLDER&date={date}&z={checksum}&action=regud&id={id}&cd={code}&dm={modified}&sh={shelfname}&fg={flags}&va={value}",
				new String[] { "{id}", "{modified}", "{code}", "{shelfname}", "{flags}", "{value}" },
				new String[] { id, ChecksumHelper.encodeParam(item.localFile.modified, ServerUrls.lastUrl), ChecksumHelper.encodeParam(itemCode, ServerUrls.lastUrl), ChecksumHelper.encodeParam(itemShelf, ServerUrls.lastUrl), itemFlags, ChecksumHelper.encodeParam(itemData, ServerUrls.lastUrl) });
		if(serverData == null)
		{
			return false;
		}
		
		// The note taken from the sent data is what makes refreshLocalImage act on this item
		// afterwards.
		item.note = ImageUtils.lookupValue("5", "1", itemData);

        return true;
	}

    /**
     * Checks a series of rules in order and stops at the first that matches, setting statusMessage
     * and, for some rules, syncNeeded. Timestamps are strings compared with compareTo, so order is
     * lexicographic. Returns true when a message was set. An exception is logged and gives false,
     * because statusMessage is assigned only right before a return.
     */
    public static boolean computeSyncStatus(Context context) {
		try
		{
			String sShelf = AppPrefs.baseUrl;
			String sShelfId = AppPrefs.shelfIdPref;
			String sYours = AppPrefs.settingsPref;
			String sShelfLoc = AppPrefs.settingsFileName;
			String sYoursLoc = AppPrefs.lastMessage;
			
			statusMessage = "";
			syncNeeded = false;


			DebugLog.logDebug("cloud", "check-sync, rem A/D/I:" + sShelfId + "/" + sShelf + "/" + sYours + ", loc D/I: " + sShelfLoc + "/" + sYoursLoc + ", last sync TS:"  + ShelfSettings.lastCloudSyncTs);

			// The later of the two remote timestamps by string order; it is used only in the
			// never-synced rule.
			String sRemoteSyncTs = sShelf;
			if(sYours.compareTo(sRemoteSyncTs) > 0)
				sRemoteSyncTs = sYours;
			
			int cnt = AppPrefs.counter;
			int tmpCnt = AppPrefs.pendingCount;

			// Without a license and with a positive list limit, the pending count is capped at
			// max(counter, limit). For example, counter 50, limit 100 and pending 130 give 100, so
			// the message reports a change of 50.
			int tmpCntMax = AppPrefs.listLimit;
			if(tmpCntMax > 0 && !AppPrefs.hasLicense())
			{
				int ccu = Math.max(cnt, tmpCntMax);
				if(tmpCnt > ccu)
				{
					tmpCnt = ccu;
				}
			}
			
			if(tmpCnt != cnt)
			{
				statusMessage = LanguageStrings.getStringById(context, StringIds.syncCountChanged) + " " + Math.abs(tmpCnt - cnt);
				// A count difference forces a sync only when one side has zero items; other
				// differences only set the message.
				syncNeeded = (tmpCnt == 0 || cnt == 0);
				return true;
			}
			
			if(ShelfSettings.lastCloudSyncTs.isEmpty())
			{
				//never synced before
				if(!sRemoteSyncTs.isEmpty() || !sShelfLoc.isEmpty())
				{
					//data exists on one side
					statusMessage = LanguageStrings.getStringById(context, StringIds.needInitialSync);
					syncNeeded = true;
					return true;
				}
			}
			else
			{
				//synced before
				if(sShelf.isEmpty() && !sShelfLoc.isEmpty())
				{
					statusMessage = LanguageStrings.getStringById(context, StringIds.remoteMissing);
					syncNeeded = true;
					return true;
				}
				if(!sShelf.isEmpty() && sShelfLoc.isEmpty())
				{
					statusMessage = LanguageStrings.getStringById(context, StringIds.localMissing);
					return true;
				}
				
				if(!sYours.isEmpty() && sYoursLoc.isEmpty())
				{
					statusMessage = LanguageStrings.getStringById(context, StringIds.needsSync);
					return true;
				}
				
				//only if remote data exists
				if(! sShelf.isEmpty() && ShelfSettings.lastCloudSyncTs.compareTo(sShelf) < 0)
				{
					//last sync before last recorded remote item mod date > local data outdated
					statusMessage = LanguageStrings.getStringById(context, StringIds.needsSync);
					return true;
				}
				if(! sYours.isEmpty() && ShelfSettings.lastCloudSync.compareTo(sYours) < 0)
				{
					//last sync before item TS 
					statusMessage = LanguageStrings.getStringById(context, StringIds.needsSync);
					return true;
				}
				
				//only if local data exists
				if(! sShelfLoc.isEmpty() && ShelfSettings.lastCloudSyncTs.compareTo(sShelfLoc) < 0)
				{
					statusMessage = LanguageStrings.getStringById(context, StringIds.needsDownload);
					return true;
				}
				if(! sYoursLoc.isEmpty() && ShelfSettings.lastCloudSync.compareTo(sYoursLoc) < 0)
				{
					statusMessage = LanguageStrings.getStringById(context, StringIds.needsDownload);
					return true;
				}
				
				// With all three values set, sShelfLoc later than both remote values asks for a
				// download, and earlier than both asks for a sync; a mixed order falls through to
				// the age check.
				if(! sShelfLoc.isEmpty() && ! sShelfId.isEmpty() && ! sShelf.isEmpty())
				{
					if(sShelfId.compareTo(sShelfLoc) < 0 && sShelf.compareTo(sShelfLoc) < 0)
					{
						statusMessage = LanguageStrings.getStringById(context, StringIds.needsDownload);
						return true;
						
					}
					else if(sShelfLoc.compareTo(sShelfId) < 0 && sShelfLoc.compareTo(sShelf) < 0)
					{
						statusMessage = LanguageStrings.getStringById(context, StringIds.needsSync);
						return true;
					}
				}

				
				//last sync older than 24 hours
				Calendar calx = DateUtil.currentCalendar();
				calx.add(Calendar.HOUR, -24);
				String compareTs = DateUtil.formatMillis(calx.getTimeInMillis());
				if(ShelfSettings.lastCloudSync.compareTo(compareTs) < 0)
				{
					statusMessage = LanguageStrings.getStringById(context, StringIds.staleCloud);
					syncNeeded = true;
					return true;
				}
			}
			
			statusMessage = "";
		}
		catch(Exception e)
		{
			DebugLog.logDebug("cloud", "Get cloud used failed: " + e.getMessage());
		}
		return !statusMessage.isEmpty();
	}

    public CloudSync(Context context) {
		// Passing no task makes createDataStore create a new ActivityHelper.
		dataStore = createDataStore(context, null);
	}

    private void setStatus(String status) {
		sendMessage(14006, status, null);
	}
	private void sendMessage(int msgId, String stringPart, Object objectPart) {
		// Messages are dropped when no handler is set, including before setHandler and after
		// release.
		Handler handler = this.handler;
		if(handler == null)return;
		HandlerMessage msg = new HandlerMessage(0, msgId, stringPart, handler);
		msg.obj = objectPart;
		msg.send();
	}

    /**
     * Does nothing without remote settings. When not forced, it also keeps existing local settings
     * if a local backup exists and there are pending local items. The downloaded file is copied
     * into the backup folder as prefs backup 0 and restored from there. Forced calls return
     * silently; otherwise a toast reports the outcome.
     */
    public boolean restoreRemoteSettings(SyncDiff item, boolean preferRemote) throws Exception {
		if(item.remoteFile.imageModified == 0)return false;  //no remote settings
		if(!preferRemote && item.localFile.imageModified != 0 && AppPrefs.pendingCount > 0)return false;

		setStatus("restoring remote settings");
		if(!downloadRemoteImage(item, item.remoteFile.id))
		{
			throw new Exception("download of settings failed");
		}
		
		//place the downloaded settings as backup file to restore from
		FileHelper.copyFileSimple(FileHelper.cloudPath, FileHelper.getBackupPath(), REMOTE_SYNC_IMAGE_FILE, BackupManager.prefsFileName(0));
		
		BackupManager backupManager = new BackupManager(context, AppPrefs.getSettingsFile(context, ShelfSettings.prefs(context), true));
		boolean restored = backupManager.restoreSettingsFile(0);
		if(preferRemote)return restored;
		if(restored)
		{
			UiUtils.showToast(context, LanguageStrings.getStringById(context, StringIds.restoreSuccessMsg));
		}
		else
		{
			UiUtils.showToast(context, LanguageStrings.getStringById(context, StringIds.restoreFailedMsg));
		}
		return restored;
	}
	

	public void release() {
		// Requests a stop and shuts down the data store, then drops the handler, so later
		// sendMessage calls are no-ops.
		stopSync(true);
		dataStore.shutdown();
		handler = null;
		syncThread = null;
		context = null;
		taskState = null;
	}

    public SyncDiff buildSettingsItem() {
		// The remote settings timestamp is the first "[!]" field of the reply's first line, in
		// millis. A missing or unparsable value leaves remote imageModified at 0, which later
		// steps read as no remote settings.
		String[] serverData = callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=APP_ID_PLACEHOLDER&date={date}&z={checksum}&action=regup&id=0", null, null);
		String settingsRemoteTs = "";
		if(serverData != null && serverData.length > 0)
		{
			settingsRemoteTs = serverData[0].split(Pattern.quote("[!]"))[0].trim();
		}

		SyncDiff item = new SyncDiff();
		item.localFile = new ItemEntry();
		item.localFile.id = SYNC_SETTINGS_ID;
		// The local side uses the time of the prefs backup file, so pushSettings compares backup
		// file ages.
		item.localFile.imageModified = BackupManager.getPrefsBackupTimeMillis(context);

		item.remoteFile = new ItemEntry();
		item.remoteFile.id = SYNC_SETTINGS_ID;
		if(!settingsRemoteTs.isEmpty())
		{
			try
			{
				item.remoteFile.imageModified = Long.parseLong(settingsRemoteTs);
			}catch(Exception ex)
			{
				DebugLog.logDebug("cloud", "failed to parse settings TS " + settingsRemoteTs);
			}
		}

		DebugLog.logDebug("cloud", "settings TS " + item.localFile.imageModified + "/" + item.remoteFile.imageModified + "-" + settingsRemoteTs);

		return item;
	}


	/**
	 * Also stores context and task on this instance as a side effect. Both constructors rely on
	 * this, because dataStore is final and must be assigned from the returned manager.
	 */
	public ShelfSyncManager createDataStore(Context context, ActivityHelper taskState) {
		FileHelper.setupPaths(context);
		ConnectionManager.setSubFolder("");

		if(taskState == null)
		{
			taskState = new ActivityHelper(context);
		}
		
		this.context = context;
		this.taskState = taskState;
		return new ShelfSyncManager(context);
	}

	public boolean isIdle() {
		// False while state is 0, 2 or 3 or minorState is 2 or 3; state starts at 0, so a new
		// instance is not idle.
		return (state != 2
				&& state != 3
				&& state != 0
				&& minorState != 2
				&& minorState != 3);

	}

	private String fetchRemoteData(long itemId, boolean includeAll) throws Exception {
    	String id = itemId + "";
    	String[] serverData = callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=APP_ID_PLACEHOLDER&date={date}&z={checksum}&action=reggd&id={id}", new String[] { "{id}" }, new String[] { id });
    	if(serverData == null || serverData.length == 0)return null;
    	// Any split other than four fields yields null. The rebuilt line joins a marker, the id,
    	// the includeAll flag, "xx" and the fourth remote field with "]=]", in the form
    	// storeRemoteItem reads.
    	String[] fields = StringUtil.splitArrayWithOptions(serverData[0], "[!]", 4, false, true);
    	if(fields.length != 4)return null;

		String itemLine = "rem-gti-end" + "]=]" + id + "]=]" +
				(includeAll ? "1" : "0" ) + "]=]" +
				"xx" + "]=]" +
				fields[3];
		return itemLine;
    }

	private boolean fetchRemoteItems(boolean includeAll) {
		// The item list goes to addRemoteItem after reportCount receives the raw line count, empty
		// lines included; the image list then goes to addRemoteFile. A failure of either request
		// returns false.
		String[] serverData = callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=APP_ID_PLACEHOLDER&date={date}&z={checksum}&action=regld&id=0", null, null);
		if(serverData == null) return false;

		dataStore.reportCount(serverData.length + "");
		for (int i = 0; i < serverData.length; i++)
		{
			if(serverData[i].isEmpty())continue;
			dataStore.addRemoteItem(serverData[i]);
		}

		serverData = callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=API_KEY_PLACEHOLDER&c=APP_ID_PLACEHOLDER&date={date}&z={checksum}&action=regli&id=0", null, null);
		if(serverData == null) return false;

		for (int i = 0; i < serverData.length; i++)
		{
			if(serverData[i].isEmpty())continue;
			dataStore.addRemoteFile(serverData[i]);
		}

		return true;
	}

	private boolean prepareSync(int runType) {
		// Refuses while a run holds syncRunning. Otherwise it clears the session, sets state to
		// the run type, resets counters and lastError, makes sure a no-media file exists in the
		// cloud folder and notifies the UI.
		if(syncRunning)return false;

		dataStore.clearSession();
		
		state = runType;
		minorState = 0;
		lastError = "";
		processedCount = 0;
		totalCount = 1;
		currentItem = null;
				
		FileHelper.createNoMediaFile(FileHelper.cloudPath);

		//notify ui
		sendMessage(14016, "", "");
		
		return true;		
	}

    private void handleCloudError(String errorMsg) {
		DebugLog.logDebug("Cloud", "cloud error: " + lastError.isEmpty() + " >> " + errorMsg);
		// Only the first error of a run is kept, since lastError is reset only in prepareSync. It
		// shows a generic text unless debugMode is on, then sets minor state 3 and requests a
		// stop.
		if(lastError.isEmpty())
		{
			lastError = "Cloud call failed";
			if(AppInfo.debugMode){
				lastError = errorMsg;
				new Exception(errorMsg).printStackTrace();
			}
			setStatus(lastError);
			sendMessage(14008, lastError, null);
			setMinorState(3);
			stopSync(false);
		}
	}

    private void runSync(int syncOptions, boolean allData, boolean fullRestore, boolean doFullSync) {
		String compareLocalTs = ShelfSettings.lastCloudSyncTs;
		boolean claimed = false;
		try
		{
			setMinorState(STATE_I11R);
			synchronized (syncLock) {
				if(syncRunning) throw new Exception("sync already running");
				syncRunning = true;
				claimed = true;
			}

			ConnectionManager.setSubFolder("");
			boolean syncContents = false;
			boolean syncSettings = false;
			
			// Low four bits select the sync mode and higher bits the categories: 0x80 adds
			// contents, 0x100 adds settings. syncNow's 51 gives mode 3 and categories 48, so
			// neither flag is set.
			int syncMode = syncOptions % 16;
			int categories = syncOptions - syncMode;
			if((categories & 0x80) != 0){
				syncContents = true;
			}
			if((categories & 0x100) != 0){
				syncSettings = true;
			}

			if(doFullSync){
				dataStore.clearQueue();
			}

			//restore fully when no local items exist
			fullRestore = AppPrefs.pendingCount == 0 || fullRestore;
			
			//sync settings
			setStatus("comparing settings");
			SyncDiff settingsItem = buildSettingsItem();
			
			//compare settings
			if(fullRestore){
				restoreRemoteSettings(settingsItem, false);
			}else{
				downloadSettingsImage(settingsItem);
				pushSettings(settingsItem, syncSettings);
			}
			
			//compare data
			setStatus("comparing cloud data");

			DebugLog.logDebug("Sync", "get items " + syncMode + "," + categories + "," + syncContents + "," + allData);

			dataStore.prepareQuery(allData);

			//fetch from cloud
			if(!fetchRemoteItems(allData))
			{
				if(dataStore.stopRequested)
					throw new Exception("Action Stopped");
				throw new Exception("Cannot query items");
			}
			
			ArrayList<SyncDiff> queue = dataStore.fetchItems(allData, true);
			
			if(dataStore.stopRequested)
				throw new Exception("Action Stopped");
			
			if(queue == null)
				throw new Exception("Sync failed");

			//limit
			int maxSize = AppPrefs.counter;
			maxSize = Math.max(AppPrefs.listLimit, maxSize);

			dataStore.applyLimit(queue, maxSize);
			String runUUID = dataStore.computeSyncStamp(queue, compareLocalTs, syncMode, true, true, true, syncContents, (allData), syncSettings);
			
			//process queue
			int loop = queue.size();
			boolean limitTest = false;
			// A positive maxItems caps this run and is consumed; capped runs check
			// ShelfSettings.isNetworkCloudAllowed instead of plain connectivity before each entry.
			if(maxItems > 0){
				loop = loop > maxItems ? maxItems : loop;
				maxItems = 0;
				limitTest = true;
			}

			totalCount = loop;
			processedCount = 0;
			setMinorState(STATE_I12R);
			boolean refreshLocal = false;
			for (int i = 0; i < loop; i++)
			{
				if(limitTest){
					if(!ShelfSettings.isNetworkCloudAllowed(context))
						throw new Exception("connection dropped");
				}else{
					if(!NetworkUtils.isOnline(context))
						throw new Exception("connection dropped");
				}

				SyncDiff syncItem = queue.get(i);

				DebugLog.logDebug("Sync", "sync item " + syncItem.describeFull());
				
				processedCount = i+1;
				currentItem = syncItem;
				sendMessage(14018, null, null);
				

				//update local values
				if(syncItem.action == 11)
				{
					setStatus("update local data " + syncItem.getPath());
					if(!updateLocalData(syncItem))
						throw new Exception("failed to update local data");

					if(syncItem.action == 11)
					{
						refreshLocalImage(syncMode, syncContents, syncSettings, syncItem);
					}
					refreshLocal = true;
				}
				
				//delete local item
				if(syncItem.action == 13)
				{
					setStatus("delete local data " + syncItem.getPath());
					String modifiedTsD = "";
					if(syncItem.localFile != null)
					{
						if(syncItem.remoteFile != null)
							modifiedTsD = syncItem.remoteFile.modified;
						if(!dataStore.deleteLocalItem(syncItem.localFile.id, modifiedTsD))
							throw new Exception("failed to delete local data");

						syncItem.indicatorAction = 10;
					}
				}

				//delete remote item
				if(syncItem.action == 14)
				{
					setStatus("delete remote data " + syncItem.getPath());
					String modifiedTs = "";
					if(syncItem.localFile != null)
					{
						modifiedTs = syncItem.localFile.modified;
					}
					
					if(syncItem.remoteFile != null)
					{
						if(!deleteRemoteData(syncItem.remoteFile.id, modifiedTs))
							throw new Exception("failed to delete remote data");
						if(syncItem.remoteFile.imageModified > 0)
							syncItem.indicatorAction = 14;
					}
				}
				
				if(syncItem.action == 12)
				{
					setStatus("update remote data " + syncItem.getPath());
					if(!updateRemoteData(syncItem))
						throw new Exception("failed to update remote data");
					refreshLocalImage(syncMode, syncContents, syncSettings, syncItem);
				}
				
				// Image steps run after the data step. Branches that finish set indicatorAction to
				// 10, so at most one of the checks below acts on the image per entry.
				if(syncItem.indicatorAction == 13)
				{
					setStatus("delete local image " + syncItem.getPath());
					if(!deleteLocalImage(syncItem, syncItem.localFile.id))
						throw new Exception("failed to delete local image");
				}
				
				if(syncItem.indicatorAction == 14)
				{
					setStatus("delete remote image " + syncItem.getPath());
					String modifiedTs = "";
					if(syncItem.localFile != null){
						// Only a negative local image time is sent as the modified value;
						// otherwise it is empty.
						if(syncItem.localFile.imageModified < 0){
							modifiedTs = syncItem.localFile.imageModified + "";
						}
					}
					if(!deleteRemoteImage(syncItem.remoteFile.id, modifiedTs))
						throw new Exception("failed to delete remote image");
				}
				
				if(syncItem.indicatorAction == 11)
				{
					setStatus("update local image " + syncItem.getPath());
					if(!downloadRemoteImage(syncItem, syncItem.remoteFile.id))
						throw new Exception("failed to retrieve remote image");
				}
				
				if(syncItem.indicatorAction == 12)
				{
					setStatus("update remote image " + syncItem.getPath());
					if(!uploadImage(syncItem))
						throw new Exception("failed to update remote image");
				}

				//throttle unless an active task is running
				if(taskState != null && !taskState.cancelled)
				{
				}
				else
				{
					StringUtil.sleepQuietly(50);
				}

				
				//stop action
				if(dataStore.stopRequested)
					throw new Exception("Action Stopped");
			}
			
			//refresh local
			if(refreshLocal)
			{
				DebugLog.logDebug("sync", "check required fields");
				dataStore.checkRequiredFields(true);
			}
			
			ShelfPreferences.saveLastCloudSync(context);
			
			ShelfPreferences.saveLastCloudSyncTime(context, runUUID);
			
		}catch (Exception e)
		{

			// If a cloud call already reported an error, that message is kept, because
			// handleCloudError records only the first.
			String logMsg = e.getMessage();
			handleCloudError("Update Failed " + logMsg);
			e.printStackTrace();
		}finally{
			// Runs on both success and failure. The flag is released only by the run that claimed
			// it, background refresh errors are ignored, and minor state ends at 2 unless the run
			// failed with 3.
			if(claimed) syncRunning = false;
			try
			{
				DebugLog.logDebug("sync", "finished TS = " + ShelfSettings.lastCloudSyncTs);
				CentralData.refreshCloudUsedCountInBackground(taskState);
			}
			catch(Exception e)
			{
			}

			syncThread = null;
			if(minorState != 3 )setMinorState(2);
			sendMessage(10242, "", null);
		}
	}

	private void setMinorState(int i) {
        this.minorState = i;
        DebugLog.logDebug("Cloud", "change minor state: " + minorState);
        // The message carries both states as "state/minorState".
        sendMessage(10241, state + "/" + minorState, null);
    }
    
	/**
	 * Resets state through prepareSync, then runs runSync on a new thread and returns that thread
	 * to the caller.
	 */
	public Thread startSyncThread(final int syncOptions, final boolean allData, final boolean fullRestore, final boolean doFullSync, int runType) {
		prepareSync(runType);
		DebugLog.logDebug("Cloud", "start threaded async");
		syncThread = new Thread(new Runnable() {
			@Override
			public void run() {
				runSync(syncOptions, allData, fullRestore, doFullSync);
			}
		});
		syncThread.start();
		return syncThread;
	}

	public void stopSync(boolean hide) {
		DebugLog.logDebug("Cloud", "stop requested");
		// Sets the data store flag that runSync checks after fetching and after each entry, then
		// notifies the handler with a stop marker.
		dataStore.stopRequested = true;
		sendMessage(14006, null, "[*[stp]*]");
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Replaces context and task without rebuilding the data store.
	 */
	public void attach(Context context, ActivityHelper taskState) {
		this.context = context;
		this.taskState = taskState;
	}

	public boolean checkSyncNeeded() {
		// Reports false while any instance's run holds syncRunning, without computing a status.
		if(syncRunning)return false;
		return computeSyncStatus(context);
	}

	/**
	 * Runs on the caller's thread and processes at most 100 entries. It reuses syncNeeded from the
	 * last status check as doFullSync. Success means no error was recorded during the run.
	 */
	public boolean syncNow() {
		if(syncRunning)return false;
		if(!prepareSync(STATE_I13R))return false;
		
		DebugLog.logWarning("Cloud", "start sync in line");
		maxItems = 100;
		runSync(51, true, false, syncNeeded);
		return (lastError.isEmpty());
	}

	/**
	 * Uses the given task, so its cancelled flag controls throttling.
	 */
	public CloudSync(Context context, ActivityHelper taskState) {
		dataStore = createDataStore(context, taskState);
	}
}
