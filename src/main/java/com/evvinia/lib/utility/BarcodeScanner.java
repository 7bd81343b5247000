/*
 * Starts barcode scans in a separate scanner app or in a local scan activity, reads the results
 * back and normalises the scanned codes. The public static fields are read each time a scan
 * starts, so callers set them before calling startScan or one of its preset wrappers. startScan
 * sends an intent that awaits a result; the caller's result handler passes the returned code and
 * intent to getScanResult. When no scanner app can take the intent, showInstallDialog offers a
 * store search for the app chosen by scannerKind. cleanBarcode and toIsbn trim codes before they
 * are compared or searched.
 */
package com.evvinia.lib.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

// variables can be changed for each call

public class BarcodeScanner {
    /**
     * The "{format}" token is replaced with the formats list passed to startScan.
     */
    public static String promptMessage = "";
	/**
	 * Set on the intent only when longer than one character; equal to this app's package together
	 * with a non-null scannerActivity, it selects the local activity instead.
	 */
	public static String scannerPackage;  // empty for no specific package
	/**
	 * Chooses the scan action, the result extra, the app name in the install dialog and the store
	 * query; values other than 0 or 1 leave the install name empty, so the error alert is shown
	 * instead.
	 */
	public static long scannerKind = 0; // 0-simple, 1-pic2shop
    public static int focusOption = 0;
    public static Class<?> scannerActivity;  // local scan activity, used when scannerPackage is this app
    public static long scanDelayMs=0;  // autofocus delay, used from 1000 ms
    
    /**
     * Set before any lookup, so the resource strings are read once per process and later calls
     * keep the first values.
     */
    private static boolean resourcesLoaded = false;
    /**
     * These defaults stay in use for any resource name that the app does not define.
     */
    private static String dialogScanTitle = "Scanning";
    private static String dialogScanMessage = "Search the market for the app?";
    private static String errorNoApp = "App not found, please install";
    private static String errorNoLaunch = "Unable to start app";
    private static String errorNoMarket = "Unable to search market";
    
    // install dialog
    public static void showInstallDialog(final Activity activity) {
    	String scanPackage="";
    	if (scannerKind==0) scanPackage = "Barcode Scanner+ Simple";  // default full name
    	if (scannerKind==1) scanPackage = "Pic2Shop";  // pic2shop
		// An empty name, from a scannerKind other than 0 or 1, shows a plain alert; that branch
		// does not call loadDialogStrings, so its texts are the defaults unless they were loaded
		// earlier.
		if(!scanPackage.isEmpty()) {
			// load and show dialog
			loadDialogStrings(activity);
	    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    	builder.setTitle(dialogScanTitle);
	    	builder.setMessage(dialogScanMessage+":\n"+scanPackage);
	    	builder.setPositiveButton(LanguageStrings.getStringById(activity,ItemIds.searchButton),new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int i) {
	    			// search market for simple, or for pic2shop when kind 1
	    			String mp = "market://search?q=pname:com.srowen.bs.android.simple";
	    			if (BarcodeScanner.scannerKind==1) mp = "market://search?q=pname:com.visionsmarts.pic2shop";
	    	    	Uri marketUri = Uri.parse(mp);
	    	    	Intent i2 = new Intent(Intent.ACTION_VIEW);
	    	    	i2.setData(marketUri);
	    	    	// Limits the search to the store package; if that cannot start, the exception
	    	    	// becomes a toast instead of a crash.
	    	    	i2.setPackage("com.android.vending");
	    	    	try {
	    	    		activity.startActivity(i2);
	    	    	} catch(Exception e1) {
	    		    	Messages.showToast(activity, errorNoMarket);
	    	    	}
	    		}
	    	});
	    	builder.setNegativeButton(LanguageStrings.getStringById(activity,ItemIds.cancelButton),new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int i) {} });
	    	builder.show();
		} else {
			// install not supported
	    	Messages.showAlertDialog(activity, errorNoLaunch, errorNoApp, 0, LanguageStrings.getStringById(activity,ItemIds.okButton), null, null, null);
		}
    }
    
    // clean barcode before compare
    public static String cleanBarcode(String barcodeTemp, boolean removeDash) {
    	if(barcodeTemp==null) return "";
        String barcode = barcodeTemp.trim();
        // Example: " 978-3-16.5 " trims to "978-3-16.5", loses its dashes to "978316.5", and the
        // cut at the period gives "978316"; a period at index 0 is not cut.
        if(removeDash) barcode = barcode.replace("-","");
        // ignore anything after period
        int i = barcode.indexOf('.');
        if (i > 0) barcode = barcode.substring(0,i).trim();
        return barcode;
    }
    
 	// convert to isbn, chop leading 97x prefix and trailing checksum
    public static String toIsbn(String barcode) {
    	String isbn = cleanBarcode(barcode, true);
    	int l = isbn.length();
    	// Example: "9780306406157" has 13 digits and starts with 978, so substring(3,12) gives
    	// "030640615"; codes starting with 979 or 977 are kept whole, and a 10-digit "0306406152"
    	// also becomes "030640615".
    	if (l==13 && !isbn.startsWith("979") && !isbn.startsWith("977") && isbn.startsWith("97")) {
    		isbn = isbn.substring(3,l-1);
    	}
    	if (l==10) {
    		isbn = isbn.substring(0,l-1);  // chop checksum digit
    	}
    	return isbn;
    }
    
    // get barcode and supplement
    public static String[] getScanResults(Intent intent) {
    	if (intent==null) return new String[] { "", "" };
    	String rawResult = intent.getStringExtra("SCAN_RESULT");
    	String supplement = intent.getStringExtra("SCAN_RESULT_UPC_EAN_EXTENSION");
		// Kind 1 reads the code from "BARCODE", but the supplement still comes from the UPC/EAN
		// extension extra.
		if (scannerKind==1) {
			rawResult = intent.getStringExtra("BARCODE");        
		}
    	if (rawResult==null) rawResult = "";
    	if (supplement==null) supplement = "";
    	return new String[] { rawResult, supplement };
    }

    // generic get single barcode and any supplement (optional)
    public static String getScanResult(int resultCode, Intent intent, boolean withSupplement, boolean keepHeader0) {
		// Returns null for a cancelled scan, an empty code or any exception, so callers only need
		// a null check.
		if(resultCode != Activity.RESULT_OK) return null;
		try {
			String[] ss = BarcodeScanner.getScanResults(intent);
	    	String rawResult = ss[0]; 
	        String supplement = ss[1];
	    	DebugLog.logDebug("SCAN", "returned **"+rawResult+"**"+supplement+"**");
	        if (rawResult.length() > 0) {
    			// Drops a single zero and only when the code starts with two, so "00123" becomes
    			// "0123".
    			if (keepHeader0 && rawResult.startsWith("00")) {
    				rawResult = rawResult.substring(1);  // chop heading 0
    			}
	        	// The supplement is appended with no separator, for example "9780306406157" plus
	        	// "51299" gives one 18-character string.
	        	return ((withSupplement && supplement.length()>0)?rawResult+supplement:rawResult);
	        }
         } catch (Exception ex) {
         }
		return null;
    }
       
    // load scan texts
    public static void loadDialogStrings(Context context) {
		if (resourcesLoaded) return;
		resourcesLoaded = true;
		int i = context.getResources().getIdentifier("dlg_scan_title", "string", context.getPackageName());  
		if (i!=0) dialogScanTitle = LanguageStrings.getStringById(context, i);
		i = context.getResources().getIdentifier("dlg_scan_message", "string", context.getPackageName());  
		if (i!=0) dialogScanMessage = LanguageStrings.getStringById(context, i);
		i = context.getResources().getIdentifier("error_no_app", "string", context.getPackageName());  
		if (i!=0) errorNoApp = LanguageStrings.getStringById(context, i);
		i = context.getResources().getIdentifier("error_no_market", "string", context.getPackageName());  
		if (i!=0) errorNoMarket = LanguageStrings.getStringById(context, i);
		i = context.getResources().getIdentifier("error_no_launch", "string", context.getPackageName());  
		if (i!=0) errorNoLaunch = LanguageStrings.getStringById(context, i);
    }

    // start scan for one D type components
    public static boolean startScan(Activity activity, int requestCode, int twoPartOption, String mode, String formats) {
    	try {  
			// set local intent or specific barcode app
			String action = (scannerKind==1) ? "com.visionsmarts.pic2shop.SCAN" : "com.srowen.bs.android.simple.SCAN";
			Intent i2 = new Intent(action);
			if (BarcodeScanner.scannerPackage!=null && BarcodeScanner.scannerPackage.length() > 1)
				i2.setPackage(BarcodeScanner.scannerPackage);  
			// if local package set and simple activity set, use it instead
			if (BarcodeScanner.scannerPackage!=null && BarcodeScanner.scannerPackage.equals(activity.getPackageName()) && scannerActivity!=null) {
				i2 = new Intent(activity, scannerActivity);
				i2.setAction("com.srowen.bs.android.simple.SCAN");
			}
			//  add options
			i2.putExtra("PROMPT_MESSAGE", promptMessage.replace("{format}", formats));
			if (mode!=null && mode.length() > 0) 
				i2.putExtra("SCAN_MODE", mode);
			if (formats!=null && formats.length() > 0)
				i2.putExtra("SCAN_FORMATS", formats);
			if (BarcodeScanner.scanDelayMs >= 1000)
				i2.putExtra("SCAN_AUTOFOCUS_DELAY_MS", BarcodeScanner.scanDelayMs);
			if (BarcodeScanner.focusOption !=0)  // optional
				i2.putExtra("SCAN_FOCUS_OPTION",BarcodeScanner.focusOption); 
			// The extra is always sent; -1 is mapped to 0 before sending.
			if (twoPartOption==-1) twoPartOption=0;  // disable when -1
			i2.putExtra("SCAN_TWO_PART_OPTION", twoPartOption);
	        // The result arrives later in the activity's result callback under requestCode.
	        activity.startActivityForResult(i2,requestCode);
	        return true;
		} catch (ActivityNotFoundException e) {
			// No app takes the intent: the install dialog is offered and false is returned.
			showInstallDialog(activity);
		} catch (Exception e) {}
    	return false;
    }
 
    // standard 1D number scans
    public static boolean scanOneD(Activity activity, int requestCode, int twoPartOption) {
    	return BarcodeScanner.startScan(activity, requestCode, twoPartOption, "ONE_D_MODE", "EAN_13,UPC_EAN_EXTENSION,EAN_8,UPC_A,UPC_E,RSS_14");
    }
    
    // extended 1D number scans
    public static boolean scanOneDExtended(Activity activity, int requestCode, int twoPartOption) {
    	return BarcodeScanner.startScan(activity, requestCode, twoPartOption, "ONE_D_MODE", "EAN_13,UPC_EAN_EXTENSION,EAN_8,UPC_A,UPC_E,RSS_14,CODE_39,CODE_93,CODE_128,ITF,CODABAR,MAXICODE,RSS_EXPANDED,PDF_417,AZTEC");
    }

    // standard 1D number scans with option for limit to 8 or 13 digit
    public static boolean scanProduct(Activity activity, int requestCode, int twoPartOption, boolean force8Digit) {
    	// force8Digit narrows the scan to EAN_13 and EAN_8, dropping the extension and UPC_A.
    	return BarcodeScanner.startScan(activity, requestCode, twoPartOption, "PRODUCT_MODE", force8Digit?"EAN_13,EAN_8":"EAN_13,UPC_EAN_EXTENSION,EAN_8,UPC_A");
    }

    // product scans without UPC-A
    public static boolean scanProductLimited(Activity activity, int requestCode, int twoPartOption) {
    	return BarcodeScanner.startScan(activity, requestCode, twoPartOption, "PRODUCT_MODE", "EAN_13,UPC_E,RSS_14");
    }

    // extended 1D number scans that include UPC-A as well 
    public static boolean scanProductExtended(Activity activity, int requestCode, int twoPartOption) {
    	return BarcodeScanner.startScan(activity, requestCode, twoPartOption, "PRODUCT_MODE", "EAN_13,UPC_E,RSS_14,UPC_A");
    }

    // Names other callers use for the members above.
    public static String format(String barcode, boolean removeDash) { return cleanBarcode(barcode, removeDash); }
    public static String toSearchCode(String barcode) { return toIsbn(barcode); }
}
