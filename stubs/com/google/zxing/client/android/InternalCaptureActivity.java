// Stand-in for the app's built-in ZXing camera scanner screen (com.google.zxing.client.android),
// which is not available here. It scans nothing: it closes at once and reports a cancelled scan.
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;

public class InternalCaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
