/*
 * Shows a progress screen while images are moved to another storage location, then applies the
 * result once the move ends. onCreate takes the move settings from the launching Intent, or from
 * the ThemeState that saveInstanceState stored when the activity is recreated. It then either
 * starts the move through FileMover or, if an earlier instance had already reached the end, only
 * counts it. handleResult reads each CopyProgress by its code and either updates the bar or calls
 * finishMove. finishMove deletes the source or saves the new location, depending on the kind of
 * move, and then closes the activity.
 */
package com.evvinia.lib.shelfapps;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.drawer.ThemeState;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;

//---------------------------------------------------------------------
// MOVE IMAGES PROGRESS

//----------------------------------------------
public class MoveImagesProgress extends ActivityBase
{
	protected MoveImagesProgress activity2 = this;
	/**
	 * True for a path-to-path move, and also for the scoped move. It selects the FileMover call,
	 * hides the stop button and blocks back.
	 */
	protected boolean movingFiles = false;
	protected int moveFlag = 0;
	/**
	 * Set only by onCreate, when no source path was given and storageMode is 5, or when restored
	 * from saved state.
	 */
	protected boolean moveScoped = false;
	protected String fromPath = "";
	protected String toPath = "";
	protected String mask = "";
	/**
	 * Last values reported to the bar. refreshView redraws from them and saveInstanceState keeps
	 * them across recreation.
	 */
	protected int progressValue = 0;
	protected int progressMax = 1;
	/**
	 * Set once the move has ended or been stopped. It is saved, so a recreated activity calls
	 * markFinishable instead of starting the move again.
	 */
	private boolean canFinish = false;

	//----------------------------------------------
	private void finishMove(boolean move_result)
	{
		canFinish = true;

		DebugLog.logWarning("MOVE IMAGES", "finished: " + (move_result ? "true" : "false"));
		// Scoped move: the source data root is deleted whatever the result. Only on success is
		// layout mode 4 set, the transfer marker written and settings refreshed.
		if (moveScoped)
		{
			FileHelper.deleteFileNamed(fromPath, "");

			if (move_result)
			{
				ShelfPreferences.setLayoutMode(this, 4);
				FileHelper.createDeviceXferMarker();
				ShelfSettings.refreshAfterChange(this, true);
				FileHelper.writeNoMediaFiles();
			}
		}
		else
		{
			// Path-to-path move: the source is deleted and settings are refreshed without looking
			// at move_result.
			if (movingFiles)
			{
				FileHelper.deleteFileNamed(fromPath, "");
				ShelfSettings.refreshAfterChange(this, true);
				FileHelper.writeNoMediaFiles();
			}
			else
			{
				// Whole-library move (moveAll): the new location is saved only on success.
				if (move_result)
					ShelfPreferences.saveImagesLocation(this);
				else
				{
					// could not move - stay where you are
					UiUtils.showToastResource(activity2, StringIds.moveFailed);
				}
			}
		}

		finish();
	}

	//----------------------------------------------
	private boolean getBooleanExtra(ThemeState args, String name, boolean default_value)
	{
		// Returns default_value when the state is null, the key is missing or the stored object is
		// not a Boolean. In that last case the cast throws and the exception is swallowed.
		if (args == null)
			return default_value;

		try
		{
			Object value = args.extras.get(name);
			return (value == null ? default_value : (boolean) value);
		}
		catch (Exception ex)
		{
		}
		return default_value;
	}

	//----------------------------------------------
	private int getIntExtra(ThemeState args, String name, int default_value)
	{
		// Same rules as getBooleanExtra, for Integer values. A value stored as another boxed type,
		// such as Long, also falls back to the default.
		if (args == null)
			return default_value;

		try
		{
			Object value = args.extras.get(name);
			return (value == null ? default_value : (int) value);
		}
		catch (Exception ex)
		{
		}
		return default_value;
	}

	//----------------------------------------------
	private void startMove()
	{
		// The progress starts with code 10155, which handleResult treats as failure. A completion
		// whose code the mover leaves unchanged therefore finishes as a failed move.
		final CopyProgress progress = new CopyProgress(0, 10155, "", callbackHandler);
		// when done, hand the progress object back to the activity's handler
		progress.onComplete = new Runnable()
		{
			public void run()
			{
				try
				{
					Message msg = new Message();
					msg.obj = progress;
					callbackHandler.dispatchMessage(msg);
				}
				catch (Exception ex)
				{
				}
			}
		};

		// The order matters: onCreate sets movingFiles together with moveScoped, so the scoped
		// check must come first. Then comes the path-to-path move with mask and moveFlag, else
		// moveAll.
		if (moveScoped)
		{
			FileMover.moveScoped(this, progress, fromPath);
		}
		else if (movingFiles)
		{
			FileMover.moveFiles(this, progress, fromPath, toPath, mask, moveFlag);
		}
		else
		{
			FileMover.moveAll(this, progress);
		}
	}

	//----------------------------------------------
	private void markFinishable()
	{
		// allow finishing and advance the move counter
		canFinish = true;
		// moveCount is a field on FileMover. It is bumped here from onCreate when a finished move
		// is restored, and from onDestroy on a real close.
		FileMover.moveCount++;
	}

	//----------------------------------------------
	private void updateProgress(final int move_current, final int move_max)
	{
		// report progress on UI
		int real_max = move_max;
		// The inputs are clamped before dividing. A non-positive max becomes 1, and a max below
		// current becomes current + 1. Example: current 5, max 0 gives real_max 6 and 500 / 6 =
		// 83, shown as "83%   5/6". Current 3, max 10 shows "30%   3/10".
		if (real_max <= 0)
			real_max = 1;

		if (real_max < move_current)
			real_max = move_current + 1;

		int progress_percent = (100 * move_current / real_max);

		// A negative current gives a negative percent, for example -2 of 10 gives -20, which is
		// floored to 0 here.
		if (progress_percent < 0)
			progress_percent = 0;

		if (progress_percent > 100)
			progress_percent = 100;

		// The clamped values are stored so a later refreshView or saveInstanceState reuses them.
		progressMax = real_max;
		progressValue = move_current;

		ProgressBar pr = (ProgressBar) findViewById(ResourceIds.progressBar);
		pr.setProgress(progress_percent);

		TextView tx = (TextView) findViewById(ResourceIds.progressText);
		tx.setText(progress_percent + "%" + "   " + move_current + "/" + real_max);
	}

	private void updateProgress(long move_current, long move_max)
	{
		// Long counters are narrowed to int before the same clamping.
		updateProgress((int) move_current, (int) move_max);
	}

	//----------------------------------------------
	private void refreshView()
	{
		UiUtils.setProgressIndeterminate(this, true);

		TextView tx = (TextView) findViewById(ResourceIds.statusText);
		if (movingFiles)
		{
			tx.setText(LanguageStrings.getStringById(this, StringIds.movingFilesText));
			// The stop button is hidden for path-to-path and scoped moves, so stop_clicked can
			// only be reached during moveAll.
			View v = findViewById(ResourceIds.stopButton);
			v.setVisibility(View.INVISIBLE);
			setTitle(LanguageStrings.getStringById(this, StringIds.movingFilesTitle));
		}
		else
		{
			// Runs on onCreate and on every onResume. Storage modes 0, 1 and 4 call
			// finishMove(true) right here, while 2, 3 and 5 only set the text and wait for the
			// move result.
			switch (FileHelper.storageMode)
			{
				case 0:
					tx.setText(LanguageStrings.getStringById(this, StringIds.storageInternalText));
					finishMove(true);
					break;
				case 1:
					tx.setText(LanguageStrings.getStringById(this, StringIds.storageExternalText));
					finishMove(true);
					break;
				case 2:
					tx.setText(LanguageStrings.getStringById(this, StringIds.storageInternalText));
					break;
				case 3:
					tx.setText(LanguageStrings.getStringById(this, StringIds.storageExternalText));
					break;
				case 4:
					tx.setText(LanguageStrings.getStringById(this, StringIds.storageScopedText));
					finishMove(true);
					break;
				case 5:
					tx.setText(LanguageStrings.getStringById(this, StringIds.storageScopedText));
					break;
				default:
					break;
			}
		}

		// Redraws the bar from the last stored values, for example after recreation.
		updateProgress(progressValue, progressMax);
	}

	//----------------------------------------------
	// AH CALLBACK

	//----------------------------------------------
	@Override
	protected boolean handleResult(CopyProgress result)
	{
		try
		{
			boolean res = true;
			// Codes 10219 and 10154 end successfully, 10155 ends as a failure and 10156 is a
			// progress tick. Any other code, or an exception while handling one, falls through to
			// the base class.
			switch (result.code)
			{
				case 10219:
				case 10154:
					DebugLog.logDebug("move", "move finished, ok");
					canFinish = true;
					finishMove(true);
					break;

				case 10155:
					DebugLog.logDebug("move", "move finished, error " + result.error);
					canFinish = true;
					finishMove(false);
					break;

				case 10156:
					updateProgress(result.current, result.max);
					break;

				default:
					res = false;
					break;
			}

			if (res)
				return true;
		}
		catch (Exception ex)
		{
			DebugLog.logError("move", "MOVE IMAGES callback error:" + ex.getMessage());
		}

		return super.handleResult(result);
	}

	//----------------------------------------------
	// SYSTEM

	//----------------------------------------------
	@Override
	public Object saveInstanceState()
	{
		try
		{
			// These keys must match the names read back in onCreate's restore branch. The values
			// are boxed, and getIntExtra and getBooleanExtra cast them back.
			ThemeState result = new ThemeState();
			result.extras.put("prgValue", progressValue);
			result.extras.put("prgMax", progressMax);
			result.extras.put("movingFiles", movingFiles);
			result.extras.put("canFinish", canFinish);
			result.extras.put("moveFlag", moveFlag);
			result.extras.put("moveScoped", moveScoped);
			result.extras.put("fromPath", fromPath);
			result.extras.put("toPath", toPath);
			result.extras.put("mask", mask);
			return result;
		}
		catch (Exception ex)
		{
			DebugLog.logError("InstanceData", ex.getMessage());
			return null;
		}
	}

	//----------------------------------------------
	@Override
	public void onBackPressed()
	{
		// Back is ignored while movingFiles is set. Otherwise it closes without calling
		// finishMove, so no result is applied.
		if (movingFiles)
			return;

		finish();
	}

	//----------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.moveImagesProgress);
		UiUtils.hideKeyboard(this);

		// A non-null ThemeState means the activity is being recreated, so the settings come from
		// it and not from the Intent.
		ThemeState last = loadThemeState();
		if (last == null)
		{
			// only if not in state
			Intent intent = getIntent();
			movingFiles = intent.getBooleanExtra("movingFiles", false);
			canFinish = intent.getBooleanExtra("canFinish", false);
			moveFlag = intent.getIntExtra("moveFlag", 0);
			fromPath = intent.getStringExtra("fromPath");
			toPath = intent.getStringExtra("toPath");
			mask = intent.getStringExtra("mask");

			if (mask == null)
				mask = "";

			// No source path plus storage mode 5 turns this into a scoped move from the data root
			// into the files path, whatever the Intent's movingFiles said.
			if (StringUtil.isBlank(fromPath) && (FileHelper.storageMode == 5))
			{
				movingFiles = true;
				moveScoped = true;
				fromPath = FileHelper.getDataRootDir();
				toPath = FileHelper.getFilesPath();
				mask = "";
				DebugLog.logDebug("move", "going to scoped");
			}

			DebugLog.logDebug("move", "from " + fromPath + " to " + toPath);
		}
		else
		{
			progressValue = getIntExtra(last, "prgValue", 0);
			// A missing prgMax restores as 0. updateProgress later clamps it to at least 1.
			progressMax = getIntExtra(last, "prgMax", 0);
			canFinish = getBooleanExtra(last, "canFinish", false);
			movingFiles = getBooleanExtra(last, "movingFiles", false);
			moveFlag = getIntExtra(last, "moveFlag", 0);
			moveScoped = getBooleanExtra(last, "moveScoped", false);
			fromPath = (String) last.extras.get("fromPath");
			toPath = (String) last.extras.get("toPath");
			mask = (String) last.extras.get("mask");

			if (mask == null)
				mask = "";
		}

		refreshView();

		// An earlier instance that already finished only bumps the counter. Otherwise the move
		// starts, and it starts again if a recreation happens before the end.
		if (canFinish)
			markFinishable();
		else
			startMove();
	}

	//----------------------------------------------
	@Override
	protected void onDestroy()
	{
		// isFinishing tells a real close from a recreation after a configuration change, so the
		// counter is bumped only on a real close.
		if (isFinishing())
			markFinishable();

		super.onDestroy();
	}

	//----------------------------------------------
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	//----------------------------------------------
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	//----------------------------------------------
	@Override
	protected void onResume()
	{
		super.onResume();

		refreshView();
	}

	//----------------------------------------------
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	//----------------------------------------------
	public void stop_clicked(View v)
	{
		// A user stop counts as a failed move: for moveAll the location is not saved and the
		// failure toast is shown.
		canFinish = true;
		finishMove(false);
	}

	//----------------------------------------------
	@Override
	protected boolean handleExtraBack()
	{
		if (movingFiles)
			return true; // disable back while moving
		else
			return super.handleExtraBack();
	}
}
