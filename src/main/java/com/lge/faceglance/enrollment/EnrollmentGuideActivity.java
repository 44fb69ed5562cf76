/*
 * Entry of the enrollment flow for FaceUnlockSetting: it runs EnrollmentActivity and hands its
 * result back to the caller.
 */
package com.lge.faceglance.enrollment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class EnrollmentGuideActivity extends Activity {
    private static final int REQUEST_ENROLLMENT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, EnrollmentActivity.class), REQUEST_ENROLLMENT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }
}
