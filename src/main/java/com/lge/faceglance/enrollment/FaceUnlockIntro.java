/*
 * Intro screen of the face enrollment flow. If enrollment data already exists, it goes straight to
 * FaceUnlockSetting and closes. Otherwise it shows the intro layout, and its next button gets the
 * camera permission before it opens FaceUnlockSetting. Subclasses can swap the layout, the footer,
 * the support check, the option list and the next step through the protected hooks.
 */
package com.lge.faceglance.enrollment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.systemservice.core.LGFaceGlanceManager;

public class FaceUnlockIntro extends Activity {
	private static final String TAG = "FaceUnlockIntro";

	public static final int REQUEST_CAMERA_RESULT = 1;

	protected Button mNextButton;
	private Button mCancelButton;

	protected Context mContext;

	private TextView mTextViewSetSecure;
	private TextView mTextViewSecurityLevel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();


		// When a subclass reports no support, onCreate returns before any view setup or settings
		// defaults.
		if(!isSupportedSetupFaceEnrollment()){
			return;
		}		
		
		if (LGFaceGlanceManager.existsFaceEnrollmentData(mContext)) {
			Log.d(TAG, "Enroll Data Exist");
			goNextStepFaceEnrollment();
			finish();
		}
		else{
			setContentView(getContentView());
			setFooter();

			mCancelButton = (Button) findViewById(R.id.cancel_button);
			mCancelButton.setVisibility(View.GONE);

			mTextViewSetSecure = (TextView) findViewById(R.id.intro_text_face_set_secure_lock);
			mTextViewSecurityLevel = (TextView) findViewById(R.id.intro_text_warning_security_level);

			initSUWFaceUnlockOptionList();

			// A boolean resource chooses which of two guide strings fills the secure-lock text.
			if(mContext.getResources().getBoolean(33947838))	{
				mTextViewSetSecure.setText(R.string.sp_face_recognition_guide_text_2);

			}else{ 
				mTextViewSetSecure.setText(R.string.sp_face_recognition_guide_text_2_without_knockcode);
			}

			mNextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickButtonAction();
				}
			});
		}
		// Runs on the enrolled path too, after finish, so both settings get defaults whenever the
		// support check passes.
		defineFaceUnlockDBvalue();
	}
	
	protected int getContentView(){
		return R.layout.intro_screen;
	}
	
	protected void goNextStepFaceEnrollment(){
		startNextActivity(mContext, FaceUnlockSetting.class, this);
	}
	
	/**
	 * Hook for subclasses; this class always allows setup.
	 */
	protected boolean isSupportedSetupFaceEnrollment(){
		return true;
	}
	
	/**
	 * Subclasses that override this must still assign mNextButton, since onCreate and onResume use
	 * it.
	 */
	protected  void setFooter(){
		mNextButton = (Button) findViewById(R.id.next_button);
	}
	
	protected  void initSUWFaceUnlockOptionList(){}

	protected void clickButtonAction(){
	    // From API 23 on, the camera permission must be granted at runtime; on older releases it
	    // is granted at install, so the next screen opens directly.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA},REQUEST_CAMERA_RESULT);
            }else{
                // The intro is not finished here; onResume closes it once enrollment data exists
                // after the user comes back.
                startNextActivity(mContext, FaceUnlockSetting.class, this);
            }
        }else{
            startNextActivity(mContext, FaceUnlockSetting.class, this);
        }
	}
	
	private void defineFaceUnlockDBvalue(){
		ContentResolver cr = mContext.getContentResolver();
		
		// A value of -1 means the setting has never been written, so only missing values get
		// defaults and choices the user has made are kept. Gesture starts at 1 and swipe unlock at
		// 0.
		if(Settings.System.getInt(cr, "lg_face_glance_gesture_enabled", -1) == -1){
			Settings.System.putInt(cr, "lg_face_glance_gesture_enabled", 1);
		}
		
		if(Settings.System.getInt(cr, "lg_face_swipe_unlock_enabled", -1) == -1){
			Settings.System.putInt(cr, "lg_face_swipe_unlock_enabled", 0);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Closes the intro when the user returns from an enrollment that has finished.
		if (LGFaceGlanceManager.existsFaceEnrollmentData(mContext)) {
			Log.d(TAG, "Enroll Data Exist");
			finish();
		}

		mNextButton.invalidate();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult() requestCode:"+requestCode);
        switch (requestCode) {
            case REQUEST_CAMERA_RESULT: {
                // the result array is empty when the request was cancelled
                Log.d(TAG, "onRequestPermissionsResult() grantResults.length:"+grantResults.length+
                        " grantResults[0]:"+(grantResults.length > 0 ? String.valueOf(grantResults[0]) : "none"));
                // Exactly one result is expected because only the camera permission was requested.
                // An empty or denied result shows the rationale toast and closes the screen.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startNextActivity(mContext, FaceUnlockSetting.class,this);
                    finish();
                }else{
                    Log.d(TAG, "onRequestPermissionsResult() finish()");
                    Toast.makeText(mContext,getResources().getString(R.string.sp_face_unlock_permission_camera_rationale) , Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            }
            default:
                // Unknown request codes also close the screen.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                finish();
        }

    }

	protected void startNextActivity(Context context, Class curClass,Activity activity) {
		Intent intent = new Intent(context, curClass);
		// SINGLE_TOP reuses the target activity if it is already on top of the task, instead of
		// stacking a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
	}
}
