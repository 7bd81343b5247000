// Stand-in for the app's built-in ZXing camera scanner screen (com.google.zxing.client.android),
// which is not available here: a camera is a device. The code is typed in instead; OK returns it
// as a scan (SCAN_RESULT), and an empty code or Back returns a cancelled scan.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class InternalCaptureActivity extends Activity {
    private EditText codeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        codeView = new EditText(this);
        codeView.setSingleLine(true);
        codeView.setHint(getIntent().getStringExtra("PROMPT_MESSAGE"));
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeView.getText().toString().trim();
                if (code.length() > 0)
                    setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(codeView);
        layout.addView(ok);
        setContentView(layout);
    }
}
