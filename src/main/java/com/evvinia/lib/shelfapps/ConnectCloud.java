/*
 * Shows cloud sync actions, confirms each one with a dialog, then drives a CloudSync session and
 * displays its progress, status and a bounded log. The screen has two stages: 10 shows the action
 * buttons, and 11 shows progress or, once state or minorState is 2 or 3, the done layout.
 * Background work reports back through CopyProgress objects built on callbackHandler, and
 * handleResult dispatches them by code; the confirm dialog's code 10243 maps its id to a session
 * mode. The CloudSync object is carried across recreation by saveInstanceData and
 * restoreInstanceData, and is released only when the activity really finishes.
 */
package com.evvinia.lib.shelfapps;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ads.AdManager;
import ads.IapManager;
import app.bluetooth.ConnectionManager;
import app.drawer.ThemeState;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.centraldata.CentralData;
import com.evvinia.lib.utility.ActivityHelper;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;

public class ConnectCloud extends ActivityBase implements AdapterView.OnItemClickListener {

	/**
	 * Holds the layout for the current stage; showLayout swaps its single child.
	 */
	private LinearLayout contentLayout = null;
	/**
	 * Counts stop presses in the progress stage; the second and later presses ask stopSync for a
	 * forced stop, and refreshStage resets the count to 0.
	 */
	private int stopRequests = 0;
	/**
	 * Screen stage: 10 shows the action buttons, 11 shows progress or the finished result, and any
	 * other value keeps the current layout.
	 */
	private int stage = 10;
	/**
	 * appendLog and joinLogLines lock on this list, and it is capped at
	 * ConnectionManager.maxLogLines entries with the oldest dropped first.
	 */
	private final List<String> logLines = new ArrayList<String>();
	/**
	 * Previous log line, used to drop repeats regardless of case.
	 */
	private String lastLogLine = "";
	/**
	 * Built by updateStatusText and shown by updateProgressViews.
	 */
	private String statusText = "";

	/**
	 * restoreInstanceData may replace it with the saved session, so one session can outlive an
	 * activity instance.
	 */
	private CloudSync cloudSession;

	private ActivityHelper activityHelper = null;

	/**
	 * Called from onPause, onStop and onDestroy; detaches callbackHandler from the session and
	 * drops the helper, and onResume recreates the helper and reattaches the handler.
	 */
	private void clearHelpers() {
		activityHelper = null;
		cloudSession.setHandler(null);
	}

	/**
	 * Sets state and minorState to 0, so a following refreshStage in stage 11 picks the progress
	 * layout, not the done layout.
	 */
	private void resetSession() {

		cloudSession.lastError = "";

		cloudSession.state = 0;
		cloudSession.minorState = 0;

		synchronized (logLines) {
			logLines.clear();
			lastLogLine = "";
		}

		updateLogViews();

	}

	/**
	 * The CopyProgress carries confirmId as its id and code 10243, which handleResult uses to
	 * start the matching action; only 504 and 505 get a neutral reset button and an appended
	 * warning paragraph.
	 */
	private void showConfirmDialog(final int confirmId, final String title, final String message) {

		final CopyProgress ou = new CopyProgress(confirmId, 10243, "", callbackHandler);

		String neutralButton = null;
		String more = message;
		// sync from or to cloud offers a third option
		if (confirmId == 504 || confirmId == 505) {
			neutralButton = LanguageStrings.getStringById(this, StringIds.resetLabel);
			more += "\n\n" + LanguageStrings.getStringById(this, StringIds.resetWarning);
		}

		dialog = UiUtils
				.showOkCancelDialogWithNeutral(this, title, more, ou,
						LanguageStrings.getStringById(this, StringIds.okLabel), neutralButton,
						2, null);

	}

	/**
	 * Views are looked up across the whole activity and may be absent from a given layout, which
	 * is why every lookup is null-checked.
	 */
	private void showLayout(final int layoutId) {
		// show layout
		contentLayout.removeAllViews();
		final View thisView = getLayoutInflater().inflate(layoutId, null);
		contentLayout.addView(thisView);

		updateLabelViews();

		// Progress buttons show only in stage 11, action buttons and the stage heading only in
		// stage 10, and the progress section in any stage other than 10.
		final boolean isProgress = (stage == 11);
		View v = findViewById(ResourceIds.progressButton);
		if (v != null)
			v.setVisibility(isProgress ? View.VISIBLE : View.GONE);
		v = findViewById(ResourceIds.progressButtonInfo);
		if (v != null)
			v.setVisibility(isProgress ? View.VISIBLE : View.GONE);

		final boolean isButtons = (stage == 10);
		v = findViewById(ResourceIds.syncCloudButton);
		if (v != null)
			v.setVisibility(isButtons ? View.VISIBLE : View.GONE);
		v = findViewById(ResourceIds.syncCloudInfo);
		if (v != null)
			v.setVisibility(isButtons ? View.VISIBLE : View.GONE);
		v = findViewById(ResourceIds.syncFromCloudButton);
		if (v != null)
			v.setVisibility(isButtons ? View.VISIBLE : View.GONE);
		v = findViewById(ResourceIds.syncFromCloudInfo);
		if (v != null)
			v.setVisibility(isButtons ? View.VISIBLE : View.GONE);
		v = findViewById(ResourceIds.syncToCloudButton);
		if (v != null)
			v.setVisibility(isButtons ? View.VISIBLE : View.GONE);
		v = findViewById(ResourceIds.syncToCloudInfo);
		if (v != null)
			v.setVisibility(isButtons ? View.VISIBLE : View.GONE);
		v = findViewById(ResourceIds.stageTitle);
		if (v != null)
			v.setVisibility(isButtons ? View.VISIBLE : View.GONE);
		v = findViewById(ResourceIds.stageInfo);
		if (v != null)
			v.setVisibility(isButtons ? View.VISIBLE : View.GONE);

		v = findViewById(ResourceIds.progressSection);
		if (v != null)
			v.setVisibility(!isButtons ? View.VISIBLE : View.GONE);

		// The purchase button is visible only while IapManager reports active.
		final boolean isIap = IapManager.isActive();
		v = findViewById(ResourceIds.iapCloudButton);
		if (v != null)
			v.setVisibility(!isIap ? View.GONE : View.VISIBLE);

	}

	/**
	 * Entering or refreshing any stage starts the stop count afresh.
	 */
	private void refreshStage() {

		stopRequests = 0; // reset requests

		// change views according to stage
		int layout = 0;
		String stageText = "";

		DebugLog.logDebug("networking", "display stage " + stage);

		switch (stage) {

		case 10:
			layout = LayoutIds.connectActions;

			stageText = LanguageStrings.getStringById(this, StringIds.stageActions);

			// showErrorDialog here starts SyncHelper.syncInBackground with a code 10219 callback,
			// which handleResult answers by refreshing labels and progress.
			showErrorDialog();
			break;
		case 11:

			// a finished session shows the result layout
			if (cloudSession.minorState == 2
					|| cloudSession.state == 2
					|| cloudSession.minorState == 3
					|| cloudSession.state == 3) {
				layout = LayoutIds.connectDone;
				stageText = LanguageStrings.getStringById(this, StringIds.stageDone);
			} else {
				layout = LayoutIds.connectProgress;
				stageText = LanguageStrings.getStringById(this, StringIds.stageProgress);
			}

			break;

		}

		TextView tvStage = (TextView) findViewById(ResourceIds.stageTitle);
		if (stageText != null && tvStage != null) {
			tvStage.setText(stageText);
		}

		// Stages other than 10 and 11 leave layout at 0, so the current views stay and only the
		// texts refresh.
		if (layout != 0)
			showLayout(layout);

		updateStatusText();
		updateProgressViews();

		updateLabelViews();

	}

	private void appendLog(final String logText) {
		// Skips null, empty, and a repeat of the previous line ignoring case; "Done" right after
		// "done" is dropped.
		if (logText != null && logText.length() > 0 && !logText.equalsIgnoreCase(lastLogLine)) {
			synchronized (logLines) {
				lastLogLine = logText;
				DebugLog.logDebug("networking", "cloud Log - " + logText);
				logLines.add(logText);
				if (logLines.size() > ConnectionManager.maxLogLines)
					logLines.remove(0);
				updateLogViews();
			}
		}
	}

	/**
	 * Walks the list from the end, so the newest line comes first and every line ends with a
	 * newline; an empty list gives an empty string.
	 */
	private String joinLogLines() {

		String allLogText = "";
		synchronized (logLines) {
			for (int idx = logLines.size() - 1; idx >= 0; idx--) {
				allLogText += logLines.get(idx) + "\n";
			}
		}

		return allLogText;
	}

	/**
	 * The code 10303 callback starts with resultCode 0 and message "Cloud error". If the delete
	 * task leaves those values unchanged, handleResult shows the long error toast with that
	 * message. The logged-in uid is stored in AppPrefs.pendingRoute before the delete starts.
	 */
	private void reportCloudError() {
		UiUtils.showToast(this, LanguageStrings.getStringById(this, StringIds.deletingCloud));
		final CopyProgress ou = new CopyProgress(0L, 10303,
				"", callbackHandler);
		ou.resultCode = 0;
		ou.message = "Cloud error";
		AppPrefs.pendingRoute = FirebaseAccountHelper.getLoggedInUid();
		CentralData.deleteCloudDataInBackground(ou, AppPrefs.shelfType, activityHelper);
	}

	/**
	 * Builds the settings item and restores it on a worker thread; toasts go through
	 * showToastFromThread, and any exception is reported as a failed restore.
	 */
	private void verifyCloudAsync() {
		UiUtils.showToastResource(ConnectCloud.this, StringIds.restoringSettings);

		new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					// restore
					final SyncDiff jsonText = cloudSession.buildSettingsItem();
					if (cloudSession.restoreRemoteSettings(jsonText, true))
						UiUtils.showToastFromThread(activity,
								LanguageStrings.getStringById(activity, StringIds.restoreSettingsDone));
					else
						UiUtils.showToastFromThread(activity,
								LanguageStrings.getStringById(activity, StringIds.restoreSettingsFailed));

				} catch (Exception e) {
					// could fail
					UiUtils.showToastFromThread(activity,
							LanguageStrings.getStringById(activity, StringIds.restoreSettingsFailed));
				}

			}

		}).start();

	}

	/**
	 * Resets first so refreshStage sees state 0 and shows the progress layout before the sync
	 * thread starts reporting.
	 */
	private void startSession(final int syncMode, final boolean backup,
			final int confirmId) {

		resetSession();
		// change stage
		stage = 11;
		refreshStage();

		// start sync session
		cloudSession.startSyncThread(syncMode, true, backup, true, confirmId);

	}

	/**
	 * Mode 434 is what a sync-from-cloud confirmation (504) yields with resultCode 2: 304 | 2 |
	 * 0x80 = 434.
	 */
	private void startDefaultSync() {

		// start sync session
		startSession(434, true, 504);

	}

	/**
	 * Ignored outside stage 11. The first press calls stopSync(false), and any further press
	 * before the next refreshStage calls stopSync(true).
	 */
	private void requestStop() {

		if (stage == 11) {
			stopRequests++;
			DebugLog.logDebug("networking", "stop requested * " + stopRequests);
			cloudSession.stopSync(stopRequests >= 2);
			updateProgressViews();
		}

	}

	/**
	 * Follows AppPrefs.keepScreenOn, which can undo the flag onCreate always adds, then starts the
	 * background sync check and refreshes labels.
	 */
	private void applyScreenFlags() {
		if (AppPrefs.keepScreenOn) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		showErrorDialog();

		updateLabelViews();
	}

	private void showErrorDialog() {

		final CopyProgress ou = new CopyProgress(0L,
				10219, "", callbackHandler);

		SyncHelper.syncInBackground(this, activityHelper, ou);

	}

	/**
	 * appendLog calls this while holding the logLines lock, which joinLogLines takes again; Java
	 * monitors are reentrant, so this does not block.
	 */
	private void updateLogViews() {

		View v = findViewById(ResourceIds.logText);
		if (v != null) {
			((TextView) v).setText(joinLogLines());
		}

		v = findViewById(ResourceIds.errorText);
		if (v != null) {
			((TextView) v).setText(cloudSession.lastError);
		}

	}

	private void updateProgressViews() {

		// update log
		updateLogViews();

		// update progress bar
		View v = contentLayout.findViewById(ResourceIds.progressBar);
		if (v != null) {
			final ProgressBar pb = (ProgressBar) v;
			// A total of 0 or less shows an indeterminate bar. Otherwise the bar shows an integer
			// percent capped at 100: 45 of 60 gives 4500 / 60 = 75, and 70 of 60 gives 116, shown
			// as 100.
			if (cloudSession.totalCount <= 0)
				pb.setIndeterminate(true);
			else {
				int progress = ((cloudSession.processedCount * 100) / cloudSession.totalCount);
				int progressValue = (progress > 100 ? 100 : progress);
				pb.setIndeterminate(false);
				pb.setProgress(progressValue);
			}
		}

		v = contentLayout.findViewById(ResourceIds.progressText);
		if (v != null) {
			// The text stays empty until there is both a positive total and a current item.
			if (cloudSession.totalCount > 0 && cloudSession.currentItem != null) {
				// Divides by totalCount, so 45 of 60 shows "75.0% 45 / 60".
				final float progress = ((cloudSession.processedCount) / ((float) cloudSession.totalCount))
						* (float) 100;
				((TextView) v).setText(String.format(

				"%1.1f%% %d / %d", progress, cloudSession.processedCount,
						cloudSession.totalCount));

			} else {
				((TextView) v).setText("");
			}
		}

		v = contentLayout.findViewById(ResourceIds.statusText);
		if (v != null) {
			((TextView) v).setText(statusText);
		}

	}

	private void updateLabelViews() {

		View v = findViewById(ResourceIds.cloudUsageText);
		if (v != null) {
			((TextView) v).setText(CentralData.replaceUsageTokens(
					LanguageStrings.getStringById(this, StringIds.cloudUsage)));
		}

		v = findViewById(ResourceIds.cloudStatusText);
		if (v != null) {
			// The status line is shown only when computeSyncStatus returns true, and its text
			// comes from the static CloudSync.statusMessage.
			if (CloudSync.computeSyncStatus(this)) {
				((TextView) v).setText(CloudSync.statusMessage);
				v.setVisibility(View.VISIBLE);
			} else
				v.setVisibility(View.GONE);
		}

		// An empty lastCloudSync shows the never label after " @ ".
		v = findViewById(ResourceIds.lastSyncText);
		if (v != null) {
			((TextView) v).setText(
					LanguageStrings.getStringById(this, StringIds.lastSync) + " @ "
							+ (ShelfSettings.lastCloudSync.isEmpty()
									? LanguageStrings.getStringById(this, StringIds.lastSyncNever)
									: ShelfSettings.lastCloudSync));
		}

		v = findViewById(ResourceIds.cloudIntroText);
		if (v != null) {
			((TextView) v).setText(LanguageStrings.getStringById(this, StringIds.cloudIntro));
		}
		v = (TextView) findViewById(ResourceIds.cloudNoteText);
		if (v != null) {
			((TextView) v).setText(LanguageStrings.getStringById(this, StringIds.cloudNote));
		}

		v = (TextView) findViewById(ResourceIds.cloudFooterText);
		if (v != null) {
			((TextView) v).setText(LanguageStrings.getStringById(this, StringIds.cloudFooter));
		}

		// Labels are set by view id after every layout swap, so a freshly inflated layout gets its
		// language strings.
		LanguageStrings.setActivityText(this, ResourceIds.syncCloudButton, StringIds.syncCloud, 0);

		LanguageStrings.setActivityText(this, ResourceIds.syncCloudInfo, StringIds.syncCloudInfo, 0);

		LanguageStrings.setActivityText(this, ResourceIds.syncFromCloudButton, StringIds.syncFromCloud, 0);

		LanguageStrings.setActivityText(this, ResourceIds.syncFromCloudInfo, StringIds.syncFromCloudInfo, 0);

		LanguageStrings.setActivityText(this, ResourceIds.syncToCloudButton, StringIds.syncToCloud, 0);

		LanguageStrings.setActivityText(this, ResourceIds.syncToCloudInfo, StringIds.syncToCloudInfo, 0);

		LanguageStrings.setActivityText(this, ResourceIds.deleteCloudButton, StringIds.deleteCloud, 0);

		LanguageStrings.setActivityText(this, ResourceIds.deleteCloudInfo, StringIds.deleteCloudInfo, 0);

		LanguageStrings.setActivityText(this, android.R.id.empty, StringIds.emptyList, 0);

		LanguageStrings.setActivityText(this, ResourceIds.progressButton, StringIds.progressButton, 0);

		LanguageStrings.setActivityText(this, ResourceIds.extraActionButton, StringIds.extraAction, 0);

		LanguageStrings.setActivityText(this, ResourceIds.extraActionInfo, StringIds.extraActionInfo, 0);

	}

	@Override
	protected boolean handleIntent(final Intent intent) {
		// Returns true only when the AutoRestoreLatest extra equals "1".
		if (intent == null)
			return false;

		String autoRestore = intent.getStringExtra("AutoRestoreLatest");
		if (autoRestore != null && autoRestore.length() > 0 && autoRestore.equals("1")) {
			// Removing the extra keeps this same intent from starting another sync if it is
			// handled again.
			intent.removeExtra("AutoRestoreLatest");
			// delay and run sync
			new Thread(new Runnable() {

				@Override
				public void run() {

					// allow display of UI
					StringUtil.sleepQuietly(1000L);

					// After the one-second pause, startDefaultSync runs on the UI thread because
					// it swaps layouts and updates views.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							startDefaultSync();
						}

					});

				}

			}).start();

			return true;

		}

		return false;

	}

	@Override
	protected boolean handleResult(final CopyProgress ou) {

		// Each handled code returns true below; unknown codes go to the base class.
		switch (ou.code) {

		case 10219:

			updateLabelViews();
			updateProgressViews();

			break;

		case 10303:

			// Arrives after the cloud delete; re-runs the sync check and labels before reporting
			// the outcome.
			showErrorDialog();
			updateLabelViews();

			// show message

			if (ou.resultCode == 1)
				UiUtils.showToast(this, LanguageStrings.getStringById(this, StringIds.cloudWarning));
			else
				UiUtils.showLongToast(this,
						LanguageStrings.getStringById(this, StringIds.cloudError) + ": " + ou.message);

			break;

		case 14006:

			// log

			appendLog(ou.text);
			// appendLog already refreshes the log when it accepts a line; this call also refreshes
			// the log when a duplicate is dropped.
			updateLogViews();

			break;

		case 14008:
		case 10241:

			updateStatusText();
			updateProgressViews();

			break;

		case 14016:
		case 10242:

			refreshStage();

			break;

		case 14018:

			updateProgressViews();

			break;

		case 10243:

			// confirmation dialog closed
			final int lastAction = ou.resultCode;

			// A resultCode of 0 or less does nothing. A resultCode of 2 uses flags 304, otherwise
			// 48. So 504 gives 48|2|0x80 = 178 or 304|2|0x80 = 434, 503 gives 51 or 307, and 505
			// gives 177 or 433.
			if (lastAction >= 1) {
				int flags = 48;
				if (lastAction == 2)
					flags = 304;

				// get what to do depending on confirmation
				switch ((int) ou.id) {

				// 200 comes from the restore-settings menu item.
				case 200:
					verifyCloudAsync();
					break;

				case 503:
					startSession(flags | 3, false, 503);
					break;

				case 504:
					startSession(flags | 2 | 0x80, true, 504);
					break;

				case 505:
					startSession(flags | 1 | 0x80, false, 505);
					break;

				case 506:
					reportCloudError();
					break;

				default:
					break;

				}
			}

			break;

		default:
			return super.handleResult(ou);

		}

		return true;

	}

	@Override
	public Object saveInstanceData() {

		try {
			DebugLog.logWarning("Cloud", "SAVE DATA");

			// Packs the live session object and the stage so a recreated activity continues the
			// same session; any exception returns null, so nothing is restored.
			final ThemeState payload = new ThemeState();
			payload.payload = cloudSession;
			payload.extras.put("stage", stage);

			DebugLog.logDebug("InstanceData", "saved data");

			return payload;

		} catch (Exception e) {
			DebugLog.logError("InstanceData", e.getMessage());
			return null;
		}

	}

	/**
	 * A saved state replaces the fresh session built in onCreate and clears needReload. The
	 * purchase refresh then sends code 10309, which handleResult here passes to the base class.
	 */
	protected void restoreOrStart() {
		// restore if possible

		final ThemeState instanceOu = readSavedState();
		if (instanceOu != null) {
			restoreInstanceData(instanceOu);
			needReload = false;
		}

		final CopyProgress p = new CopyProgress(0L, 10309, "",
				callbackHandler);
		IapManager.refresh(this, new Runnable() {
			@Override
			public void run() {
				p.send();
			}
		}, false);
	}

	/**
	 * Expects the payload and the "stage" entry written by saveInstanceData.
	 */
	protected void restoreInstanceData(final ThemeState instanceOu) {

		// restore thread
		cloudSession = (CloudSync) instanceOu.payload;

		// Reattaches this instance's handler so the running session reports to it.
		cloudSession.setHandler(callbackHandler);

		// stage
		stage = (int) instanceOu.extras.get("stage");

		DebugLog.logDebug("InstanceData", "restored data");

	}

	/**
	 * Maps state 503–506 to an action title and minorState to a phase label, joined by a newline.
	 * State 0 gives an empty title, and any other state leaves statusText unchanged. Only the text
	 * with the title removed is logged: state 504 with minorState 501 sets the sync-from title
	 * plus the first-pass label, and logs just that label.
	 */
	public void updateStatusText() {

		String text = null;
		String label = null;

		// set title
		switch (cloudSession.state) {
		case 0:
			text = "";
			break;
		case 503:
			text = LanguageStrings.getStringById(this, StringIds.syncCloud);
			break;
		case 504:
			text = LanguageStrings.getStringById(this, StringIds.syncFromCloud);
			break;
		case 505:
			text = LanguageStrings.getStringById(this, StringIds.syncToCloud);
			break;
		case 506:
			text = LanguageStrings.getStringById(this, StringIds.deleteCloud);
			break;
		default:
			break;

		}

		// Phase labels are looked up only for a non-blank title; an unknown minorState gives an
		// empty label.
		if (!StringUtil.isBlank(text)) {
			// new major state
			switch (cloudSession.minorState) {
			case 0:
				label = LanguageStrings.getStringById(this, StringIds.minorStateIdle);
				break;
			case 2:
				label = LanguageStrings.getStringById(this, StringIds.minorStateDone);
				break;
			case 3:
				label = LanguageStrings.getStringById(this, StringIds.minorStateStopped);
				break;
			case 501:
				label = LanguageStrings.getStringById(this, StringIds.minorStateFirstPass);
				break;
			case 502:
				label = LanguageStrings.getStringById(this, StringIds.minorStateSecondPass);
				break;
			default:
				label = "";
				break;
			}
		} else
			label = "";

		// update major and retrieve status messages

		if (text != null) {
			statusText = text;
			if (label != null && label.length() > 0)
				statusText = statusText + "\n" + label;

			statusText = LanguageStrings.applyTokens(this, statusText).trim();

			appendLog(statusText.replace(text, "").trim());
		}

	}

	public void connect_copy_delete_cloud_clicked(final View view) {

		showConfirmDialog(506,
				LanguageStrings.getStringById(this, StringIds.confirmTitle),
				LanguageStrings.getStringById(this, StringIds.deleteCloudInfo));

	}

	public void connect_copy_sync_cloud_clicked(final View view) {
		showConfirmDialog(503,
				LanguageStrings.getStringById(this, StringIds.confirmTitle),
				LanguageStrings.getStringById(this, StringIds.syncCloudInfo));
	}

	public void connect_copy_sync_from_cloud_clicked(final View view) {
		showConfirmDialog(504,
				LanguageStrings.getStringById(this, StringIds.confirmTitle),
				LanguageStrings.getStringById(this, StringIds.syncFromCloudInfo));
	}

	public void connect_copy_sync_to_cloud_clicked(final View view) {
		showConfirmDialog(505,
				LanguageStrings.getStringById(this, StringIds.confirmTitle),
				LanguageStrings.getStringById(this, StringIds.syncToCloudInfo));
	}

	public void connect_disconnect_clicked(final View view) {
		appendLog("Stopping...");
		requestStop();
	}

	public void connect_new_action_clicked(final View view) {
		resetSession();
		stage = 10;
		refreshStage();
	}

	@Override
	public boolean handleBack() {
		// In stage 11 the back key never leaves the screen: an unfinished session gets a stop
		// request, and a finished one returns to the action stage.
		if (stage == 11) {
			// if finished then allow new action otherwise stop the session
			if (cloudSession.state != 2 && cloudSession.state != 3
					&& cloudSession.minorState != 2
					&& cloudSession.minorState != 3) {
				requestStop();
				return true;
			}
			connect_new_action_clicked(null);
			return true;
		}
		return super.handleBack();
	}

	/**
	 * Does nothing while IAP is inactive.
	 */
	public void iap_cloud_clicked(final View view) {
		if (!IapManager.isActive()) {
			return;
		}
		Intent intent = new Intent(this, ShelfPreferencesIAP.class);
		startActivityForResult(intent, 10104);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		// Back from the purchase screen: reapplies the keep-screen-on preference and the sync
		// check before refreshShelf.
		case 10104:
			// get settings
			applyScreenFlags();
			refreshShelf();
			break;
		case 10264:
			refreshShelf();
			break;
		}

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		screenName = "screen-connect";

		final Intent intent = this.getIntent();

		super.onCreate(savedInstanceState);

		// Created before CloudSync, which receives it.
		activityHelper = new ActivityHelper(this);

		cloudSession = new CloudSync(this, activityHelper);

		// Keeps the screen on here unconditionally; applyScreenFlags in onResume clears it again
		// when AppPrefs.keepScreenOn is off.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setTitle(LanguageStrings.getStringById(this, StringIds.connectCloudTitle));

		setContentView(LayoutIds.connectCloud);

		contentLayout = (LinearLayout) findViewById(ResourceIds.contentLayout);

		// Runs after setContentView and the CloudSync creation, because restoring may replace
		// cloudSession and later steps find views in the layout.
		restoreOrStart();

		// handle synchronous actions required
		handleIntent(intent);

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(MenuIds.connectCloud, menu);
		ShelfDialogs.setupMenuLabels(this, menu);

		return true;
	}

	@Override
	protected void onDestroy() {

		clearHelpers();

		// A configuration change keeps the session for the saved instance data, so it is released
		// only on a real finish.
		if (isFinishing() && !changingConfig) {
			cloudSession.release();
		}

		AdManager.init();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Restore goes through confirmation 200, which handleResult answers with verifyCloudAsync.
		if (item.getItemId() == ResourceIds.menuRestoreSettings) {
			showConfirmDialog(200,
					LanguageStrings.getStringById(this, StringIds.restoreSettingsTitle),
					LanguageStrings.getStringById(this, StringIds.restoreSettingsMessage));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {

		clearHelpers();

		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		ShelfDialogs.setupMenuLabels(this, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// clearHelpers dropped the old helper, and the new one must exist before applyScreenFlags
		// and refreshStage pass it to the background sync.
		activityHelper = new ActivityHelper(this);

		applyScreenFlags();
		refreshStage();

		cloudSession.setHandler(callbackHandler);

		UiUtils.hideKeyboard(this);

		openPurchase();

	}
	
	@Override
	protected void onStop() {

		clearHelpers();

		super.onStop();
	}

}
