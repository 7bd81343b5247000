/*
 * Lists the plain files directly inside the folder named by the "search_text" extra, hands them
 * all to one MediaScannerConnection.scanFile call, and closes the screen once every path has
 * reported back.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import app.cache.StorageFile;

import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.LanguageStrings;

import java.util.ArrayList;

/**
 * Has the media scanner look at the files of one folder (extra "search_text"), so the media library
 * follows a change such as a new .nomedia file, then finishes with RESULT_OK.
 */
public class SyncMediaFiles extends Activity {
	private int pending = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(24, 24, 24, 24);
		text.setText(LanguageStrings.getStringById(this, R.string.sync_media_title));
		setContentView(text);

		ArrayList<String> paths = new ArrayList<String>();
		String folder = getIntent().getStringExtra("search_text");
		StorageFile dir = folder == null ? null : FileHelper.openDirectory(folder);
		StorageFile[] files = dir == null || !dir.exists() ? null : dir.listFiles();
		if (files != null) {
			for (StorageFile file : files) {
				if (!file.isDirectory())
					paths.add(file.getPath());
			}
		}
		// The result is set before any branch, so the caller sees RESULT_OK whether or not
		// anything was scanned.
		setResult(RESULT_OK);
		// With no paths no scan callback would ever arrive, so the screen finishes at once.
		if (paths.size() == 0) {
			finish();
			return;
		}
		pending = paths.size();
		MediaScannerConnection.scanFile(getApplicationContext(), paths.toArray(new String[paths.size()]), null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						// pending counts down once per scanned path; the listener may run off the
						// main thread, so finish is posted to it.
						if (--pending == 0) {
							runOnUiThread(new Runnable() {
								public void run() {
									finish();
								}
							});
						}
					}
				});
	}
}
