/*
 * Stand-in for com.zxing.activity.CaptureActivity (outside code that is not served): the QR-code scanner
 * screen that QRCertPlugin starts for a result. Scanning with the camera is the device's work, which is not
 * here: the stand-in answers with what its starting intent carries. Extras given to it come back as the
 * scan result (RESULT_OK) under the same names, for the caller to read; with none, nothing was scanned
 * and it answers RESULT_CANCELED.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle given = getIntent().getExtras();
        if (given != null && !given.isEmpty()) {
            setResult(RESULT_OK, new Intent().putExtras(given));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
