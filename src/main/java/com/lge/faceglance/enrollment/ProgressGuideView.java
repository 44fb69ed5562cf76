/*
 * Shows enrollment progress and guide or error text for the face enrollment screen, driven by
 * messages posted to the handler from getUiHandler. Count messages map 20 captures onto a progress
 * bar held just below full and switch header text at fixed counts. Percent messages set the bar
 * directly. Status and camera error messages show an error overlay, and a camera error closes
 * EnrollmentActivity two seconds later. Completion fills the bar and moves EnrollmentActivity to
 * its completion step. The owning activity must inject the header, progress bar, preview and error
 * views through the setters before messages arrive, and every text change pokes the power manager
 * to keep the screen awake.
 */
package com.lge.faceglance.enrollment;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lge.config.Features;

public class ProgressGuideView extends ViewGroup {
    private static final String TAG = "FaceGlanceEnrollment";

    /**
     * Message codes for mUiHandler: COUNT and PERCENT carry their value in arg1, and STATUS
     * carries face state in arg1 and light state in arg2.
     */
    public static final int HANDLE_MSG_ENROLLMENT_COUNT = 1;
    public static final int HANDLE_MSG_ENROLLMENT_STATUS = 2;
    public static final int HANDLE_MSG_ENROLLMENT_COMPLETE = 3;
    public static final int HANDLE_MSG_ENROLLMENT_CAMERA_ERROR = 4;
    public static final int HANDLE_MSG_ENROLLMENT_PERCENT = 5;

    /**
     * Exact enrollment counts at which setGuideText replaces the header.
     */
    private static final int ENROLLMENT_COUNT_PHASE_1 = 1;
    private static final int ENROLLMENT_COUNT_PHASE_2 = 5;
    private static final int ENROLLMENT_COUNT_PHASE_3 = 14;

    private static final int ENROLLMENT_PERCENT_PHASE_1 = 1;
    private static final int ENROLLMENT_PERCENT_PHASE_2 = 20;
    /**
     * Number of captures that would make calculateProgress reach a ratio of 1.
     */
    private static final int MAX_ENROLLMENT_COUNT = 20;
    /**
     * Static and non-final: when the feature flag is set, the constructor raises it to 100 for
     * every instance in the process.
     */
    private static float MAX_PROGRESS = 40;

    /**
     * Created without a looper argument, so it runs on the thread that built the view, and
     * messages posted from other threads are handled there.
     */
    Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_MSG_ENROLLMENT_COUNT:
                    Log.d(TAG, "HANDLE_MSG_ENROLLMENT_COUNT"
                            + " enrollment count : " + msg.arg1);
                    // Recording the mode here lets a later status message show its error text
                    // again instead of being skipped by setErrorText.
                    mPreviousMode = HANDLE_MSG_ENROLLMENT_COUNT;
                    setProgressBar(msg.arg1);
                    setGuideText(msg.arg1);
                    break;

                case HANDLE_MSG_ENROLLMENT_PERCENT:
                    Log.d(TAG, "HANDLE_MSG_ENROLLMENT_PERCENT"
                            + " percent: " + msg.arg1);
                    mPreviousMode = HANDLE_MSG_ENROLLMENT_PERCENT;
                    setProgressBarPercent(msg.arg1);
                    setGuideTextPercent(msg.arg1);
                    break;

                case HANDLE_MSG_ENROLLMENT_STATUS:
                    // Face and light states are only logged; the overlay shows the same text
                    // whatever their values.
                    int faceStatus = msg.arg1;
                    int lightStatus = msg.arg2;
                    Log.d(TAG, "HANDLE_MSG_ENROLLMENT_STATUS"
                            + " face : " + faceStatus
                            + " light : " + lightStatus);
                    setErrorText(HANDLE_MSG_ENROLLMENT_STATUS);
                    break;
                case HANDLE_MSG_ENROLLMENT_COMPLETE:
                    Log.d(TAG, "HANDLE_MSG_ENROLLMENT_COMPLETE");
                    doneEnrollment();
                    userActivity();
                    break;
                case HANDLE_MSG_ENROLLMENT_CAMERA_ERROR:
                    Log.d(TAG, "HANDLE_MSG_ENROLLMENT_CAMERA_ERROR");
                    setErrorText(HANDLE_MSG_ENROLLMENT_CAMERA_ERROR);
                    // The error text is set before the delayed finish so it stays visible during
                    // the wait.
                    finishEnrollmentActivity();
                    break;
            }
        }
    };

    public Handler getUiHandler() {
        return mUiHandler;
    }

    /**
     * Example with MAX_PROGRESS 40: count 10 gives ratio 0.5 and progress 20, while counts 19 and
     * 20 reach 0.95 or more and stay at 38. The bar only reaches 40 when mDoneRunnable runs.
     */
    public int calculateProgress(int enrollmentCount) {
        float currentProgress = (float)enrollmentCount / (float)MAX_ENROLLMENT_COUNT;
        if (currentProgress >= 0.95f) { // Hold just below the maximum until enrollment completes
            return (int)(MAX_PROGRESS * 0.95f);
        } else {
            return (int)(MAX_PROGRESS * currentProgress);
        }
    }

    private void setProgressBar(int enrollmentCount) {
        // Uses the same monitor as the synchronized getProgress, so reads and writes of the bar do
        // not interleave.
        synchronized (this) {
            Log.d(TAG, "progress : " + calculateProgress(enrollmentCount));
            mProgressBar.setProgress(calculateProgress(enrollmentCount));
        }
    }

    private void setProgressBarPercent(int enrollmentPercent) {
        synchronized (this) {
            Log.d(TAG, "progress : " + enrollmentPercent);
            // The percent is used as is, and ProgressBar clamps it to the max set in
            // setProgressBar(ProgressBar).
            mProgressBar.setProgress(enrollmentPercent);
        }
    }

    public synchronized int getProgress() {
        if (mProgressBar == null) return 0;
        return mProgressBar.getProgress();
    }

    private void setGuideText(int enrollmentCount) {
        // Any progress update hides an error overlay left showing from an earlier status message.
        if (mErrorScreen.getVisibility() == View.VISIBLE) {
            mErrorScreen.setVisibility(View.INVISIBLE);
            userActivity();
        }

        // Matches exact counts only, so every other count keeps the previous header; count 5 shows
        // header text 3 and count 14 shows header text 2.
        if (enrollmentCount == ENROLLMENT_COUNT_PHASE_1) {
            Log.d(TAG, "phase 1");
            mHeaderText
                    .setText(R.string.sp_face_unlock_setting_enrollment_enrolling_header_text_1);
            userActivity();
        } else if (enrollmentCount == ENROLLMENT_COUNT_PHASE_2) {
            Log.d(TAG, "phase 2");
            mHeaderText
                    .setText(R.string.sp_face_unlock_setting_enrollment_enrolling_header_text_3);
            userActivity();
        } else if (enrollmentCount == ENROLLMENT_COUNT_PHASE_3) {
            Log.d(TAG, "phase 3");
            mHeaderText
                    .setText(R.string.sp_face_unlock_setting_enrollment_enrolling_header_text_2);
            userActivity();
        }
    }

    private void setGuideTextPercent(int enrollmentPercent) {
        if (mErrorScreen.getVisibility() == View.VISIBLE) {
            mErrorScreen.setVisibility(View.INVISIBLE);
            userActivity();
        }

        // Any percent of 1 or more resets the header to text 1, and 0 leaves it unchanged.
        if (enrollmentPercent >= ENROLLMENT_PERCENT_PHASE_1) {
            Log.d(TAG, "phase 1");
            mHeaderText
                    .setText(R.string.sp_face_unlock_setting_enrollment_enrolling_header_text_1);
            userActivity();
        }
    }

    /**
     * Kind of the last handled message; it starts at 0, so the first error always writes its text.
     */
    private int mPreviousMode;

    private void setErrorText(int mode) {
        if (mErrorScreen.getVisibility() != View.VISIBLE) {
            mErrorScreen.setVisibility(View.VISIBLE);
        }

        TextView errorText = (TextView) mErrorScreen.findViewById(R.id.error_text);

        // Text is rewritten only when the mode changes, so a stream of status messages neither
        // resets the text nor pokes user activity each time.
        if (mPreviousMode != mode) {
            switch (mode) {
                case HANDLE_MSG_ENROLLMENT_STATUS:
                    errorText.setText(R.string.sp_face_guide_head_within_circle);
                    mPreviousMode = HANDLE_MSG_ENROLLMENT_STATUS;
                    userActivity();
                    break;
                case HANDLE_MSG_ENROLLMENT_CAMERA_ERROR:
                    errorText.setText(R.string.sp_face_guide_camera_unavailable);
                    mPreviousMode = HANDLE_MSG_ENROLLMENT_CAMERA_ERROR;
                    userActivity();
            }
        }
    }

    private void finishEnrollmentActivity() {
        // The 2000 ms delay keeps the camera error visible, then finishes the activity held in
        // EnrollmentActivity's static field.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EnrollmentActivity.activity.finish();
            }
        }, 2000);
    }

    /**
     * Main handler for runnables posted by this view, kept separate from the message handler
     * above.
     */
    private Handler mHandler = new Handler();

    private ImageView mProgressStatus;
    private Drawable mFaceEnrollGuideBase;
    private ProgressBar mProgressBar;
    private TextView mHeaderText;
    private ImageView mPreviewImage;
    private LinearLayout mErrorScreen;
    private float mProgressGuideAspectRatio;
    private PowerManager mPM;

    public ProgressGuideView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // mContext is the View's own context field, already set by super.
        mProgressStatus = new ImageView(mContext);
        addView(mProgressStatus);

        mFaceEnrollGuideBase = mContext.getResources().getDrawable(
                R.drawable.lockscreen_setting_faceprint_bg);
        // The height to width ratio of the guide background is what onLayout uses to size the
        // status image.
        mProgressGuideAspectRatio = (float)mFaceEnrollGuideBase.getIntrinsicHeight()/(float)mFaceEnrollGuideBase.getIntrinsicWidth();

        mPM = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        if ("true".equalsIgnoreCase(Features.LGE_FEATURE_FACE_GLANCE_ARCSOFT)) {
            MAX_PROGRESS = 100;
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float width = right - left;
        float height = bottom - top;
        float guideTop, guideBottom;

        // Centers a box of the drawable's aspect ratio vertically, e.g. width 1000, height 1600
        // and ratio 1.2 give a 1200-tall box from 200 to 1400.
        guideTop = (height - width * mProgressGuideAspectRatio) / 2;
        guideBottom = height - guideTop;
        // Only an animation background gets explicit bounds, sized to the computed box.
        if (mProgressStatus.getBackground() instanceof AnimationDrawable) {
            mProgressStatus.getBackground().setBounds(0, 0, (int)width,
                    (int)(guideBottom - guideTop));
        }
        mProgressStatus.layout(0, (int)guideTop, (int)width, (int)guideBottom);
    }

    /**
     * Posted rather than run inline, so the bar fills and the activity advances on a later pass of
     * the main loop.
     */
    private Runnable mDoneRunnable = new Runnable() {
        @Override
        public void run() {
            // Make the progress bar as done once enrollment is complete.
            mProgressBar.setProgress((int)MAX_PROGRESS);
            // Hands off to the completion step of the static EnrollmentActivity instance.
            EnrollmentActivity.activity.nextCompletionActivity();
        }
    };

    public void doneEnrollment() {
        if (mErrorScreen.getVisibility() == View.VISIBLE) {
            mErrorScreen.setVisibility(View.INVISIBLE);
        }
        mHandler.post(mDoneRunnable);
    }

    public void setHeaderText(TextView headerText) {
        mHeaderText = headerText;
    }

    /**
     * Reads MAX_PROGRESS when called, so the constructor's flag check has already applied, and it
     * resets progress to 0.
     */
    public void setProgressBar(ProgressBar progressBar) {
        mProgressBar = progressBar;
        mProgressBar.setMax((int)MAX_PROGRESS);
        mProgressBar.setProgress(0);
    }

    public void setPreviewImage(ImageView preview) {
        mPreviewImage = preview;
    }

    public void setErrorScreen(LinearLayout errorScreen) {
        mErrorScreen = errorScreen;
    }

    /**
     * Hides the preview and shows the guide background on the main thread before asking the
     * activity to start enrollment.
     */
    public void startGuideAnimation() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPreviewImage.setVisibility(View.INVISIBLE);
                mProgressStatus
                        .setBackgroundResource(R.drawable.lockscreen_setting_faceprint_bg);
                EnrollmentActivity.activity.startFaceEnrollment();
            }
        });
    }

    private void userActivity() {
        Log.d(TAG, "userActivity()");
        // Resets the screen-off timer as of now, so guidance changes keep the display awake.
        mPM.userActivity(SystemClock.uptimeMillis(), false);
    }
}
