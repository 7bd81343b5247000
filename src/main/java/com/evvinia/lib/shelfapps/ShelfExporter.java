/*
 * Exports shelf items to a file as XML or as delimited text, and shows the dialogs that gather the
 * export options. startExport normalizes the requested names and turns the request into a list of
 * item ids, taken from one shelf query, a comma list of shelves or preselected ids. It hands that
 * list to a background thread, where writeExportFile picks the columns and output format, has
 * writeItems write a header and one row per item, and may copy the result to another folder. The
 * static exportCounter gives each job an id: a running job stops once a newer one starts, and
 * showExportResult ignores results whose id is stale. Each dialog helper wraps the caller's
 * Handler in a CopyProgress with its own request code, so replies can be told apart.
 */
package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.StringUtil;
import com.evvinia.lib.utility.UiUtils;
import com.evvinia.lib.utility.XmlUtil;

import app.cache.StorageFile;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds only static state and helpers; exportCounter is shared by every export thread and by
 * showExportResult on the caller's side.
 */
public class ShelfExporter {

    /**
     * Raised once per async export in exportCursorAsync and exportListAsync, and compared with
     * progress.requestId to spot superseded jobs; volatile so the writer thread sees a newer value
     * set from another thread.
     */
    protected static volatile long exportCounter = 0;
    /**
     * Read only by isConfigured, where it is combined with the custom field setting.
     */
    private static CopyProgress defaultCallback = new CopyProgress(0, 0, "", null);

    public static boolean isConfigured() {
        // Holds once the custom field list is non-empty, since the callback is set here at class
        // load.
        return defaultCallback != null && ShelfSettings.customExportFields.length() != 0;
    }

    /**
     * Sanitizes the file and shelf names, works out which items to export and starts the
     * background write; it returns early, without running defAction, when either sanitized name is
     * empty.
     */
    public static void startExport(Activity a, ExportRequest request, Handler callback, Runnable defAction, CopyProgress cb) {
        String fname = request.fileName;
        DebugLog.logDebug("Export", "start="+fname);
        // Lowercases the name and turns every character outside a-z, 0-9, underscore, hyphen and
        // star into an underscore, e.g. " My Books! " becomes "my_books_"; the star is kept so it
        // can later be replaced by a shelf name.
        fname = fname.trim().toLowerCase().replaceAll("[^a-z0-9_\\-*]", "_");
        if (fname.length() == 0) return;

        // cb carries the sanitized name and a request code to the Handler once the job finishes.
        cb.nameFilter = fname;
        cb.requestCode = 10138;

        String od = null;
        // The same sanitizing as the file name; this value replaces the star in the file name
        // further down.
        String shelf = request.shelfName.trim().toLowerCase().replaceAll("[^a-z0-9_\\-*]", "_");
        long shelfId = request.shelfId;
        if (shelf.length() == 0) return;

        // destname only decides how the shelves are split, the output name is still built from fname
        String destname = fname;
        // Scope 2 is the clipboard branch of showExportResult, which reads the file back as text,
        // so the extension is forced to ".txt" whatever request.fileType says.
        if (request.scope == 2) {
            if(destname.contains("*"))destname = "export_shelves";
            od = ".txt";
        }
        if (request.scope == 1 && destname.contains("*"))destname = "export_shelves";

        // Splitting into one file per shelf needs both the shelf-list id and a star in the name;
        // without the star, all listed shelves go into one file.
        boolean multipleShelfExport = (request.shelfId == -998 && destname.contains("*"));


        boolean isSelectedIds = false;
        // Preselected ids take priority over any shelf list and switch off per-shelf splitting.
        if (request.selectedIds != null && request.selectedIds.length() > 0) {
            DebugLog.logDebug("export", "pre selected ids found * " + request.selectedIds.length());
            destname.replace("*", "selected");
            multipleShelfExport = false;
            isSelectedIds = true;
        }

        // Takes only the first id,name pair and leaves the rest in request.shelfName; e.g.
        // "5,Novels,7,Poetry" gives shelfId 5, shelf "novels" and a remainder of "7,Poetry", while
        // "5,Novels" alone leaves an empty remainder.
        if (request.shelfId == -998 && multipleShelfExport) {
            //need to get shelf name/id from the string (list of id,name,id,name, etc)
            cb.requestCode = 10178;
            String shelfvalues = request.shelfName;
            int spos = shelfvalues.indexOf(",");
            shelfId = Integer.parseInt(shelfvalues.substring(0, spos));
            shelfvalues = shelfvalues.substring(spos + 1);
            spos = shelfvalues.indexOf(",");
            if (spos < 0) {
                shelf = shelfvalues.trim().toLowerCase().replaceAll("[^a-z0-9_\\-*]", "_");
                shelfvalues = "";
            } else {
                shelf = shelfvalues.substring(0, spos).trim().toLowerCase().replaceAll("[^a-z0-9_\\-*]", "_");
                shelfvalues = shelfvalues.substring(spos + 1);
            }
            request.shelfName = shelfvalues;
        }

        // defAction runs on the calling thread, before any item query is made.
        defAction.run();
        // Fills the star with the shelf name, e.g. "export_*" with shelf "novels" becomes
        // "export_novels".
        fname = fname.replace("*", shelf);
        List<Long> resultIds = new ArrayList<Long>();
        // Merges the items of every listed shelf into one id list; an item found on two listed
        // shelves is added twice and so written twice.
        if (request.shelfId == -998 && !multipleShelfExport && !isSelectedIds) {
            //id,name pairs separated by commas
            String shelfvalues = request.shelfName;
            // Each pass takes one id,name pair: with "5,Novels,7,Poetry" the first pass reads id 5
            // and leaves "7,Poetry", and the second reads id 7 and leaves "".
            while (shelfvalues.length() > 0) {
                shelfId = -1;
                int spos = shelfvalues.indexOf(",");
                if (spos > 0) {
                    shelfId = StringUtil.parseIntOr(shelfvalues.substring(0, spos), -1);
                    shelfvalues = shelfvalues.substring(spos + 1);
                    spos = shelfvalues.indexOf(",");
                    if (spos < 0) shelfvalues = "";
                    else
                        shelfvalues = shelfvalues.substring(spos + 1);
                }
                // Ids are copied out before the cursor is closed, so the list stays valid after
                // close.
                Cursor c = queryShelfItems(a, shelfId);
                resultIds.addAll(readIds(c));
                c.close();
            }
            exportListAsync(a, request, fname, resultIds, cb, od);
        } else if (isSelectedIds) {

            // Blank entries and entries that do not parse as a long are skipped silently, so a bad
            // id drops only that one item.
            for (String id : StringUtil.splitArray(request.selectedIds, ",")) {
                if (StringUtil.isBlank(id)) continue;
                try {
                    resultIds.add(Long.parseLong(id));
                } catch (Exception ex) {

                }
            }
            exportListAsync(a, request, fname, resultIds, cb, od);
        } else {
            // exportCursorAsync reads the ids before it starts its thread, so closing the cursor
            // right after the call is allowed.
            Cursor c = queryShelfItems(a, shelfId);
            exportCursorAsync(a, request, fname, c, cb, od);
            c.close();
        }
    }

    /**
     * Reads all ids on the calling thread, takes a fresh job id, which marks any export already
     * running as stale, and writes the file on a thread named "Export"; notifyDone fires after
     * every attempt, whether or not it succeeded.
     */
    public static void exportCursorAsync(final Context context, final ExportRequest request, final String name, final Cursor allids, final CopyProgress progress, final String ext) {
        progress.requestId = ++(exportCounter);
        final List<Long> ids = readIds(allids);
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeExportFile(context, request, name, ids, progress, ext);
                progress.notifyDone();
            }
        }, "Export").start();
    }

    /**
     * Same as exportCursorAsync, but the given list is used directly by the new thread, so the
     * caller should not change it after this call.
     */
    public static void exportListAsync(final Context context, final ExportRequest request, final String name, final List<Long> list, final CopyProgress progress, final String ext) {
        progress.requestId = ++(exportCounter);
        new Thread(new Runnable() {
            @Override
            public void run() {
                writeExportFile(context, request, name, list, progress, ext);
                progress.notifyDone();
            }
        }, "Export").start();
    }

    /**
     * Runs synchronously and returns whether the file was written and, if asked, copied; on
     * failure the cause goes into progress.errorMessage unless an earlier message is already
     * there.
     */
    public static boolean writeExportFile(Context context, ExportRequest request, String name, List<Long> list, CopyProgress progress, String ext) {
        // state counts written items from zero; writeItems raises it once per id and sets it to -1
        // when the job is superseded.
        progress.state = 0;
        int format = request.fileType;

        // The default extension follows fileType: 1 gives ".csv", 3 gives ".xml" and anything else
        // ".txt"; the switch below may later change format without changing this extension.
        if (ext == null || ext.length() == 0) ext = (format == 1 ? ".csv" : (format == 3) ? ".xml" : ".txt");

        int[] columnIds = ShelfSettings.columnOrder;

        boolean addIdForList = false;
        // formatType picks the columns: 0 and 1 give a single column and force plain CSV unless
        // the output is XML; 2 gives a fixed list plus a trailing id column; 3 and 4 keep the
        // configured order plus the id column; 5 gives two columns; 6 reads the custom list; any
        // other value keeps the configured order without the id column.
        switch (request.formatType) {
            case 0:
                columnIds = new int[]{ 11 };
                if (format != 3) format = 4;
                break;
            case 1:
                columnIds = new int[]{ 2 };
                if (format != 3) format = 4;
                break;
            case 2:
                columnIds = new int[]{ 11, 2, 10, 1, 15, 16, 4, 3, 6, 7, 8, 9, 13, 19, 18, 5, 21, 22, 30 };
                if (format != 3) addIdForList = true;
                break;
            case 3:
            case 4:
                if (format != 3) addIdForList = true;
                break;
            case 5:
                columnIds = new int[]{ 11, 2 };
                break;
            case 6:
                // Parses the comma list into column ids, skipping blanks and non-numbers, e.g.
                // "11, 2,,x" gives {11, 2}.
                String[] customFields = ShelfSettings.customExportFields.split("[,]");
                ArrayList<Integer> ivalues = new ArrayList<Integer>();
                for (int i = 0; i < customFields.length; i++) {
                    try {
                        String val = customFields[i].trim();
                        if (val.length() > 0) ivalues.add(Integer.parseInt(val));
                    } catch (Exception ex) {
                    }
                }
                columnIds = new int[ivalues.size()];
                for (int i = 0; i < columnIds.length; i++) columnIds[i] = ivalues.get(i);
                break;
        }

        // A bare name gets the extension and goes under exportsPath, e.g. "books" with ".csv"
        // becomes exportsPath + "books.csv"; a name that holds a path separator is used as the
        // full path, with no extension added.
        String filename = FileHelper.exportsPath;
        String exportName = name;
        boolean isFullPath = name.contains(FileHelper.separator);
        if (!isFullPath) {
            exportName = name + ext;
            filename += exportName;
        } else {
            filename = name;
        }

        progress.outputPath = filename;

        // notes field is left out of plain csv and text output
        boolean printSeparators = format != 5 && format != 4;

        BufferedWriter file = null;
        boolean success = false;

        ContentResolver resolver = context.getContentResolver();

        DebugLog.logDebug("export", "saving to " + filename + " * " + list.size());
        try {
            // An existing file is deleted and recreated, so the export always starts from an empty
            // file rather than appending.
            StorageFile out = FileHelper.openFile(filename);
            out.getParent().mkdirs();
            if (out.exists()) {
                out.delete();
            }
            out.createFile();
            file = new BufferedWriter(new OutputStreamWriter(out.openOutputStream2()));
            success = writeItems(file, list, format, request.formatType, printSeparators, addIdForList, columnIds, resolver, progress);
            // False here means a newer export superseded this one; throwing sends it through the
            // same error path, where "failed saving list" is recorded unless a message is already
            // set.
            if (!success) throw new Exception("failed saving list");

            // Only the bare export name is recorded, not the folder it went to.
            request.savedFiles.add(exportName);

        } catch (Exception ex) {
            success = false;
            if (StringUtil.isBlank(progress.errorMessage)) progress.errorMessage = ex.getMessage();
        } finally {

            // The writer is flushed and closed even after an error; a failure here also marks the
            // export as failed.
            if (file != null) try {
                file.flush();
                file.close();
            } catch (IOException ex) {
                success = false;
                if (StringUtil.isBlank(progress.errorMessage)) progress.errorMessage = ex.getMessage();
            }
            // Copies only a successful export, and only when the target folder differs from
            // exportsPath, ignoring case; a failed copy turns the result into a failure and
            // replaces any earlier error message.
            if (success && request.folderPath != null && !FileHelper.exportsPath.equalsIgnoreCase(request.folderPath)) {
                DebugLog.logDebug("export", "copy to folder "+request.folderPath);
                success = FileHelper.copyFileFallback(FileHelper.exportsPath, request.folderPath, exportName, exportName, false);
                if (success) {
                    progress.outputPath = request.folderPath + exportName;
                } else {
                    progress.errorMessage = "Unable to access save location " + request.folderPath;
                }
            }
        }
        return success;
    }

    /**
     * Writes the whole document in order: the XML root tag, the header, the items tag, one row per
     * id and then the closing tags. It returns false, without writing the closing tags, once a
     * newer export has started.
     */
    private static boolean writeItems(BufferedWriter file, List<Long> ids, int format, int exportType, boolean printSeparators, boolean addIdForList, int[] columnIds, ContentResolver resolver, CopyProgress progress) throws Exception {
        int[] maxLevels = null;
        boolean isXml = format == 3;
        // Delimited output needs a fixed number of columns per field, so the largest stored value
        // count is fetched; XML writes only the values an item has and skips this step.
        if (!isXml) maxLevels = queryMaxCounts(resolver, columnIds);

        StringBuilder buffer = new StringBuilder();
        HashMap<String, String> itemData = new HashMap<String, String>();

        if (format == 3) {
            buffer.setLength(0);
            appendOpenTag(buffer, "xml");
            writeLine(file, buffer.toString(), format);
        }
        writeColumnHeaders(file, columnIds, maxLevels, format, exportType, printSeparators, addIdForList);//column names

        if (format == 3) {
            buffer.setLength(0);
            appendOpenTag(buffer, "items");
            writeLine(file, buffer.toString(), format);
        }

        // The job id is checked before each item; a mismatch means another export has started, so
        // this one marks state -1 and stops.
        for (int i = 0; i < ids.size(); i++) {
            if (progress != null) {
                progress.state++;
                if (progress.requestId != exportCounter) {
                    progress.state = -1;
                    return false;//stop if a new request was issued
                }
            }
            long id = ids.get(i);
            // Ids of zero or below produce no row but still count in progress.state.
            if (id <= 0) continue;
            // One map is reused for every item and cleared first, so values never leak from one
            // item into the next.
            itemData.clear();
            loadItemValues(resolver, id, exportType, columnIds, itemData);
            writeItemRow(file, columnIds, maxLevels, id, format, printSeparators, addIdForList, itemData);
        }

        if (format == 3) {
            buffer.setLength(0);
            appendCloseTag(buffer, "items");
            appendCloseTag(buffer, "xml");
            writeLine(file, buffer.toString(), format);
        }

        return true;

    }

    /**
     * Reports a finished export to the user, but only if it is still the latest job. It shows the
     * error if one was recorded, and otherwise emails the file, copies its text to the clipboard
     * or names the saved path, depending on scope. request.statusMessage is set in each case.
     */
    public static void showExportResult(Context c, ExportRequest request, CopyProgress progress) {
        if (progress.requestId != exportCounter) {
            DebugLog.logWarning("EXPORT RETURN", "callback id mismatch");
            return;
        }
        if (progress.errorMessage != null) {
            UiUtils.showLongToast(c, request.statusMessage = LanguageStrings.getStringById(c, StringIds.EXPORT_ERROR_PREFIX) + " " + progress.errorMessage);
        } else {
            // The path is rebuilt from exportsPath and the file's bare name, so it points at the
            // copy in exportsPath even when the file was also copied to another folder.
            String path = FileHelper.openFile(FileHelper.exportsPath + FileHelper.getFileName(progress.outputPath)).getPath();
            if (request.scope == 1) {
                String shelfName = request.shelfName;
                // The {shelf} placeholder in the subject gets a multiple-shelves label when the
                // request holds a shelf list instead of a single name.
                String subjectShelf = request.shelfId == -998 ? LanguageStrings.getStringById(c, StringIds.SHELF_LABEL_MULTIPLE) : shelfName;
                request.statusMessage = LanguageStrings.getStringById(c, StringIds.EXPORT_EMAIL_STATUS);
                UiUtils.sendEmail(c, "", LanguageStrings.getStringById(c, StringIds.EXPORT_EMAIL_SUBJECT).replace("{shelf}", subjectShelf), "", LanguageStrings.getStringById(c, StringIds.EXPORT_EMAIL_TEXT), "", Boolean.TRUE, path, request.emailAddress);
            } else if (request.scope == 2) {
                // An empty file gives an "empty" status rather than an empty clipboard.
                String text = FileHelper.readTextFile(path);
                if (text.length() == 0) {
                    request.statusMessage = LanguageStrings.getStringById(c, StringIds.EXPORT_CLIPBOARD_EMPTY);
                } else if (UiUtils.copyToClipboard(c, text)) {
                    request.statusMessage = LanguageStrings.getStringById(c, StringIds.EXPORT_CLIPBOARD_COPIED);
                } else {
                    request.statusMessage = LanguageStrings.getStringById(c, StringIds.EXPORT_CLIPBOARD_FAILED);
                }
                UiUtils.showLongToast(c, request.statusMessage);
            } else {
                UiUtils.showLongToast(c, request.statusMessage = LanguageStrings.getStringById(c, StringIds.EXPORT_SAVED_TO) + " " + progress.outputPath);
            }
        }
    }

    /**
     * Makes sure the request has a file name, then asks the user for one only when scope is 0; for
     * other scopes the prepared name is reported at once through notifyDone and null is returned.
     */
    public static AlertDialog showFilenameDialog(final Activity a, final ExportRequest request, final Handler callback) {
        if (StringUtil.isBlank(request.fileName)) {
            prepareFilename(a, request, true);
        }
        final CopyProgress cb = new CopyProgress(0, 10139, request.fileName, callback);

        if (request.scope != 0) {
            DebugLog.logDebug("Export filename", "auto name select: " + request.fileName);
            // The chosen name travels in outputPath, just as a typed name would reach the Handler.
            cb.outputPath = request.fileName;
            cb.notifyDone();
            return null;
        }

        return UiUtils.showTextInputDialog(a, 3, false, LanguageStrings.getStringById(a, StringIds.NEWSHELF_NAME_LABEL), LanguageStrings.getStringById(a, StringIds.EXPORT_FILENAME_HINT), cb);
    }

    /**
     * Opens the column chooser screen; its result comes back through the activity's
     * onActivityResult with code 10269, and this method always returns null.
     */
    public static AlertDialog openColumnSelect(final Activity a) {
        final Intent in = new Intent(a, ExportColumnsSelect.class);
        a.startActivityForResult(in, 10269);
        return null;
    }

    /**
     * Shows a three-choice list; the chosen index reaches the Handler on a CopyProgress with code
     * 10192.
     */
    public static AlertDialog showLayoutDialog(Context c, Handler callback) {
        CopyProgress cb = new CopyProgress(0, 10192, "", callback);
        String[] values = new String[3];//export format type options template form
        values[0] = LanguageStrings.getStringById(c, StringIds.EXPORT_APPROACH_SEPROW);
        values[1] = LanguageStrings.getStringById(c, StringIds.EXPORT_APPROACH_ROWCOL);
        values[2] = LanguageStrings.getStringById(c, StringIds.EXPORT_APPROACH_COLROW);
        String prompt = LanguageStrings.getStringById(c, StringIds.EXPORT_APPROACH_TITLE);
        return UiUtils.showListDialog(c, prompt, values, cb);
    }

    /**
     * Same pattern as showLayoutDialog, with three numbering choices and code 10140.
     */
    public static AlertDialog showNumberingDialog(Context c, Handler callback) {
        CopyProgress cb = new CopyProgress(0, 10140, "", callback);
        String[] values = new String[3];//export format type options template form
        values[0] = LanguageStrings.getStringById(c, StringIds.EXPORT_NUMBERING_NONE);
        values[1] = LanguageStrings.getStringById(c, StringIds.EXPORT_NUMBERING_IMPORTABLE);
        values[2] = LanguageStrings.getStringById(c, StringIds.EXPORT_NUMBERING_ALWAYS);
        String prompt = LanguageStrings.getStringById(c, StringIds.EXPORT_NUMBERING_TITLE);
        return UiUtils.showListDialog(c, prompt, values, cb);
    }

    /**
     * Offers export or import; defShelf rides on the CopyProgress so the Handler that gets the
     * choice can read it.
     */
    public static AlertDialog showShelfChoiceDialog(Context c, long defShelf, Handler callback) {
        String[] values = new String[2];
        values[0] = LanguageStrings.getStringById(c, StringIds.CHOOSE_EXPORT);
        values[1] = LanguageStrings.getStringById(c, StringIds.CHOOSE_IMPORT);
        String prompt = LanguageStrings.getStringById(c, StringIds.CHOOSE_ASSIGN_TITLE);
        CopyProgress cb = new CopyProgress(0, 10265, "", callback);
        cb.shelfId = defShelf;
        return UiUtils.showListDialog(c, prompt, values, cb);
    }

    /**
     * Shows a multi-select list of shelves plus a final all-shelves entry with id 0. The Handler
     * gets the picks as one string of id,name pairs, the form startExport and prepareFilename
     * parse. Export joins only the ticked entries, while import joins every entry. The string goes
     * into outputPath, resultText and text, and is passed through dispatchMessage, which runs the
     * Handler at once on this thread instead of queuing it.
     */
    public static AlertDialog showShelfPickDialog(final Activity a, final Handler callback, CopyProgress cb) {
        if (cb == null) cb = new CopyProgress(10177, 10177, "", callback);


        Uri sUri = ContentUris.withAppendedId(ShelfContentProvider.valuesUri, 1);
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_title", "value_id"});

        Cursor shelfCursor = a.getContentResolver().query(sUri, null, null, null, null);
        // Each array has one extra slot for the all-shelves entry added after the loop.
        final CharSequence[] items = new CharSequence[shelfCursor.getCount() + 1];
        final boolean[] checked = new boolean[shelfCursor.getCount() + 1];

        final String[] shelfIds = new String[shelfCursor.getCount() + 1];

        boolean success = shelfCursor.moveToFirst();
        int cc = 0;
        int icol = shelfCursor.getColumnIndex("_id");
        int ncol = shelfCursor.getColumnIndex("_title");
        while (success) {
            long shelf = shelfCursor.getLong(icol);
            String name = shelfCursor.getString(ncol);
            // Commas are removed because the result is a comma-joined id,name list, e.g. "Fiction,
            // Adult" becomes "Fiction Adult" so it still reads as one name.
            name = name.replace(",", "");
            shelfIds[cc] = shelf + "";
            items[cc] = name;
            checked[cc] = false;
            cc++;
            cursor.addRow(new Object[]{shelf + "", name,0});
            success = shelfCursor.moveToNext();
        }
        final CopyProgress pending = cb;
        shelfCursor.close();

        // last entry stands for all shelves
        String allShelves = LanguageStrings.getStringById(a, StringIds.BOOK_SHELF_LABEL_ALL).replace(",", "");
        shelfIds[cc] = "0";
        items[cc] = allShelves;
        checked[cc] = false;
        cursor.addRow(new Object[]{"0",allShelves,0});

        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setTitle(LanguageStrings.getStringById(a, StringIds.MULTIPLE_SHELVES_PICK));

        builder.setMultiChoiceItems(items, checked,
            new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which,
                                    boolean isChecked) {
                    ((AlertDialog) dialog).getListView().setItemChecked(which, isChecked);
                    // The button handlers read this array, so it must track every tick and untick.
                    checked[which] = isChecked;
                }
            });


        // Set the Negative button
        builder.setNegativeButton(LanguageStrings.getStringById(a, StringIds.COMMON_ACTION_CANCEL),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

        // Set the Neutral button
        builder.setNeutralButton(LanguageStrings.getStringById(a, StringIds.MULTIPLE_SHELVES_IMPORT),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String fields = "";
                    // Takes every entry whether ticked or not, e.g. shelves 5 Novels and 7 Poetry
                    // give "5,Novels,7,Poetry,0," followed by the all-shelves label; the list
                    // always has at least the all-shelves entry, so it is never empty here.
                    for (int i = 0, count = checked.length; i < count; i++) {
                        fields += "," + shelfIds[i] + "," + items[i];
                    }
                    dialog.dismiss();
                    if (fields.length() == 0) return;
                    fields = fields.substring(1);

                    Message msg = new Message();
                    msg.obj = pending;
                    pending.outputPath = pending.resultText = pending.text = fields;
                    try {
                        // Any exception thrown by the Handler is caught and dropped here.
                        callback.dispatchMessage(msg);
                    } catch (Exception ex) {
                    }


                }
            });

        // Set the Positive button
        builder.setPositiveButton(LanguageStrings.getStringById(a, StringIds.COMMON_ACTION_EXPORT),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String fields = "";
                    for (int i = 0, count = checked.length; i < count; i++) {
                        // Unticked entries are left out; if nothing is ticked, the dialog closes
                        // without calling the Handler.
                        if (!checked[i]) continue;
                        fields += "," + shelfIds[i] + "," + items[i];
                    }
                    dialog.dismiss();
                    if (fields.length() == 0) return;
                    fields = fields.substring(1);

                    Message msg = new Message();
                    msg.obj = pending;
                    pending.outputPath = pending.resultText = pending.text = fields;
                    try {
                        callback.dispatchMessage(msg);
                    } catch (Exception ex) {
                    }


                }
            });

        // Create the alert dialog
        AlertDialog dialog = builder.create();

        // Show the alert dialog
        dialog.show();

        return dialog;
    }

    /**
     * Lists six output formats; the index of the chosen one reaches the Handler with code 10207.
     */
    public static AlertDialog showFormatDialog(Context c, Handler callback) {
        String[] values = new String[6];
        values[0] = LanguageStrings.getStringById(c, StringIds.EXPORT_FORMAT_XML);
        values[1] = LanguageStrings.getStringById(c, StringIds.EXPORT_FORMAT_CSV_COMMAS);
        values[2] = LanguageStrings.getStringById(c, StringIds.EXPORT_FORMAT_CSV_TABS);
        values[3] = LanguageStrings.getStringById(c, StringIds.EXPORT_FORMAT_PLAIN_CSV);
        values[4] = LanguageStrings.getStringById(c, StringIds.EXPORT_FORMAT_QUOTED_CSV);
        values[5] = LanguageStrings.getStringById(c, StringIds.EXPORT_FORMAT_TXT);
        CopyProgress cb = new CopyProgress(0, 10207, "", callback);
        String prompt = LanguageStrings.getStringById(c, StringIds.CHOOSE_EXPORT);
        return UiUtils.showListDialog(c, prompt, values, cb);
    }

    /**
     * Lists email, clipboard and file in that order; the chosen index reaches the Handler with
     * code 10324.
     */
    public static AlertDialog showScopeDialog(Context c, Handler callback) {
        CopyProgress cb = new CopyProgress(0, 10324, "", callback);
        String[] values = new String[3];
        values[0] = LanguageStrings.getStringById(c, StringIds.EXPORT_SCOPE_EMAIL);
        values[1] = LanguageStrings.getStringById(c, StringIds.EXPORT_SCOPE_CLIP);
        values[2] = LanguageStrings.getStringById(c, StringIds.EXPORT_SCOPE_FILE);
        return UiUtils.showListDialog(c, LanguageStrings.getStringById(c, StringIds.EXPORT_SCOPE_TITLE), values, cb);
    }


    /**
     * Writes the header line. Its column filters must match writeItemRow exactly, skipping column
     * id 0, field type 0, disabled fields and kind 5 when separators are off, so headers and
     * values line up. In XML each field becomes one element with six child values.
     */
    private static void writeColumnHeaders(BufferedWriter file, int[] columnIds, int[] columnLevels, int format, int exportType, boolean printSeparators, boolean addIdForList) throws IOException {
        StringBuilder buffer = new StringBuilder();
        if (format == 3) {
            appendOpenTag(buffer, "fields");
            appendNewline(buffer);
        }
        for (int i = 0; i < columnIds.length; i++) {
            if (columnIds[i] == 0) continue;
            FieldInfo fieldInfo = ShelfSettings.columnInfo(columnIds[i]);
            if (fieldInfo.type == 0) continue;
            if(!fieldInfo.enabled)continue;
            if (fieldInfo.kind == 5 && !printSeparators) continue;
            if (format == 3) {
                appendOpenTag(buffer, "field");
                appendNewline(buffer);
                appendValue(buffer, fieldInfo.label + "", format, "name");
                appendValue(buffer, fieldInfo.kind + "", format, "id");
                appendValue(buffer, fieldInfo.level + "", format, "count");
                appendValue(buffer, fieldInfo.type + "", format, "type");
                appendValue(buffer, fieldInfo.readOnly + "", format, "search");
                appendValue(buffer, fieldInfo.isNumeric() + "", format, "hasnumber");
                appendCloseTag(buffer, "field");
            } else {
                // Delimited output repeats a field once per stored value, e.g. label "Author" with
                // three values gives Author.1, Author.2 and Author.3, and one value keeps plain
                // "Author"; a numeric field adds a ".#" column after each, e.g. "Price" and
                // "Price.#".
                int level = fieldInfo.level;
                // columnLevels has the same index order as columnIds because both come from the
                // same array; a count of 0 or a type-3 field keeps the field's own level.
                if (columnLevels != null && columnLevels.length > i && columnLevels[i] != 0 && fieldInfo.type != 3) level = columnLevels[i];

                String sep = "";
                for (int ii = 1; ii <= level; ii++) {
                    if (level != 1) sep = "." + ii;
                    String name = fieldInfo.label;
                    // Export type 4 names each field by its kind instead of its label, e.g. "@11",
                    // except for kinds 100 and above.
                    if (exportType == 4 && fieldInfo.kind < 100) name = "@" + fieldInfo.kind;
                    appendValue(buffer, name + sep, format, "");
                    if (fieldInfo.isNumeric()) appendValue(buffer, name + sep + ".#", format, "");
                }
            }
        }

        if (format == 3) {
            appendCloseTag(buffer, "fields");
        } else {//csv
            // The trailing id header matches the id that writeItemRow appends to every row.
            if (addIdForList) appendValue(buffer, "_id_", format, "");
        }
        writeLine(file, buffer.toString(), format);
    }

    /**
     * Writes one item as a line of delimited values or as an XML item element. Each value is
     * looked up in itemData by the key kind_level, e.g. "11_2" for the second value of kind 11,
     * and numeric fields also read kind_level_num.
     */
    private static void writeItemRow(BufferedWriter file, int[] columnIds, int[] columnLevels, long id, int format, boolean printSeparators, boolean addIdForList, HashMap<String, String> itemData) throws IOException {
        String exportValue = "";//text or number
        StringBuilder buffer = new StringBuilder();

        if (format == 3) {
            appendOpenTag(buffer, "item");
            appendNewline(buffer);
        }


        if (format == 3) {
            appendValue(buffer, id + "", format, "id");
            appendOpenTag(buffer, "data");
            appendNewline(buffer);
        }

        for (int i = 0; i < columnIds.length; i++) {
            if (columnIds[i] == 0) continue;
            FieldInfo fieldInfo = ShelfSettings.columnInfo(columnIds[i]);
            if (fieldInfo.type == 0) continue;
            if(!fieldInfo.enabled)continue;
            if (fieldInfo.kind == 5 && !printSeparators) continue;
            int level = fieldInfo.level;
            if (columnLevels != null && columnLevels.length > i && columnLevels[i] != 0 && fieldInfo.type != 3) level = columnLevels[i];
            for (int ii = 1; ii <= level; ii++) {
                String key = fieldInfo.kind + "_" + ii;
                // A type-3 field with no stored value is written as "0"; any other field is
                // written as empty.
                exportValue = fieldInfo.type == 3 ? "0" : "";
                if (itemData.containsKey(key)) exportValue = itemData.get(key);
                // A missing value or the literal text "null" becomes empty, so "null" never shows
                // up in the output.
                if (exportValue == null || exportValue.equalsIgnoreCase("null")) exportValue = "";
                String exportNum = "";
                if (fieldInfo.isNumeric()) {
                    String keyNum = key + "_num";
                    if (itemData.containsKey(keyNum)) exportNum = itemData.get(keyNum);
                    if (exportNum == null || exportNum.equalsIgnoreCase("null")) exportNum = "";
                }
                if (format == 3) {
                    // empty values are left out of the XML
                    if (exportValue.length() == 0 && (exportNum.length() == 0 || !fieldInfo.isNumeric())) continue;
                    appendOpenTag(buffer, "datum");
                    appendNewline(buffer);
                    appendValue(buffer, "" + ii, format, "index");
                    appendValue(buffer, "" + fieldInfo.kind, format, "field");
                }
                appendValue(buffer, exportValue, format, "value");
                if (fieldInfo.isNumeric()) {
                    appendValue(buffer, exportNum, format, "number");
                }
                if (format == 3) {
                    appendCloseTag(buffer, "datum");
                }

            }
        }

        if (format == 3) {
            appendCloseTag(buffer, "data");
        } else {//csv
            // The id goes last so it lines up with the "_id_" header.
            if (addIdForList) appendValue(buffer, id + "", format, "number");
        }

        if (format == 3) {
            appendCloseTag(buffer, "item");
        }

        writeLine(file, buffer.toString(), format);
    }

    /**
     * Fills itemData with one item's stored values, keyed column_id_index. The selection depends
     * on exportType: by default only column ids 2 and 11 are read; type 2 reads ids below 100, and
     * types 3 and 4 read all of them.
     */
    private static void loadItemValues(ContentResolver resolver, long itemId, int exportType, int[] except, HashMap<String, String> itemData) {
        Uri itemUri = ContentUris.withAppendedId(ShelfContentProvider.itemUri, itemId);
        String where = "v.column_id in (2,11)";
        if (exportType == 2) {
            where = "v.column_id < 100";
        } else if (exportType == 3 || exportType == 4) {
            where = null;
        }
        Cursor itemCursor = resolver.query(itemUri, null, where, null, null);
        int idIndex = itemCursor.getColumnIndex("column_id");
        int levelIndex = itemCursor.getColumnIndex("column_index");
        int numberIndex = itemCursor.getColumnIndex("value_numeric");
        int textIndex = itemCursor.getColumnIndex("value_text");
        int tableIndex = itemCursor.getColumnIndex("lookup_value_text");

        boolean success = itemCursor.moveToFirst();
        while (success) {
            int fieldId = itemCursor.getInt(idIndex);
            int level = itemCursor.getInt(levelIndex);
            FieldInfo fieldInfo = ShelfSettings.columnInfo(fieldId);
            // The field's sortMode picks the source: 2 takes the numeric value, 1 the lookup text
            // and anything else the plain text, e.g. column 11 at index 1 with text "Dune" stores
            // "11_1" as "Dune".
            String key = fieldId + "_" + level;
            switch (fieldInfo.sortMode) {
                case 2: {
                    itemData.put(key, itemCursor.getString(numberIndex));
                    break;
                }
                case 1: {
                    itemData.put(key, itemCursor.getString(tableIndex));
                    break;
                }
                default: {
                    itemData.put(key, itemCursor.getString(textIndex));
                }
            }

            if (fieldInfo.isNumeric()) {
                // Numeric fields keep their number under a separate "_num" key as well, which
                // writeItemRow writes as its own column.
                itemData.put(key + "_num", itemCursor.getString(numberIndex));
            }
            success = itemCursor.moveToNext();
        }
        itemCursor.close();
    }

    // maximum number of values stored per field
    private static int[] queryMaxCounts(ContentResolver resolver, int[] except) {
        // Runs one query per column, with the bare column number as the selection, and reads the
        // count from the first column of the first row. A column with no row or a failed query
        // keeps 0, which the writers treat as "use the field's own level".
        Uri kindUri = ContentUris.withAppendedId(ShelfContentProvider.codesUri, 3);
        int[] mmax = new int[except.length];
        for (int i = 0; i < except.length; i++) {
            try {
                String where = "" + except[i];
                Cursor c = resolver.query(kindUri, null, where, null, null);//kind not index
                boolean success = c.moveToFirst();
                if (success) {
                    mmax[i] = c.getInt(0);
                    DebugLog.logDebug("database", "max count for #" + where + " = " + mmax[i]);
                }
                c.close();
            } catch (Exception ex) {
            }

        }
        return mmax;
    }

    /**
     * A negative shelf id returns every item; otherwise the id is passed as the only selection
     * argument with an empty selection string, and the provider does the filtering.
     */
    public static Cursor queryShelfItems(Activity a, long shelfId) {
        if (shelfId < 0) {
            return a.getContentResolver().query(ShelfContentProvider.itemUri, null, null, null, null);
        } else {
            String[] whereArgs = new String[]{shelfId+""};

            return a.getContentResolver().query(ShelfContentProvider.itemUri, null, "", whereArgs, null);
        }
    }

    /**
     * Appends the shelf's item ids to container; any exception is dropped, leaving whatever was
     * added before it, and the cursor is always closed.
     */
    public static void collectShelfItemIds(Context a, List<Long> container, long shelfId) {

        Cursor c = null;
        try {
            String[] whereArgs = new String[]{shelfId+""};

            c = a.getContentResolver().query(ShelfContentProvider.itemUri, null, "", whereArgs, null);
            collectIds(c, container);
        } catch (Exception ex) {
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Returns a new list with every _id in the cursor; the caller still owns the cursor and must
     * close it.
     */
    public static List<Long> readIds(Cursor c) {
        List<Long> ids = new ArrayList<Long>();
        collectIds(c, ids);
        return ids;
    }

    /**
     * A null cursor or one without an _id column adds nothing; the scan starts from moveToFirst,
     * so the cursor's earlier position does not matter, and the cursor is left open.
     */
    public static void collectIds(Cursor c, List<Long> ids) {
        if (c == null) return;
        int idPos = c.getColumnIndex("_id");
        if (idPos < 0) return;
        boolean seek = c.moveToFirst();
        while (seek) {
            ids.add(c.getLong(idPos));
            seek = c.moveToNext();
        }
    }

    /**
     * Builds a default file name, stores its slug in request.fileName and returns the unslugged
     * text. A blank shelf name gives "" without touching the request when fromShelf is false, and
     * otherwise becomes "unknown".
     */
    public static String prepareFilename(Activity a, ExportRequest request, boolean fromShelf) {
        String shelfName = request.shelfName;
        if (StringUtil.isBlank(shelfName)) {
            if (!fromShelf) return "";
            shelfName = "unknown";
        }
        // A list with exactly one pair, such as "5,Novels", is folded into the request itself
        // (shelfId 5, shelfName "Novels"), giving the name part "novels". Several pairs give "*",
        // so startExport later inserts each shelf's name; a non-numeric id leaves things
        // unchanged.
        if (request.shelfId == -998) {
            int spos = shelfName.indexOf(",");
            if (spos > 0) {
                if (spos == shelfName.lastIndexOf(",")) {
                    try {
                        request.shelfId = Integer.parseInt(request.shelfName.substring(0, spos));
                        request.shelfName = request.shelfName.substring(spos + 1);
                        shelfName = request.shelfName.toLowerCase();
                    } catch (Exception ex) {

                    }
                } else shelfName = "*";
            }
        }
        String text = "";
        // For email and clipboard the name is fixed, since the user never sees or picks it.
        if (request.scope != 0) text = "shelf_export";
        else text = LanguageStrings.getStringById(a, StringIds.EXPORT_SHELF_FILE) + "_" + shelfName.toLowerCase();
        request.fileName = StringUtil.toSlug(text);
        return text;
    }

    public static AlertDialog handleAssignChoice(Activity a, Handler callback, CopyProgress pending, String shelfTarget, String listType) {
        // Choice 0 starts the export assign screen and choice 1 the import one; any other choice does
        // nothing.
        if (pending.choice == 0) {
            // The export screen gets -1 as its shelf id, and the method returns null in every
            // case.
            startExportAssign(a, shelfTarget, -1, listType);
        } else if (pending.choice == 1) {
            startImportAssign(a, shelfTarget);
        }
        return null;
    }

    /**
     * Starts the export assignment screen with the shelf, shelf id and preselected list as extras;
     * if the activity cannot be started, the error is shown as a toast instead.
     */
    public static void startExportAssign(Activity a, String shelf, long shelfId, String shelfList) {
        try {
            Intent in = new Intent(a, ExportAssign.class);
            in.putExtra("shelf", shelf);
            in.putExtra("shelfid", shelfId);
            in.putExtra("preselected", shelfList);
            a.startActivityForResult(in, 10264);
        } catch (Exception ex) {
            UiUtils.showLongToast(a, LanguageStrings.getStringById(a, StringIds.TOAST_AUTO_ASSIGN_ERROR) + ": " + ex.getMessage());
        }

    }

    /**
     * Same as startExportAssign for the import screen, which gets only the shelf extra and the
     * same request code.
     */
    public static void startImportAssign(Activity a, String shelf) {
        try {
            Intent in = new Intent(a, ImportAssign.class);
            in.putExtra("shelf", shelf);
            a.startActivityForResult(in, 10264);
        } catch (Exception ex) {
            UiUtils.showLongToast(a, LanguageStrings.getStringById(a, StringIds.TOAST_AUTO_ASSIGN_ERROR) + ": " + ex.getMessage());
        }

    }

    /**
     * Asks the user to choose between the two overwrite options, but only when the file name holds
     * a star, i.e. when one export may write several files. Otherwise it reports state 0 at once
     * and returns null. Each button reports its choice as state 0 or 1 through notifyDone.
     */
    public static AlertDialog showOverwritePrompt(final Activity a, final ExportRequest request, final Handler callback) {
        if (StringUtil.isBlank(request.fileName)) {
            prepareFilename(a, request, true);
        }
        final CopyProgress cb = new CopyProgress(0, 10319, request.fileName, callback);
        if(StringUtil.isBlank(request.fileName) || !request.fileName.contains("*")) {//auto overwrite if no *
            cb.state=0;
            cb.notifyDone();
            return null;
        }
        DialogInterface.OnClickListener cliby = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                cb.state = 1;
                cb.notifyDone();
            }
        };
        DialogInterface.OnClickListener clin = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                cb.state = 0;
                cb.notifyDone();
            }
        };
        AlertDialog builder = UiUtils.showAlertDialog(a, LanguageStrings.getStringById(a, StringIds.EXPORT_OVERWRITE_PROMPT), LanguageStrings.getStringById(a, StringIds.EXPORT_OVERWRITE), 0,
                LanguageStrings.getStringById(a, StringIds.COMMON_ACTION_ALL), LanguageStrings.getStringById(a, StringIds.COMMON_ACTION_ONE), clin, cliby);
        return builder;
    }

    private static void appendOpenTag(StringBuilder buffer, String text) {
        // Tags are lowercased and written without a newline, so a value can follow on the same
        // line.
        buffer.append("<" + text.toLowerCase() + ">");
    }

    private static void appendCloseTag(StringBuilder buffer, String text) {
        // Every closing tag ends its line, which keeps one element per line in the XML.
        buffer.append("</" + text.toLowerCase() + ">");
        appendNewline(buffer);
    }

    // format: 1 quoted csv, 2 tab separated, 3 xml, 4 plain csv
    private static void appendValue(StringBuilder buffer, String text, int format, String key) {
        // Turns null and the literal text "null" into empty, then appends in the given format; any
        // format outside 1 to 4 appends nothing.
        if (text == null) text = "";
        if (text.equalsIgnoreCase("null")) text = "";
        switch (format) {
            case 4: {
                appendPlainCsv(buffer, text);
                break;
            }
            case 3: {
                appendXmlElement(buffer, text, key);
                break;
            }
            case 2: {
                appendTabValue(buffer, text);
                break;
            }
            case 1: {
                appendQuotedCsv(buffer, text);
                break;
            }
        }
    }

    private static void appendQuotedCsv(StringBuilder buffer, String text) {
        // A comma is added only when the buffer already holds something, so the first quoted value
        // needs no trimming later.
        if (buffer.length() != 0) buffer.append(',');
        buffer.append('"');
        // Double quotes inside the value become single quotes, e.g. He said "hi" is written as "He
        // said 'hi'".
        buffer.append(text.replace("\"", "'"));
        buffer.append('"');
    }

    private static void appendPlainCsv(StringBuilder buffer, String text) {
        // Every value gets a leading comma, and writeLine strips the first one; values are not
        // quoted, so a comma inside a value adds a column.
        buffer.append(',');
        buffer.append(text);
    }

    private static void appendTabValue(StringBuilder buffer, String text) {
        // The leading tab is stripped by writeLine; tabs and line breaks inside a value become
        // spaces so each row stays on one line.
        buffer.append("\t");
        buffer.append(text.replace("\t", " ").replace("\r", " ").replace("\n", " "));
    }

    private static void appendXmlElement(StringBuilder buffer, String text, String tag) {
        appendOpenTag(buffer, tag);
        // The value is escaped by XmlUtil, while the tag name is written as given and lowercased.
        buffer.append(XmlUtil.escape(text));
        appendCloseTag(buffer, tag);
    }

    private static void appendNewline(StringBuilder buffer) {
        // Uses the platform line separator, falling back to "\n" when the property is missing.
        buffer.append(System.getProperty("line.separator", "\n"));
    }

    private static void writeLine(BufferedWriter file, String text, int format) throws IOException {
        if (text == null) text = "";
        if (text.equalsIgnoreCase("null")) text = "";
        // Plain CSV and tab output start with a separator, e.g. ",a,b" is written as "a,b"; quoted
        // CSV adds no leading comma, so it is left as is.
        if ((format == 2 || format == 4) && text.length() != 0) text = text.substring(1); //drop the separator before the first value
        if (format == 3 && text.length() != 0)
            text = text.trim();
        // An empty line is not written at all, so a header with no columns adds no blank line.
        if (text.length() == 0) return;//return if empty
        file.write(text);
        file.write(System.getProperty("line.separator", "\n"));
    }

    /**
     * Another entry point that just shows the result, with the same stale-job check.
     */
    public static void onExportFinished(Context c, ExportRequest request, CopyProgress progress) {
        showExportResult(c, request, progress);
    }

    public static List<Long> getIds(Cursor c) {
        // Another name for readIds; the cursor is not closed.
        return readIds(c);
    }

    public static AlertDialog showExportDialog(Context c, long defShelf, Handler callback) {
        // Another name for showShelfChoiceDialog.
        return showShelfChoiceDialog(c, defShelf, callback);
    }

    /**
     * Shares a shelf or a list of items by opening the export screen for them.
     */
    public static void share(Activity a, String title, long shelfId, String itemIds) {
        // itemIds goes to the export screen as its preselected list.
        startExportAssign(a, title, shelfId, itemIds);
    }
}
