/*
 * Runs a fixed sequence of startup steps when the app opens, then opens the home screen. The
 * static checkAction counter picks the next step in runNextAction: app password, runtime
 * permissions, consent check with content setup, service thread with action-bar opt-in,
 * compact-views choice, sound choice, and finally launchHome. Steps that wait for the user report
 * back through notifyActionDone, which sends a CopyProgress to handler, and handleResult then
 * calls runNextAction on the UI thread. The counters and flags are static, so they outlive
 * recreation. onResume calls initMain, which replays from the permission step unless
 * awaitingPermission shows that a callback already moved things on.
 */
package com.evvinia.lib.shelfapps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.WindowManager;

import ads.AdManager;
import app.drawer.ListDrawerActivity;
import app.drawer.ThemeState;
import app.init.StartupHelper;
import com.evvinia.lib.centraldata.AppHooks;
import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;

//----------------------------------------------
// start activity: runs the startup actions one by one, then launches home
//----------------------------------------------
public class ShelfAppStart extends Activity
{
	private boolean isFirstLaunch = false;
	private Activity activity = this;
	/**
	 * Position in the permission list. It is never reset in this class, so permissions already
	 * checked are skipped for the rest of the process.
	 */
	private static int permissionIndex = 0;
	/**
	 * Index of the next startup step. runNextAction post-increments it, so while a step runs it
	 * already holds that step's index plus one.
	 */
	private static int checkAction = 0;
	/**
	 * Guards the one-time settings and database setup in initMain.
	 */
	private static boolean mainInitDone = false;
	/**
	 * Once set, any further runNextAction call only finishes this activity.
	 */
	private static boolean actionsFinished = false;
	private static boolean looperStarted = false;
	/**
	 * The dialog a step is currently showing. It is shared by the dialog steps, onPause, onResume
	 * and onTouchEvent.
	 */
	private static AlertDialog popupDialog = null;
	/**
	 * Tells the next initMain, which runs from onResume, not to advance, because the permission or
	 * password callback has already moved the sequence on.
	 */
	private static boolean awaitingPermission = false;

	//----------------------------------------------
	private void showConsentDialog()
	{
		popupDialog = null;
		// Step 4 asks only when compactViewsUpgrade is set; otherwise it moves straight to the
		// next step.
		if (!ShelfSettings.compactViewsUpgrade)
		{
			runNextAction();
			return;
		}

		DialogInterface.OnClickListener listener_yes = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				ShelfSettings.setCompactViews(activity, true);
				notifyActionDone();
			}
		};

		DialogInterface.OnClickListener listener_no = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				ShelfSettings.setCompactViews(activity, false);
				notifyActionDone();
			}
		};

		String message = LanguageStrings.getStringById(this, StringIds.compactViewsMessage);

		popupDialog = UiUtils.showAlertDialog(this, LanguageStrings.getStringById(this, StringIds.compactViewsTitle), message, 0,
				LanguageStrings.getStringById(this, StringIds.buttonNo),
				LanguageStrings.getStringById(this, StringIds.buttonYes),
				listener_no, listener_yes);

		// notifyActionDone below sets its own dismiss listener, and a dialog keeps only one, so
		// this listener is replaced.
		popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface arg0)
			{
				if (popupDialog != null)
				{
					// if it's null it means it clicked
					popupDialog = null;
					notifyActionDone();
				}
			}
		});

		popupDialog.setCancelable(false);

		// popupDialog is set at this point, so this call only arms the dismiss listener. The step
		// advances when the dialog closes, not now.
		notifyActionDone();
	}

	//-------------------------------------------------------
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{
			// Each message's CopyProgress is handled inside runOnUiThread, so step code runs on
			// the UI thread.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					CopyProgress result = (CopyProgress) msg.obj;
					handleResult(result);
				}
			});
		}
	};

	//----------------------------------------------
	private void checkGdpr()
	{
		final ShelfAppStart self = this;
		// Posted 50 ms later instead of shown at once, so the setup calls that follow in step 2
		// run before the consent helper does.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				DebugLog.logDebug("start", "gdpr check start (delayed)");
				popupDialog = ConsentHelper.showConsentDialog(self, handler, false, false);
				// With no consent dialog needed, the sequence advances at once. Otherwise the next
				// step is left to the helper, which is given handler.
				if (popupDialog == null)
				{
					runNextAction();
				}
			}
		}, 50);
	}

	//----------------------------------------------
	private void runNextAction()
	{
		final String DEBUG_TAG = "start";

		if (actionsFinished)
		{
			finish();
			return;
		}

		DebugLog.logDebug(DEBUG_TAG, "check action " + checkAction);
		// Post-increment: checkAction already points to the following step while the current one
		// runs, and the permission and resume logic rely on this.
		switch (checkAction++)
		{
			case 0:
			{
				// Step 0: with a password set, the password screen opens and onActivityResult
				// handles request 10179 as its result. Without a password, this recurses straight
				// into step 1.
				if (!StringUtil.isBlank(ShelfSettings.password))
					ShelfDialogs.openAppPassword(this);
				else
					runNextAction(); // move on
				break;
			}

			case 1:
				requestPermissions();
				break;

			case 2:
			{
				checkGdpr();

				ShelfContentProvider.initUris(this);
				ShelfSettings.refreshShelfSettings(this);

				break;
			}

			// Step 3 starts the service thread, then shows the action-bar opt-in.
			case 3:
				startLooperThread();
				showOptinDialog();
				break;

			case 4:
				showConsentDialog();
				break;

			case 5:
				showOptionalDialog();
				break;

			// Any index past 5 ends the sequence. launchHome runs on a new thread, so this call
			// returns at once.
			default:
				actionsFinished = true;
				DebugLog.logDebug(DEBUG_TAG, "actions finished");

				new Thread(new Runnable()
				{
					public void run()
					{
						launchHome();
					}
				}).start();

				break;
		}
	}

	//----------------------------------------------
	private void requestPermissions()
	{
		final String DEBUG_TAG = "start";
		String[] permissions = new String[]{android.Manifest.permission.CAMERA,
				android.Manifest.permission.INTERNET,
				android.Manifest.permission.ACCESS_NETWORK_STATE,
				android.Manifest.permission.RECEIVE_BOOT_COMPLETED};

		// On API level 33 and above the notification permission is added to the list.
		if (StringUtil.isSdkAtLeast(33))
		{
			String perm = "android.permission.";
			perm += "POST_NOTIFICATIONS";
			permissions = StringUtil.setElementGrowing(permissions, -1, perm);
		}

		// Once every entry has been walked, step 2 runs only if the sequence is at or before it.
		// Example: with checkAction at 4, a late permission result does not pull it back.
		if (permissionIndex >= permissions.length)
		{
			// all permissions checked
			if (checkAction <= 2)
			{
				checkAction = 2;
				runNextAction();
			}
			return;
		}

		checkAction = 1; // so it always can be checked if finished
		// Each call checks one entry and moves the index on. With five entries, successive calls
		// see indices 0 to 4, and the sixth call ends the walk.
		final int i = permissionIndex++;

		DebugLog.logDebug(DEBUG_TAG, "check permission " + i + " " + permissions[i]);

		String permissionString = permissions[i];
		if (StringUtil.isBlank(permissionString))
		{
			DebugLog.logDebug(DEBUG_TAG, "no permission to check " + i + " " + permissions[i]);

			// recurse till the end
			requestPermissions();
		}
		else if (ShelfDialogs.ensurePermission(this, 10098, permissionString))
		{
			DebugLog.logDebug(DEBUG_TAG, "permission already granted " + i + " " + permissions[i]);

			// recurse till the end
			requestPermissions();
		}
		else
		{
			// continues from onRequestPermissionsResult
			DebugLog.logDebug(DEBUG_TAG, "asking permission " + i + " " + permissions[i]);
			awaitingPermission = true; // prevent from checking the "next" action
		}
	}

	//----------------------------------------------
	private void showOptinDialog()
	{
		// Step 3's dialog is shown only when actionBarUpgrade is set, with the same
		// dismiss-listener handling as showConsentDialog.
		popupDialog = null;
		if (!ShelfSettings.actionBarUpgrade)
		{
			runNextAction();
			return;
		}

		DialogInterface.OnClickListener listener_yes = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{

				ShelfSettings.setActionBar(activity, true);
				notifyActionDone();
			}
		};

		DialogInterface.OnClickListener listener_no = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				ShelfSettings.setActionBar(activity, false);
				notifyActionDone();
			}
		};

		String message = LanguageStrings.getStringById(this, StringIds.actionBarMessage);

		popupDialog = UiUtils.showAlertDialog(this, LanguageStrings.getStringById(this, StringIds.actionBarTitle), message, 0,
				LanguageStrings.getStringById(this, StringIds.buttonNo),
				LanguageStrings.getStringById(this, StringIds.buttonYes),
				listener_no, listener_yes);

		popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface arg0)
			{
				if (popupDialog != null)
				{
					// if it's null it means it clicked
					popupDialog = null;
					notifyActionDone();
				}
			}
		});

		popupDialog.setCancelable(false);

		notifyActionDone();
	}

	//----------------------------------------------
	private void showOptionalDialog()
	{
		popupDialog = null;
		// Step 5 depends on soundEnabledUpgrade. Unlike the other two dialogs, Yes is passed as
		// the first button and No as the second.
		if (!ShelfSettings.soundEnabledUpgrade)
		{
			runNextAction();
			return;
		}

		DialogInterface.OnClickListener listener_yes = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{

				ShelfSettings.setSoundEnabled(activity, true);
				notifyActionDone();
			}
		};

		DialogInterface.OnClickListener listener_no = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				ShelfSettings.setSoundEnabled(activity, false);
				notifyActionDone();
			}
		};

		String message = LanguageStrings.getStringById(this, StringIds.soundMessage);

		popupDialog = UiUtils.showAlertDialog(this, LanguageStrings.getStringById(this, StringIds.soundTitle), message, 0,
				LanguageStrings.getStringById(this, StringIds.buttonYes),
				LanguageStrings.getStringById(this, StringIds.buttonNo),
				listener_yes, listener_no);

		popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface arg0)
			{
				if (popupDialog != null)
				{
					// if it's null it means it clicked
					popupDialog = null;
					notifyActionDone();
				}
			}
		});

		popupDialog.setCancelable(false);

		notifyActionDone();
	}

	//----------------------------------------------
	private void notifyActionDone()
	{
		// fake callback to get from other contexts back to same UI
		final CopyProgress result = new CopyProgress(checkAction, 10098, "", handler);
		// max records the step counter at the time of the call. handleResult reads only the code,
		// 10098, which it maps to runNextAction.
		result.max = checkAction;

		// With no dialog up, the result is sent now. Otherwise it is sent only when the dialog is
		// dismissed, and this replaces any earlier dismiss listener.
		if (popupDialog == null)
		{
			result.send();
		}
		else
		{
			popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface arg0)
				{
					result.send();
				}
			});
		}
	}

	//----------------------------------------------
	private void handleResult(CopyProgress result)
	{
		try
		{
			// Codes 10098, 10179 and 10293 all advance the sequence and other codes are ignored.
			// An exception from a step shows the start-error toast.
			switch (result.code)
			{
				case 10098:
					runNextAction();
					break;

				case 10179:
				{
					runNextAction();
					break;
				}

				case 10293:
				{
					runNextAction();
					break;
				}
			}
		}
		catch (Exception ex)
		{
			UiUtils.showToastResource(this, StringIds.startError);
		}
	}

	//----------------------------------------------
	private void initCore()
	{
		// looperStarted is static, so services are set up at most once per process, even if step 3
		// runs again after a resume.
		if (looperStarted)
			return;

		looperStarted = true;
		ShelfServices.initServices(this);
	}

	//----------------------------------------------
	private void startLooperThread()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				// The new thread gets its own Looper before initServices runs on it.
				Looper.prepare();
				initCore();
			}
		}).start();
	}

	//----------------------------------------------
	private void launchHome()
	{
		// Runs off the UI thread, from runNextAction's default case. It starts ShelfAppHome with
		// CLEAR_TOP, then finishAffinity closes this task's activities.
		popupDialog = null;
		DebugLog.logDebug("start", "launch");

		ListDrawerActivity.restartClass = ShelfAppHome.class;
		Intent intent = new Intent(this, ShelfAppHome.class);
		intent.putExtra("firstCall", "1");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);

		AppHooks.instance.onActivityCreate(this);

		setResult(RESULT_CANCELED);
		finishAffinity();
	}

	//----------------------------------------------
	private void initMain()
	{
		DebugLog.logInfo("start", "main init");

		// Settings, app info and the database are set up only on the first initMain of the
		// process.
		if (!mainInitDone)
		{
			mainInitDone = true;

			ShelfSettings.initSettings(this);

			AppInfo.initActivity(this);

			DebugLog.logInfo("start", "main init - db create start");
			ShelfDatabase.createDatabase(this);
			DebugLog.logInfo("start", "main init - db create finish");

			if (DatabaseUpgrader.upgradeResult.error != null)
			{
				DebugLog.logError("start", "upgrade error:" + DatabaseUpgrader.upgradeResult.error.getMessage() + " from version " + DatabaseUpgrader.upgradeResult.fromVersion);
				UiUtils.showToastResource(this, StringIds.upgradeError);
			}
		}

		// With no callback pending, any checkAction above 0 is reset to 1. Each resume therefore
		// replays from the permission step, skipping permissions already walked, and then runs the
		// later steps again.
		if (!awaitingPermission)
		{
			if (checkAction > 0)
			{
				// if we already did the first anyway
				checkAction = 1;
			}

			DebugLog.logInfo("start", "check actions");
			runNextAction();
		}
		else
		{
			DebugLog.logInfo("start", "from permissions, not checking actions");
			// this is only used when returning from permissions
			awaitingPermission = false;
		}
	}

	//----------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case 10179:
			{
				if (resultCode == RESULT_CANCELED)
				{
					// close app
					finish();
					break;
				}

				DebugLog.logWarning("start", "password accepted");

				// accepted, proceed to run next action
				awaitingPermission = true; // the resume that follows must not advance the sequence too
				runNextAction();
				break;
			}

			// Request 10219 only closes this activity.
			case 10219:
				finish();
				break;
		}
	}

	//----------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// onRetainNonConfigurationInstance always returns an object, so null here means a fresh
		// start and not a recreation. Only a fresh start unpauses ads.
		isFirstLaunch = (getLastNonConfigurationInstance() == null);
		if (isFirstLaunch)
		{
			AdManager.paused = false;
		}
		ShelfAppLifecycle.initialize(this);
		StartupHelper.initAsyncOnUi(this);
		AppInfo.init(this);

		// A stored value above 1 turns on all debug logging for this one start, and the value is
		// reset to 0 first.
		if (AppPrefs.getIntPref(this, "pref_not_ask_boot_log") > 1)
		{
			// one time pref
			AppPrefs.putIntPref(this, "pref_not_ask_boot_log", 0);
			DebugLog.enableAll();
		}

		super.onCreate(savedInstanceState);
		DebugLog.logInfo("start", "start create");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		AppHooks.instance.onActivityPause(this);
	}

	//----------------------------------------------
	@Override
	protected void onDestroy()
	{
		// Only actionsFinished and checkAction are reset here. permissionIndex and mainInitDone keep
		// their values.
		if (isFinishing())
		{
			// not closing by rotation
			actionsFinished = false;
			// After a real close, the next launch begins again at step 0, the password check.
			checkAction = 0;
		}
		super.onDestroy();
	}

	//----------------------------------------------
	@Override
	protected void onPause()
	{
		// Leaving the screen dismisses an open step dialog. For the step dialogs, whose listener
		// notifyActionDone has set, this dismissal also sends the advance result.
		if (popupDialog != null)
		{
			try
			{
				popupDialog.dismiss();
				popupDialog = null;
			}
			catch (Exception ex)
			{
			}
		}

		super.onPause();
	}

	//----------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// permissionIndex - 1 is the entry just asked about, because requestPermissions
		// post-increments it.
		DebugLog.logDebug("start", "permission returned " + (permissionIndex - 1));

		// continue with the next permission
		awaitingPermission = true; // the resume that follows must not advance the sequence too
		requestPermissions();
	}

	//----------------------------------------------
	@Override
	protected void onResume()
	{
		super.onResume();

		// These branches only log, except that a dialog still open on resume is dismissed.
		// initMain then decides whether to advance.
		if (checkAction == 0)
			DebugLog.logDebug("start", "resume - begin");
		else if (popupDialog != null)
		{
			DebugLog.logDebug("start", "resume - from popup");
			popupDialog.dismiss();
			popupDialog = null;
		}
		else if (awaitingPermission)
			DebugLog.logDebug("start", "resume - from permissions");
		else
			DebugLog.logDebug("start", "resume - from somewhere else #" + checkAction);

		initMain();
	}

	//----------------------------------------------
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Any non-null object does here; it only lets onCreate recognise a recreation.
		ThemeState result = new ThemeState();
		return result;
	}

	//----------------------------------------------
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// A finger lift anywhere drops the dialog reference without dismissing it, clears the
		// permission wait and advances one step. Every touch event is consumed.
		switch (event.getAction())
		{
			case MotionEvent.ACTION_UP:
				DebugLog.logInfo("start", "touch event");

				// close dialogs

				popupDialog = null;
				awaitingPermission = false;
				runNextAction();
				break;
		}

		return true;
	}
}
