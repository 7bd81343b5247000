/*
 * Turns barcode scans and typed codes into new shelf items. launchScanner checks camera
 * permission, keeping the requested code in static fields while a permission request or settings
 * round-trip is pending, and then picks a scanner mode from the shelf type and settings. Results
 * come back through onScanResult, which sends permission ids to handleRequestResult and checks
 * real scans against the code restrictions. A status of 2 sends the code to a manual-entry dialog
 * through showItemDialog, and prepareScanItem checks the typed text again. addMultiScanItem and
 * addManualItem insert rows through the content provider and queue a server lookup when bulk
 * network use is allowed.
 */
package com.evvinia.lib.shelfapps;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.evvinia.lib.centraldata.AppPrefs;
import com.evvinia.lib.utility.BarcodeScanner;
import com.evvinia.lib.utility.BarcodeTools;
import com.evvinia.lib.utility.CopyProgress;
import com.evvinia.lib.utility.DebugLog;
import com.evvinia.lib.utility.LanguageStrings;
import com.evvinia.lib.utility.UiUtils;

import java.lang.ref.WeakReference;

public class ScanController
   {
    /**
     * Request code of the scanner launch that a permission step interrupted; handleRequestResult
     * reuses it once the permission flow completes.
     */
    private static int pendingRequestCode = 0;
    /**
     * Set while the runtime camera permission request is outstanding, so launchScanner does not
     * request again; cleared by handleRequestResult and by any launch that gets past the request
     * step.
     */
    private static boolean cameraPermissionPending = false;

    /**
     * True for shelf types 1 and 4; checkScanRestrictions uses it to decide when the ISBN-required
     * rule applies.
     */
    public static boolean usesCentralTypeA()
        {
         int type = AppPrefs.shelfType;
         return type == 1 || type == 4;
        }
    /**
     * True for shelf types 2, 3, 4 and 5, so type 4 falls in both groups; checkScanRestrictions
     * uses it for the rule that rejects ISBN codes.
     */
    public static boolean usesCentralTypeB()
        {
         int type = AppPrefs.shelfType;
         return type == 2 || type == 3 || type == 5 || type == 4;
        }

    /**
     * Acts only when status is 2: the typed tag plus an optional suffix becomes the text, which is
     * optionally copied to the clipboard and checked again. The new status is stored and returned;
     * any other status is returned unchanged.
     */
    public static int prepareScanItem(Context context, CopyProgress progress, boolean clearExisting)
        {
         int status = (int) progress.status;
         if (status == 2)
            {
             progress.text = progress.tag;
             if (progress.suffix != null) { progress.text += progress.suffix; }
// Clip
             if (ShelfSettings.scanToClip) { UiUtils.copyToClipboard(context, progress.text); }
             // Example: tag 0123 with suffix -5 is checked as 0123-5. A restricted-mode failure
             // gives 2 again only when typeUpcExtra is on and clearExisting is false; otherwise it
             // gives 1.
             status = checkScanRestrictions(context, progress.text, clearExisting);
             progress.status = status;
            }
         return status;
        }

    /**
     * Adds a scanned code during multi-scan without any dialog; index is used only in the
     * messages. A nonzero copy index from saveImageFile is treated as an existing item. Unless
     * scanDuplicates is 1, such a scan is refused with a toast and a beep; otherwise a row is
     * inserted and a lookup may be queued.
     */
    public static void addMultiScanItem(UpdateQueue queue, Activity activity, UpdateCallback progress, int index, String barcode, String altCoverCode)
        {
         String code = barcode;
         boolean multiAdd = true;
         ContentResolver cr = (ContentResolver) activity.getContentResolver();
         DebugLog.logDebug("MULTI-SCAN", "Request " + code + " on " + altCoverCode);
         int copyIndex = ShelfDialogs.saveImageFile(activity, cr, code, multiAdd, ShelfSettings.scanDuplicates, altCoverCode);
         if (copyIndex != 0 && ShelfSettings.scanDuplicates != 1) {
           DebugLog.logWarning("MULTI-SCAN", "Exists " + code);
           //Existing
           UiUtils.showToast(activity, LanguageStrings.getStringById(activity, StringIds.multiScanExists).replace("{index}", "" + index).replace("{code}", code));
           UiUtils.playBeep(activity, ShelfSettings.soundEnabled);
         } else {
           UiUtils.showToast(activity, LanguageStrings.getStringById(activity, StringIds.scanAdding) + " " + code);
           // A positive copy index is appended to tell duplicates apart: code 978123 with copy
           // index 2 is named 978123.2. Codes that already contain a dot, and copy indexes of zero
           // or below, keep the bare code.
           String name = (copyIndex > 0 && !code.contains(".") && code.length() > 0) ? (code+"."+copyIndex) : code;
           ContentValues values = new ContentValues();
           // Each field's column name comes from resultColumnAlias; the wanted, owned and viewed
           // flags and the default format from ShelfSettings preset the new row.
           values.put(ShelfQueries.resultColumnAlias(11, 1), name);
           values.put(ShelfQueries.resultColumnAlias(2, 1), code);
           if (ShelfSettings.setWanted) { values.put(ShelfQueries.resultColumnAlias(9, 1), 1); }
           if (ShelfSettings.setOwned) { values.put(ShelfQueries.resultColumnAlias(7, 1), 1); }
           if (ShelfSettings.setViewed) { values.put(ShelfQueries.resultColumnAlias(8, 1), 1); }
           if (ShelfSettings.defaultFormat.length() > 0) { values.put(ShelfQueries.resultColumnAlias(13, 1), ShelfSettings.defaultFormat); }
           if (altCoverCode != null && altCoverCode.length() > 0) { values.put(ShelfQueries.resultColumnAlias(1, 1), altCoverCode); }
           Uri itemUri = cr.insert(ShelfContentProvider.itemUri, values);
           long itemId = 0;
           // A null uri, or a parsed id of zero or below (checked next), is reported as a failed
           // add with an alert tone, and nothing is queued for lookup.
           if (itemUri == null) {
             itemId = 0;
             //Adding Failed
             UiUtils.showToast(activity, LanguageStrings.getStringById(activity, StringIds.multiScanAddFailed).replace("{code}", code));
             UiUtils.playAlertTone(activity, ShelfSettings.soundEnabled);
             return;
           } else {
             //Item Added
             itemId = ContentUris.parseId(itemUri);
           }
           if (itemId <= 0) {
             UiUtils.showToast(activity, LanguageStrings.getStringById(activity, StringIds.multiScanAddFailed).replace("{code}", code));
             UiUtils.playAlertTone(activity, ShelfSettings.soundEnabled);
             return;
           }
           DebugLog.logWarning("MULTI-SCAN", "Added " + index + ": " + itemId);
           UiUtils.playNotifyTone(activity, ShelfSettings.soundEnabled);
           
//get details from server
           if (ShelfSettings.isNetworkBulkAllowed(activity)) {
             // Queues the detail lookup with copyImageWhenUpdate and sync both false, passing the
             // new row's uri and the localized added message.
             saveScanItem(queue, activity, progress, itemId, code, null, itemUri, false, " " + code,
                LanguageStrings.getStringById(activity, StringIds.multiScanAdded).replace("{code}", code), false);
           }
         }
        }

    /**
     * Shows an OK/Cancel dialog whose progress carries id 10327. onScanResult hands that id to
     * handleRequestResult, where a nonzero result opens the app settings.
     */
    private static void showCameraPermissionDialog(Activity activity, Handler handler) {
      CopyProgress dialogProgress = new CopyProgress(0L, 10327, "",  handler);
      UiUtils.showOkCancelDialog(activity,
        LanguageStrings.getStringById(activity, StringIds.cameraPermissionTitle),
        LanguageStrings.getStringById(activity, StringIds.cameraPermissionMessage),
        dialogProgress);
    }

    /**
     * Returns 0 when the code passes and 1 when it is rejected after a toast and an alert tone. It
     * returns 2, with no message, when restricted mode fails while typeUpcExtra is on and
     * clearExisting is false. The rules are tried in order and only the first match applies:
     * hyphen layout in restricted mode, then ISBN or ISSN-13 required for types 1 and 4, then ISBN
     * refused for types 2 to 5.
     */
    private static int checkScanRestrictions(Context context, String text, boolean clearExisting)
       {
        int status = 0;
        if (ScanController.isRestrictedMode() && !BarcodeTools.hasValidHyphens(text, ShelfSettings.twoPartCodes))
           {
            if (ShelfSettings.typeUpcExtra && !clearExisting) { return 2; }
            UiUtils.showToastResource(context, StringIds.scanInvalidCode);
            UiUtils.playAlertTone(context, ShelfSettings.soundEnabled);
            status = 1;
           }
        else if (ShelfSettings.forceIsbn && usesCentralTypeA() && (!ScanController.isRestrictedMode() && !BarcodeTools.isIsbn(text) && !BarcodeTools.isIssn13(text)))
            {
             UiUtils.showToastResource(context, StringIds.scanIsbnRequired);
             UiUtils.playAlertTone(context, ShelfSettings.soundEnabled);
             status = 1;
            }
        else if (ShelfSettings.forceUpc && usesCentralTypeB() && BarcodeTools.isIsbn(text))
            {
             UiUtils.showToastResource(context, StringIds.scanIsbnNotAllowed);
             UiUtils.playAlertTone(context, ShelfSettings.soundEnabled);
             status = 1;
            }
         return status;
       }

    /**
     * Handles the permission steps by id. 10326 retries the pending launch; 10327 opens the app
     * settings under id 10328 when the result is nonzero; 10328 relaunches only if camera
     * permission is now granted. The pending flag is cleared after the 10326 branch, so the retry
     * still sees it set and shows the dialog instead of requesting again.
     */
    public static void handleRequestResult(Activity context, Handler handler, int id, int resultCode)
       {
        if (id == 10326) { launchScanner(context, handler, pendingRequestCode); }
        cameraPermissionPending = false;
        if (id == 10327)
            { if (resultCode != 0) { UiUtils.openAppSettings(context, 10328); } }
        if (id == 10328)
            { if (ShelfDialogs.hasCameraPermission(context))
               { launchScanner(context, handler, pendingRequestCode); }
            }
       }

    /**
     * Intent overload; forwards to onScanResult, like handleResult.
     */
    public static CopyProgress handleRequestResult(Activity context, Handler handler, int id, int resultCode, Intent intent)
       {
        return onScanResult(context, handler, id, resultCode, intent);
       }

    public static CopyProgress handleResult(Activity context, Handler handler, int id, int resultCode, Intent intent)
       {
        return onScanResult(context, handler, id, resultCode, intent);
       }

    /**
     * Re-opens the manual-entry dialog for a saved progress; returns it only while its status is
     * still 2.
     */
    public static CopyProgress resume(Activity context, Handler handler, CopyProgress progress)
       {
        return showItemDialog(context, handler, progress);
       }

    /**
     * Permission ids 10326 to 10328 are handled here and return null, as does an empty or null
     * decoded result. A decoded code gets a new progress that holds its restriction status and has
     * the text as its tag. Only a status of 2 keeps that progress open and returns it while the
     * input dialog runs; any other status finishes it and returns null.
     */
    public static CopyProgress onScanResult(Activity context, Handler handler, int id, int resultCode, Intent intent)
        {
         if (id == 10326 || id == 10327 || id == 10328)
            { handleRequestResult(context, handler, id, resultCode);  return null; }
         String text = BarcodeScanner.getScanResult(resultCode, intent, TitleParser.isSortEnabled(), ShelfSettings.detectScan00);
         if (text != null && text.length() > 0)
            {
             DebugLog.logDebug("Scanned", text);
             if (ShelfSettings.scanToClip) { UiUtils.copyToClipboard(context, text);  }
//Item
             CopyProgress progress = new CopyProgress(id, 10172, text, handler);
             int status = checkScanRestrictions(context, text, false);
             progress.status = status;
             progress.tag = text;
             if (showItemDialog(context, handler, progress) != null) { return progress; }
             progress.finish();
            }
        return null;
       }
     /**
      * Two-part code settings 1, 2 and 5 count as restricted; in restricted mode a code must pass
      * BarcodeTools.hasValidHyphens.
      */
     public static boolean isRestrictedMode()
        {
         int state = ShelfSettings.twoPartCodes;
         return state == 2 || state == 5 || state == 1; //Restrict
        }

    /**
     * Thin wrapper that queues a server detail lookup for a new item, passing null and false for
     * the queueUpdate arguments it does not expose.
     */
    private static void saveScanItem(UpdateQueue queue, Context context, UpdateCallback progress, long itemId,
        String code, String suffix, Uri uri, boolean copyImageWhenUpdate, String actionId, String extraId, boolean sync)
       {
         queue.queueUpdate(context, progress, itemId, code, suffix, uri, copyImageWhenUpdate, actionId, extraId, null, sync, false);
       }

    /**
     * Creates an item from a typed code and returns its id, or 0 when the code is null or blank,
     * is a refused duplicate, or the insert fails. Only codes that isAnyBarcode accepts get the
     * duplicate check, a name and a server lookup; other text is stored as the code alone, with no
     * name.
     */
    public static long addManualItem(UpdateQueue queue, Context context, UpdateCallback progress, String barcode, String altCoverCode)
       {
         long itemId = 0;
         if (barcode == null) { return itemId; }
         // Trimming first makes whitespace-only input count as empty, which returns 0.
         String code = barcode.trim();
         if (code.length() == 0) { return itemId; }
         boolean multiAdd = true;
         ContentResolver cr = context.getContentResolver();
         int copyIndex = 0;
        String clippedTitle = "";
        boolean isbnCode = BarcodeTools.isAnyBarcode(code);
//New Item
         if (isbnCode) {
           copyIndex = ShelfDialogs.saveImageFile(context, context.getContentResolver(), code, multiAdd, ShelfSettings.scanDuplicates, altCoverCode);
           if (copyIndex != 0 && ShelfSettings.scanDuplicates != 1) {
             DebugLog.logWarning("ADD ITEM", "Exists " + code);
             UiUtils.showToast(context, LanguageStrings.getStringById(context, StringIds.addItemExists) + " " + code);
             return itemId;
           } else {
             clippedTitle = code;
           }
         }
         // clippedTitle is empty for non-barcodes, so the name stays empty and the name column is
         // left out. For a barcode 9781234 with copy index 3, the name becomes 9781234.3.
         String name = (copyIndex>0 && !clippedTitle.contains(".") && clippedTitle.length() > 0) ? (clippedTitle+"."+copyIndex) : clippedTitle;
         ContentValues values = new ContentValues();
         if (name.length() > 0) { values.put(ShelfQueries.resultColumnAlias(11, 1), name); }
         values.put(ShelfQueries.resultColumnAlias(2, 1), code);
         if (ShelfSettings.setWanted) { values.put(ShelfQueries.resultColumnAlias(9, 1), 1); }
         if (ShelfSettings.setOwned) { values.put(ShelfQueries.resultColumnAlias(7, 1), 1); }
         if (ShelfSettings.setViewed) { values.put(ShelfQueries.resultColumnAlias(8, 1), 1); }
         if (ShelfSettings.defaultFormat.length() > 0) { values.put(ShelfQueries.resultColumnAlias(13, 1), ShelfSettings.defaultFormat); }
         if (altCoverCode != null && altCoverCode.length() > 0) { values.put(ShelfQueries.resultColumnAlias(1, 1), altCoverCode); }
         Uri itemUri = cr.insert(ShelfContentProvider.itemUri, values);
         if (itemUri == null) {
           itemId = 0;
           //Adding Failed
           UiUtils.showToast(context, LanguageStrings.getStringById(context, StringIds.addItemFailed) + " " + code);
           return itemId;
         } else {
           //Item Added
           itemId = ContentUris.parseId(itemUri);
         }
         if (itemId <= 0) {
           UiUtils.showToast(context, LanguageStrings.getStringById(context, StringIds.addItemFailed) + " " + code);
           return 0;
         }
         DebugLog.logWarning("ADD ITEM", "Added " + code);
         String actionId = LanguageStrings.getStringById(context, StringIds.addItemDone) + " " + code;
         UiUtils.showToast(context, actionId);
         // Unlike addMultiScanItem, this path calls ShelfContentProvider.notifyTables after a
         // successful insert.
         ShelfContentProvider.notifyTables(cr);
           
//only barcode items are looked up
         if (clippedTitle.length() > 0)  {

//for get details from server
          if (ShelfSettings.isNetworkBulkAllowed(context)) {
            // The lookup sends clippedTitle, which here equals the trimmed code, and passes the
            // toast text as the extra message.
            saveScanItem(queue, context, progress, itemId, clippedTitle, null, itemUri, false, " " + code, actionId, false);
          }
         }
         return itemId;
       }

   /**
    * Launches the scanner for the given request code after a camera permission check. When
    * permission is missing and no request is pending, a runtime request is made under id 10326; if
    * requestPermission returns false, the launch waits for that result. Otherwise, and on any call
    * while a request is pending, the explanation dialog is shown if permission is still missing.
    */
   public static void launchScanner(Activity context, Handler handler, int resultCode) {
    if (!ShelfDialogs.hasCameraPermission(context) && !cameraPermissionPending) {
      if (!ShelfDialogs.requestPermission(context, 10326, Manifest.permission.CAMERA)) {
        cameraPermissionPending = true;
        pendingRequestCode = resultCode;
        return;
      }
    }
    // Reached when permission is held, when the request call returned true, or when a request was
    // already pending; clearing the flag lets a later launch request again.
    cameraPermissionPending = false;
    if (!ShelfDialogs.hasCameraPermission(context)) {
      pendingRequestCode = resultCode;
      showCameraPermissionDialog(context, handler);
      return;
    }
    // The prompt is built once and kept in the static field; when the integer resource
    // iconFourthId is nonzero, a {format} placeholder is appended.
    if (BarcodeScanner.promptMessage.length() == 0) {
      BarcodeScanner.promptMessage = LanguageStrings.getStringById(context, StringIds.scanPrompt);
      if (context.getResources().getInteger(ResourceIds.iconFourthId) != 0) { BarcodeScanner.promptMessage += " {format}"; }
    }
    // The autofocus setting is used as an index into ShelfData.durations, so it must stay within
    // that array's bounds.
    BarcodeScanner.scanDelayMs = ShelfData.durations[ShelfSettings.autofocusDelay];
    if (ShelfSettings.scanAnyCode) {
      BarcodeScanner.scanOneDExtended(context, resultCode, ShelfSettings.twoPartCodes);
    }
    else {
      int type = AppPrefs.shelfType;
      // Type 1 runs a product scan that honours forceIsbn. Types 2, 3 and 5 use the limited or the
      // extended product scan, depending on detectScan00. Type 4 limits one-dimensional scanning
      // to EAN-13, EAN-8, UPC-A and the UPC/EAN extension, and any other type uses plain
      // one-dimensional scanning.
      if (type == 1) {
        BarcodeScanner.scanProduct(context, resultCode, ShelfSettings.twoPartCodes, ShelfSettings.forceIsbn);
      } else if (type == 2 || type == 5 || type == 3) {
        if (ShelfSettings.detectScan00) {
          BarcodeScanner.scanProductLimited(context, resultCode, ShelfSettings.twoPartCodes);
        }
        else {
          BarcodeScanner.scanProductExtended(context, resultCode, ShelfSettings.twoPartCodes);
        }
      } else if (type == 4) {
        BarcodeScanner.startScan(context, resultCode, ShelfSettings.twoPartCodes, "ONE_D_MODE", "EAN_13,UPC_EAN_EXTENSION,EAN_8,UPC_A");
      }
      else {
        BarcodeScanner.scanOneD(context, resultCode, ShelfSettings.twoPartCodes);
      }
    }
  }

   /**
    * Only a progress with status 2 opens the manual-code input dialog, posted to the UI thread.
    * Its text is cleared first, and the handler is attached through a weak reference so the
    * progress does not keep it reachable. Returns the same progress in that case, and null for
    * null input or any other status.
    */
   public static CopyProgress showItemDialog(final Activity context, Handler handler, CopyProgress progress)
       {
        if (progress == null) { return null; }
        final CopyProgress dialogProgress = progress;
		if (progress.status == 2L) { //code needs manual entry
			progress.text = "";
			progress.handlerRef = new WeakReference<Handler>(handler);

            context.runOnUiThread(new Runnable() {
                 @Override
                 public void run()
                   {
                     UiUtils.showTextInputDialog(context, 1, false, LanguageStrings.getStringById(context, StringIds.manualCodeTitle), LanguageStrings.getStringById(context, StringIds.manualCodeMessage), dialogProgress);
                     UiUtils.showLongToastResource(context, StringIds.manualCodeMessage);
                   }
                 });
            return progress;
		}
	    else
		  {
           return null;
		   }
       }
   }
