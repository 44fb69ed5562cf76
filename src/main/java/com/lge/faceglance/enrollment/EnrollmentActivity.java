/*
 * Face enrollment screen. It builds the preview and guide layout, hands the guide's views to
 * ProgressGuideView and starts a PreviewCameraController on the preview. The controller enrolls
 * the face and reports through the guide view, which moves this screen to its confirm stage when
 * enrollment completes; the footer's next button then ends it. Subclasses swap the footer and
 * the way the screen ends through setFooter, updateUi and finishEnrollFace.
 */
package com.lge.faceglance.enrollment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lge.systemservice.core.LGFaceGlanceManager;

public class EnrollmentActivity extends Activity implements View.OnClickListener {
    /**
     * The screen that ProgressGuideView reports to.
     */
    public static EnrollmentActivity activity;

    protected enum Stage {
        Enrollment,
        Enroll_Confirm
    }

    protected Stage mUiStage = Stage.Enrollment;
    protected Context mContext;
    protected LinearLayout mRootView;
    protected Button mNextButton;
    protected Button mCancelButton;

    private TextView mHeaderText;
    private PreviewCameraController mCameraController;
    /**
     * Face data existed before this enrollment, so it improves the enrolled face.
     */
    private boolean mImproving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        mContext = getApplicationContext();
        mImproving = LGFaceGlanceManager.existsFaceEnrollmentData(mContext);

        setContentView(R.layout.face_enrollment);
        mHeaderText = (TextView) findViewById(R.id.header_text);

        ProgressGuideView guideView = (ProgressGuideView) findViewById(R.id.progress_guide);
        guideView.setHeaderText(mHeaderText);
        guideView.setProgressBar((ProgressBar) findViewById(R.id.progress_bar));
        guideView.setPreviewImage((ImageView) findViewById(R.id.preview_image));
        guideView.setErrorScreen((LinearLayout) findViewById(R.id.error_screen));

        mCameraController = new PreviewCameraController(mContext, this, guideView,
                (TextureView) findViewById(R.id.texture_view),
                (FrameLayout) findViewById(R.id.preview_layout));

        setFooter();
        updateUi();
    }

    @Override
    protected void onDestroy() {
        mCameraController.finish();
        super.onDestroy();
    }

    protected void setFooter() {
        mRootView = (LinearLayout) findViewById(R.id.enrollment_footer_layout);
        mRootView.addView(LayoutInflater.from(this).inflate(R.layout.face_enrollment_footer, null));
        mNextButton = (Button) findViewById(R.id.next_button);
        mNextButton.setOnClickListener(this);
    }

    /**
     * The next button ends the screen, so it is enabled only once the face is enrolled.
     */
    protected void updateUi() {
        mNextButton.setEnabled(mUiStage == Stage.Enroll_Confirm);
        if (mUiStage == Stage.Enroll_Confirm) {
            mHeaderText.setText(R.string.sp_face_unlock_setting_enrollment_done_header_text);
        }
    }

    protected void finishEnrollFace() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == mNextButton) {
            finishEnrollFace();
        } else if (v == mCancelButton) {
            finish();
        }
    }

    /**
     * Called by ProgressGuideView once the first preview frame has arrived.
     */
    public void startFaceEnrollment() {
        mCameraController.startFaceEnrollmant();
    }

    /**
     * Called by ProgressGuideView once the enrollment is saved.
     */
    public void nextCompletionActivity() {
        mUiStage = Stage.Enroll_Confirm;
        updateUi();
        FaceUnlockUtil.sendLogWithoutLibrary(mContext,
                mImproving ? "ugc_face_recognition_improve" : "ugc_face_recognition_enroll", true);
    }
}
