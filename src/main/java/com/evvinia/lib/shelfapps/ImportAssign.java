/*
 * Runs an import as a sequence of dialogs and background tasks that share one ImportJob. Each
 * dialog or ImportTasks task posts a CopyProgress to callbackHandler with its own code, and
 * handleResult moves the job to the next step. The order is: file chosen (10212), file read
 * (10208), then matchFields and applyShelf, optional field ticking (10211), shelf (10213) and
 * duplicate (10214) choices, then saving with progress (10209) and finish (10210). The job is
 * handed back through saveState when the screen is recreated, so a read or import in progress
 * keeps its data.
 */
package com.evvinia.lib.shelfapps;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.cache.SafStorage;
import app.drawer.ThemeState;

import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;

import java.util.ArrayList;

/**
 * Import screen: the user picks a file (a recent export or any document), the file is read, its
 * fields are matched to the shelf fields by name (unmatched ones become new fields), the user
 * checks which fields to take, may pick a folder with the item images, and starts the import.
 * Extra "shelf" is the shelf items without a shelf value go to.
 */
public class ImportAssign extends ActivityBase {
	protected ImportJob job = null;
	protected String filePath = null;
	protected boolean importing = false;
	protected ProgressDialog progressDialog = null;
	private CharSequence[] recentFiles = null;
	private ArrayList<ImportField> listedFields = new ArrayList<ImportField>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		screenName = "screen-import";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_assign);
		setTitle(LanguageStrings.getStringById(this, R.string.import_title));
		((TextView) findViewById(R.id.import_assign_help)).setText(LanguageStrings.getStringById(this, R.string.import_help));
		((TextView) findViewById(R.id.import_assign_file_button)).setText(LanguageStrings.getStringById(this, R.string.import_choose_file));
		((TextView) findViewById(R.id.import_assign_fields_button)).setText(LanguageStrings.getStringById(this, R.string.import_choose_fields));
		((TextView) findViewById(R.id.import_assign_images_button)).setText(LanguageStrings.getStringById(this, R.string.import_choose_images));
		((TextView) findViewById(R.id.import_assign_use_ids)).setText(LanguageStrings.getStringById(this, R.string.import_use_ids));
		((TextView) findViewById(R.id.import_assign_start_button)).setText(LanguageStrings.getStringById(this, R.string.import_start));
		((TextView) findViewById(R.id.import_assign_shelf_button)).setText(LanguageStrings.getStringById(this, R.string.import_choose_shelf));
		((TextView) findViewById(R.id.import_assign_duplicates_button)).setText(LanguageStrings.getStringById(this, R.string.import_choose_duplicates));

		// A recreated screen takes over the earlier job, together with its path, fields and
		// cursor.
		ThemeState state = loadThemeState();
		if (state != null && state.payload instanceof ImportJob) {
			job = (ImportJob) state.payload;
			filePath = job.path;
		} else {
			// A new job takes the caller's shelf as the default; without the extra it stays null,
			// and the shelf is then read from the file.
			job = new ImportJob();
			job.defaultTitle = getIntent().getStringExtra("shelf");
		}
		// The job holds the application context rather than this activity, and it is set again
		// after every recreation.
		job.appContext = getApplicationContext();
		updateViews();
		// The file picker opens at once only when there is no file yet, so a restored screen does
		// not ask again.
		if (filePath == null)
			chooseFile();
	}

	@Override
	public Object saveState() {
		// loadThemeState in onCreate reads this payload back.
		ThemeState state = new ThemeState();
		state.payload = job;
		return state;
	}

	private void updateViews() {
		TextView tv = (TextView) findViewById(R.id.import_assign_file);
		tv.setText(filePath == null ? LanguageStrings.getStringById(this, R.string.import_no_file) : FileHelper.getFileName(filePath));

		// Only fields that will be imported count, and the "_id_" column never counts; at least
		// one is needed to start.
		int n = 0;
		for (ImportField f : job.fields) {
			if (f.enabled && !f.name.equalsIgnoreCase("_id_"))
				n++;
		}
		tv = (TextView) findViewById(R.id.import_assign_fields);
		tv.setText(LanguageStrings.getStringById(this, R.string.import_fields_status).replace("{count}", "" + n));

		tv = (TextView) findViewById(R.id.import_assign_shelf);
		tv.setText(StringUtil.isBlank(job.defaultTitle) ? LanguageStrings.getStringById(this, R.string.import_shelf_from_file) : job.defaultTitle);
		tv = (TextView) findViewById(R.id.import_assign_duplicates);
		// A chosen mode wins over the setting, and the index is clamped to the three options, so a
		// scanDuplicates of 5 shows the third option.
		tv.setText(duplicateOptions()[Math.max(0, Math.min(2, job.mode >= 0 ? job.mode : ShelfSettings.scanDuplicates))]);

		tv = (TextView) findViewById(R.id.import_assign_images);
		tv.setText(job.imageFolder == null ? LanguageStrings.getStringById(this, R.string.import_no_images) : job.imageFolder);

		// items can only be written over when the file has an id column
		CheckBox ids = (CheckBox) findViewById(R.id.import_assign_use_ids);
		ids.setVisibility(job.needsRefresh ? View.VISIBLE : View.GONE);
		ids.setChecked(job.useIdColumn);

		// Start needs rows, at least one ticked field and no import under way; the fields dialog
		// needs only a cursor that has been read.
		boolean ready = job.cursor != null && job.cursor.getCount() > 0 && n > 0 && !importing;
		findViewById(R.id.import_assign_start_button).setEnabled(ready);
		findViewById(R.id.import_assign_fields_button).setEnabled(job.cursor != null && !importing);
	}

	// ---- file

	private void chooseFile() {
		// The recent files come first and "other file" comes last, so with 3 recent files the
		// indexes 0 to 2 read a file and index 3 opens the document picker.
		recentFiles = ImportTasks.listRecentFiles();
		CharSequence[] items = new CharSequence[recentFiles.length + 1];
		System.arraycopy(recentFiles, 0, items, 0, recentFiles.length);
		items[recentFiles.length] = LanguageStrings.getStringById(this, R.string.import_other_file);
		dialog = UiUtils.showListDialog(this, LanguageStrings.getStringById(this, R.string.import_choose_file), items, new CopyProgress(0, 10212, "", callbackHandler));
	}

	private void openDocument() {
		Intent in = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		in.addCategory(Intent.CATEGORY_OPENABLE);
		in.setType("*/*");
		try {
			// The result comes back under 10281 in onActivityResult; if no app can handle the
			// intent, the exception is shown as a toast.
			startActivityForResult(in, 10281);
		} catch (Exception ex) {
			UiUtils.showLongToast(this, ex.getMessage());
		}
	}

	private void readFile(String path) {
		filePath = path;
		// The previous file's fields, rows and error are cleared so that nothing from it mixes
		// with the new read.
		job.reset();
		job.cursor = null;
		job.error = null;
		// Mode 0 makes the read load every row into the cursor, which the row count and the start
		// button then use.
		job.saveState = 0;
		// Writing over items stays off until the user ticks the box for this file.
		job.useIdColumn = false;
		showProgress(R.string.import_reading);
		// The read runs in the background and reports back as 10208; until then the cursor is
		// null, so updateViews disables start and fields.
		ImportTasks.startImportRead(getApplicationContext(), path, job, new CopyProgress(0, 10208, "", callbackHandler));
		updateViews();
	}

	/**
	 * Gives each field of the file without a column the shelf field of the same name, or of the
	 * id in an "@id" header.
	 */
	private void matchFields() {
		// Fields that already have a column keep it, and the "_id_" column is never matched to a
		// field.
		for (ImportField f : job.fields) {
			if (f.name.equalsIgnoreCase("_id_") || f.columnId > 0)
				continue;
			FieldInfo info = null;
			// A header such as "@12" looks up field id 12 directly; a suffix that is not a number
			// falls through to the label search.
			if (f.name.startsWith("@")) {
				try {
					info = ShelfSettings.columnInfo(Integer.parseInt(f.name.substring(1)));
				} catch (NumberFormatException ignored) {
				}
			}
			// The search stops at the first field in columnOrder whose label equals the name,
			// ignoring case, and skips fields of type 0.
			for (int i = 0; info == null && i < ShelfSettings.columnOrder.length; i++) {
				FieldInfo test = ShelfSettings.columnInfo(ShelfSettings.columnOrder[i]);
				if (test.type != 0 && test.label != null && test.label.equalsIgnoreCase(f.name))
					info = test;
			}
			// A lookup that finds nothing or finds a field of type 0 leaves columnId at 0, and the
			// field becomes a new field.
			if (info != null && info.type != 0) {
				// columnId takes the field's kind, not its position in columnOrder.
				f.columnId = info.kind;
				f.columnType = info.type;
			}
		}
	}

	/**
	 * A chosen shelf takes the items in place of the shelf field of the file, so that field is
	 * unticked; it can be ticked again in the fields dialog.
	 */
	private void applyShelf() {
		// With no shelf chosen, each item keeps the shelf from the file, so nothing is unticked.
		if (StringUtil.isBlank(job.defaultTitle))
			return;
		for (ImportField f : job.fields) {
			if (f.columnId == 1)
				f.enabled = false;
		}
	}

	/** duplicate handling by job.mode: 0 skip, 1 add with a numbered code, 2 skip on the same shelf only */
	private String[] duplicateOptions() {
		return new String[]{LanguageStrings.getStringById(this, R.string.import_duplicates_skip),
				LanguageStrings.getStringById(this, R.string.import_duplicates_add),
				LanguageStrings.getStringById(this, R.string.import_duplicates_shelf)};
	}

	// ---- fields

	private void chooseFields() {
		// The list is rebuilt each time so that dialog position i is listedFields index i, which
		// handleResult 10211 relies on; "_id_" is left out, so its position never shifts the
		// others.
		listedFields.clear();
		for (ImportField f : job.fields) {
			if (!f.name.equalsIgnoreCase("_id_"))
				listedFields.add(f);
		}
		CharSequence[] items = new CharSequence[listedFields.size()];
		boolean[] checked = new boolean[listedFields.size()];
		String newField = LanguageStrings.getStringById(this, R.string.import_new_field);
		for (int i = 0; i < items.length; i++) {
			ImportField f = listedFields.get(i);
			// Each entry reads as "file name → shelf field", or the new-field text when the field
			// has no column.
			items[i] = f.name + " \u2192 " + (f.columnId > 0 ? ShelfSettings.columnInfo(f.columnId).label : newField);
			checked[i] = f.enabled;
		}
		dialog = UiUtils.showMultiChoiceDialog(this, LanguageStrings.getStringById(this, R.string.import_choose_fields), items, checked, new CopyProgress(0, 10211, "", callbackHandler));
	}

	// ---- import

	private void startImport() {
		// The box only counts when the file has an id column, because that is the only time it is
		// shown.
		job.useIdColumn = job.needsRefresh && ((CheckBox) findViewById(R.id.import_assign_use_ids)).isChecked();
		// Fields without a column are created first; on an error the import does not start and
		// importing stays false.
		String error = ImportTasks.createMissingFields(this, job);
		if (error != null) {
			UiUtils.showAlert(this, error);
			return;
		}
		importing = true;
		// The counters and imageRefs are reset so that the finished toast counts only this run.
		job.rowsRead = 0;
		job.savedRows = 0;
		job.imageRefs = null;
		showProgress(R.string.import_saving);
		CopyProgress progress = new CopyProgress(0, 10210, "", callbackHandler);
		// The background save finds the job through contextRef; per-row progress arrives as 10209
		// and the end as 10210.
		progress.contextRef = job;
		job.imageProgress = new CopyProgress(0, 10209, "", callbackHandler);
		ImportTasks.startImportSave(getApplicationContext(), progress);
		updateViews();
	}

	private void showProgress(int messageId) {
		// Any earlier dialog is closed so that only one is shown; it cannot be cancelled, so Back
		// does not hide it while work runs.
		dismissProgress();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(LanguageStrings.getStringById(this, messageId));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			// dismiss can throw once the window is gone, and the reference is dropped either way.
			try {
				progressDialog.dismiss();
			} catch (Exception ignored) {
			}
			progressDialog = null;
		}
	}

	@Override
	protected boolean handleResult(CopyProgress result) {
		dialog = null;
		// The base class gets each result first, and true means it used it.
		if (super.handleResult(result))
			return true;
		switch (result.code) {
			case 10212:
				// recent file or other document
				if (recentFiles == null)
					return true;
				// A resultCode outside 0 to recentFiles.length, such as a negative one, does
				// nothing.
				if (result.resultCode >= 0 && result.resultCode < recentFiles.length)
					readFile(FileHelper.joinFileName(FileHelper.exportsPath, recentFiles[result.resultCode].toString()));
				else if (result.resultCode == recentFiles.length)
					openDocument();
				return true;
			case 10208:
				// file read
				dismissProgress();
				// An error set on the job by the read wins over the task's message; clearing the
				// cursor disables start and fields.
				if (job.error != null || result.errorMessage != null) {
					UiUtils.showAlert(this, LanguageStrings.getStringById(this, R.string.import_failed) + " " + (job.error != null ? job.error : result.errorMessage));
					job.cursor = null;
				} else {
					// Matching comes before applyShelf so that the shelf column (id 1) is known
					// when it is unticked.
					matchFields();
					applyShelf();
					// An empty file only raises a warning; start stays disabled because the count
					// is 0.
					if (job.cursor != null && job.cursor.getCount() == 0)
						UiUtils.showAlert(this, LanguageStrings.getStringById(this, R.string.import_empty));
					DebugLog.logDebug("import", "read " + filePath + ": " + job.fields.size() + " fields");
				}
				updateViews();
				return true;
			case 10211:
				// fields checked
				if (result.resultCode == 1 && result.extras instanceof boolean[]) {
					boolean[] checked = (boolean[]) result.extras;
					for (int i = 0; i < checked.length && i < listedFields.size(); i++)
						listedFields.get(i).enabled = checked[i];
				}
				updateViews();
				return true;
			case 10209:
				// rows and images saved so far
				if (progressDialog != null && result.total > 0)
					progressDialog.setMessage(LanguageStrings.getStringById(this, R.string.import_saving) + " " + result.done + "/" + result.total);
				return true;
			case 10210:
				// import finished
				importing = false;
				dismissProgress();
				// On failure the screen stays open with importing false, so start can be pressed
				// again.
				if (result.resultCode != 0 || result.errorMessage != null) {
					UiUtils.showAlert(this, LanguageStrings.getStringById(this, R.string.import_failed) + " " + result.errorMessage);
					updateViews();
				} else {
					int saved = 0;
					// The count is of rows with a saved item id; three rows of which two were
					// saved show 2, and a null imageRefs shows 0.
					for (int i = 0; job.imageRefs != null && i < job.imageRefs.length; i++) {
						if (job.imageRefs[i][1] != null)
							saved++;
					}
					UiUtils.showLongToast(this, LanguageStrings.getStringById(this, R.string.import_done).replace("{count}", "" + saved));
					// The caller is told the import succeeded, and the screen closes.
					setResult(RESULT_OK);
					finish();
				}
				return true;
			case 10213:
				// shelf name entered
				if (result.resultCode == 1) {
					// A name that is blank after trimming makes applyShelf return at once, and the
					// shelf then comes from the file.
					job.defaultTitle = result.resultText.trim();
					applyShelf();
				}
				updateViews();
				return true;
			case 10214:
				// duplicate handling chosen
				if (result.resultCode >= 0)
					job.mode = result.resultCode;
				updateViews();
				return true;
			default:
				return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled picker or one without a URI changes nothing.
		if (resultCode != RESULT_OK || intent == null || intent.getData() == null)
			return;
		if (requestCode == 10281) {
			// The document's content URI string stands in for the file path.
			readFile(intent.getData().toString());
		} else if (requestCode == 10267) {
			// folder picked through the storage access framework, kept under its path
			String folder = FileHelper.stripFileScheme(FileHelper.withTrailingSeparator(FileHelper.uriToPath(intent.getData())));
			SafStorage.instance.addToTreeCache(folder, intent.getData().toString());
			job.imageFolder = folder;
			updateViews();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is closed on pause, so results that come later have nothing to dismiss, while
		// the background work goes on.
		dismissProgress();
	}

	@Override
	protected void onDestroy() {
		// a finished screen stops a read or import still running
		if (isFinishing())
			ImportTasks.importGeneration++;
		super.onDestroy();
	}

	public void import_assign_file_clicked(View v) {
		chooseFile();
	}

	public void import_assign_fields_clicked(View v) {
		chooseFields();
	}

	public void import_assign_images_clicked(View v) {
		// A second press clears the chosen folder instead of picking a new one.
		if (job.imageFolder != null) {
			job.imageFolder = null;
			updateViews();
			return;
		}
		try {
			// The picked tree comes back under 10267 in onActivityResult.
			startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 10267);
		} catch (Exception ex) {
			UiUtils.showLongToast(this, ex.getMessage());
		}
	}

	public void import_assign_shelf_clicked(View v) {
		// The input starts with the current default title, and the answer returns as 10213.
		dialog = UiUtils.showTextInputDialog(this, 1, false, LanguageStrings.getStringById(this, R.string.import_choose_shelf), null, new CopyProgress(0, 10213, job.defaultTitle, callbackHandler));
	}

	public void import_assign_duplicates_clicked(View v) {
		// The chosen index comes back as resultCode under 10214 and becomes job.mode.
		dialog = UiUtils.showListDialog(this, LanguageStrings.getStringById(this, R.string.import_choose_duplicates), duplicateOptions(), new CopyProgress(0, 10214, "", callbackHandler));
	}

	public void import_assign_start_clicked(View v) {
		startImport();
	}
}
