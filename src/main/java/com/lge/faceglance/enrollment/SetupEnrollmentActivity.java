/*
 * Setup-flow variant of EnrollmentActivity that adds its own footer buttons, returns RESULT_FINISH
 * when enrollment ends, and blocks the status bar back button during the confirm stage. updateUi
 * decides back button state from the stage, and finishEnrollFace clears that block before closing.
 */
package com.lge.faceglance.enrollment;

import android.app.StatusBarManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class SetupEnrollmentActivity extends EnrollmentActivity {

    private StatusBarManager mService;
    /**
     * Result code handed back to the setup caller when enrollment finishes.
     */
    public static final int RESULT_FINISH = 12;

    @Override
    protected void finishEnrollFace() {
        // The back button is re-enabled before finishing so the disable flag set during
        // confirmation is not left in place.
        setResult(RESULT_FINISH);
        setDisableBackButton(false);
        finish();
    }

    @Override
    protected void setFooter() {
        mService = (StatusBarManager) mContext.getSystemService(Context.STATUS_BAR_SERVICE);
        // The footer is inflated and listeners are bound only once, even if setFooter is called
        // again.
        if (mRootView == null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            mRootView = (LinearLayout) findViewById(R.id.enrollment_footer_layout);
            View bottom = inflater.inflate(R.layout.setup_face_enrollment_footer, null);
            mRootView.addView(bottom);
        }

        if (mNextButton == null) {
            mNextButton = (Button) findViewById(R.id.next_button);
            mNextButton.setVisibility(View.VISIBLE);
            mNextButton.setOnClickListener(this);
        }

        if (mCancelButton == null) {
            mCancelButton = (Button) findViewById(R.id.cancel_button);
            mCancelButton.setOnClickListener(this);
        }
    }

    @Override
    protected void updateUi() {
        super.updateUi();

        // Back is allowed while enrolling and blocked during Enroll_Confirm; other stages leave
        // the state unchanged.
        if (mUiStage == Stage.Enrollment) {
            setDisableBackButton(false);
        } else if (mUiStage == Stage.Enroll_Confirm) {
            setDisableBackButton(true);
        }
    }

    private void setDisableBackButton(boolean disable) {
        // The flag starts at 0, so the enable path passes 0 to disable, which clears every disable
        // flag sent through this manager, not only back.
        int flag = 0;
        if (disable) {
            flag |= StatusBarManager.DISABLE_BACK;
        } else {
            flag &= ~StatusBarManager.DISABLE_BACK;
        }

        mService.disable(flag);
    }
}
