package com.evvinia.lib.shelfapps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.evvinia.lib.utility.CopyProgress;

/**
 * ScanController under the short names the item editor calls.
 */
public class ScannerHelper extends ScanController {
    public static CopyProgress h(Activity context, Handler handler, int id, int resultCode, Intent intent) {
        return onScanResult(context, handler, id, resultCode, intent);
    }

    public static void l(Activity context, Handler handler, int resultCode) {
        launchScanner(context, handler, resultCode);
    }

    public static int c(Context context, CopyProgress progress, boolean clearExisting) {
        return prepareScanItem(context, progress, clearExisting);
    }

    public static void g(Activity context, Handler handler, int id, int resultCode) {
        handleRequestResult(context, handler, id, resultCode);
    }
}
