package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.os.Handler;

import app.cache.StorageFile;

import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Moves app files between storage locations on a background thread for MoveImagesProgress.
 * Progress goes to the progress handler as code 10156 (current, max); at the end the progress gets
 * code 10154 (done) or 10155 with error set, and its onComplete runs on the UI thread.
 */
public class FileMover {
	/** finished or stopped moves */
	public static int moveCount = 0;

	private static final String IMAGE_MASK = "^[0-9]+([_][0-9]+)?\\.jpg";

	/**
	 * Moves the files under fromPath whose names match mask (all files when it is blank), subfolders
	 * included, to the same places under toPath. moveFlag 0 deletes each source file once copied,
	 * any other value leaves it.
	 */
	public static void moveFiles(final Activity activity, final CopyProgress progress, final String fromPath, final String toPath, final String mask, final int moveFlag) {
		new Thread(new Runnable() {
			public void run() {
				String error = null;
				try {
					error = move(progress, fromPath, toPath, mask, moveFlag == 0);
				} catch (Exception ex) {
					error = ex.getMessage() == null ? ex.toString() : ex.getMessage();
				}
				finish(activity, progress, error);
			}
		}, "MoveFiles").start();
	}

	/**
	 * Moves everything under fromPath into the app's own (scoped) files folder.
	 */
	public static void moveScoped(Activity activity, CopyProgress progress, String fromPath) {
		moveFiles(activity, progress, fromPath, FileHelper.getFilesPath(), "", 0);
	}

	/**
	 * Moves the item images for the storage change under way: mode 2 from shared storage to the
	 * internal folder, 3 the other way, 5 into the scoped covers folder. Other modes have nothing
	 * to move.
	 */
	public static void moveAll(Activity activity, CopyProgress progress) {
		String from = null;
		String to = null;
		switch (FileHelper.storageMode) {
			case 2:
				from = FileHelper.getImagesPath();
				to = FileHelper.internalPath;
				break;
			case 3:
				from = FileHelper.internalPath;
				to = FileHelper.getImagesPath();
				break;
			case 5:
				from = FileHelper.getImagesPath();
				to = FileHelper.getCoversPath();
				break;
			default:
				break;
		}
		if (from == null || to == null || from.equalsIgnoreCase(to)) {
			finish(activity, progress, null);
			return;
		}
		moveFiles(activity, progress, from, to, IMAGE_MASK, 0);
	}

	private static String move(CopyProgress progress, String fromPath, String toPath, String mask, boolean deleteSource) {
		StorageFile folder = FileHelper.openDirectory(fromPath);
		if (folder == null || !folder.exists())
			return null;
		List<String> files = new ArrayList<String>();
		Pattern pattern = mask == null || mask.length() == 0 ? null : Pattern.compile(mask, Pattern.CASE_INSENSITIVE);
		collect(folder, "", pattern, files);
		Handler handler = progress.handlerRef != null ? progress.handlerRef.get() : null;
		String error = null;
		for (int i = 0; i < files.size(); i++) {
			String name = files.get(i);
			int p = name.lastIndexOf(FileHelper.separator);
			String sub = p < 0 ? "" : name.substring(0, p + 1);
			String file = name.substring(p + 1);
			String from = FileHelper.joinPath(fromPath, sub);
			String to = FileHelper.joinPath(toPath, sub);
			FileHelper.ensureDir(to);
			if (FileHelper.copyFileFallback(from, to, file, file, true)) {
				if (deleteSource)
					FileHelper.deleteFileIn(from, file);
			} else {
				DebugLog.logError("move", "cannot move " + name);
				error = "cannot move " + name;
			}
			CopyProgress step = new CopyProgress(0, 10156, "", handler);
			step.current = i + 1;
			step.max = files.size();
			step.postTo(handler);
		}
		return error;
	}

	/**
	 * Adds the paths, relative to the moved folder, of the files whose names match.
	 */
	private static void collect(StorageFile folder, String prefix, Pattern mask, List<String> files) {
		StorageFile[] entries = folder.listFiles();
		if (entries == null)
			return;
		for (StorageFile entry : entries) {
			if (entry.isDirectory())
				collect(entry, prefix + entry.getName() + FileHelper.separator, mask, files);
			else if (mask == null || mask.matcher(entry.getName()).find())
				files.add(prefix + entry.getName());
		}
	}

	private static void finish(Activity activity, final CopyProgress progress, String error) {
		if (error == null) {
			progress.code = 10154;
		} else {
			progress.code = 10155;
			progress.error = error;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				progress.notifyDone();
			}
		});
	}
}
