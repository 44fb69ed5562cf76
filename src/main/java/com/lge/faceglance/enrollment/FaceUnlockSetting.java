/*
 * Runs the face unlock settings screen: it first requires the user to confirm the device
 * credential, or to set one if the lock is not secure, and then builds a preference list that
 * mirrors three system settings switches and offers improve and delete actions. Activity results
 * come back through onActivityResult keyed by request code, which either starts the enrollment
 * guide when no face data exists or closes the screen. Switch changes are written straight to
 * Settings.System and reported through FaceUnlockUtil. The camera permission request for improving
 * matching is handled in onRequestPermissionsResult, which either opens the guide or finishes.
 */
package com.lge.faceglance.enrollment;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.lge.systemservice.core.LGFaceGlanceManager;

public class FaceUnlockSetting extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {
    protected static final String TAG = FaceUnlockSetting.class.getSimpleName();

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so they must
     * stay distinct from one another.
     */
    protected static final int REQUEST_FACE_ENROLLEMT_RESULT = 100;
    protected static final int REQUEST_CONFIRM_DEVICE_CREDENTIALS = 101;
    protected static final int REQUEST_SET_NEW_PASSWORD_RESULT = 102;

    /**
     * Used only for the runtime camera permission request and checked in
     * onRequestPermissionsResult, which is a separate callback from the activity request codes
     * above.
     */
    public static final int REQUEST_CAMERA_RESULT = 1;

    private KeyguardManager mKeyguardManager;

    /**
     * These keys must match the keys in the preference XML, otherwise findPreference returns null
     * and the listener calls in createPreference throw NullPointerException.
     */
    private String KEY_IMPROVE_FACE = "face_improve";
    private String KEY_DELETE_FACE = "face_delete";
    private String KEY_USE_GESTURE_FACE = "face_use_gesture";
    private String KEY_USE_SWIPE_UNLOCK_FACE = "face_use_swipe_unlock";
    private String KEY_USE_LIVENESS_FACE = "face_use_liveness";

    private Preference mImproveFacePreference;
    private Preference mDeleteFacePreference;
    private SwitchPreference mUseGesturePreference;
    private SwitchPreference mUseSwipeUnLockPreference;
    private SwitchPreference mUseLivenessPreference;

    protected Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();
        mKeyguardManager = (KeyguardManager) this.getSystemService(this.KEYGUARD_SERVICE);

        // The credential activity is launched before the preferences are built, so this screen
        // sits beneath it, and whether it stays open is decided in onActivityResult.
        startConfirmDeviceCredential();
        createPreference();
    }

    protected void createPreference() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        addPreferencesFromResource(R.xml.security_settings_face_unlock);

        mImproveFacePreference = findPreference(KEY_IMPROVE_FACE);
        mDeleteFacePreference = findPreference(KEY_DELETE_FACE);
        mUseGesturePreference = (SwitchPreference) findPreference(KEY_USE_GESTURE_FACE);
        mUseSwipeUnLockPreference = (SwitchPreference) findPreference(KEY_USE_SWIPE_UNLOCK_FACE);
        mUseLivenessPreference = (SwitchPreference) findPreference(KEY_USE_LIVENESS_FACE);

        // Both click listeners return true to mark the click as handled.
        mImproveFacePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.d(TAG, "improveFaceMatching");
                improveFaceMatching();

                return true;
            }
        });

        mDeleteFacePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.d(TAG, "deleteFaceEnrollment");
                removeFaceEnrollment();

                return true;
            }
        });

        // All three switches share this activity as their listener, and onPreferenceChange tells
        // them apart by preference key.
        mUseGesturePreference.setOnPreferenceChangeListener(this);
        mUseSwipeUnLockPreference.setOnPreferenceChangeListener(this);
        mUseLivenessPreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Switch states are re-read from system settings on every resume so values changed by
        // other screens show up when the user returns; the null checks cover a resume before
        // createPreference has set the fields.
        if (mUseGesturePreference != null) {
            mUseGesturePreference.setChecked(getDBState(
                    "lg_face_glance_gesture_enabled"));
        }

        if (mUseSwipeUnLockPreference != null) {
            mUseSwipeUnLockPreference.setChecked(getDBState(
                    "lg_face_swipe_unlock_enabled"));
        }

        if (mUseLivenessPreference != null) {
            mUseLivenessPreference.setChecked(getDBState(
                        "lg_face_glance_liveness_enabled"));
        }
    }

    /**
     * Missing settings default to 0, and only the exact value 1 counts as enabled, so a stored 2
     * reads as false.
     */
    public boolean getDBState(String db) {
        return (android.provider.Settings.System.getInt(
                mContext.getContentResolver(), db, 0) == 1) ? true : false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        boolean result = true;

        final String key = preference.getKey();
        if (KEY_USE_GESTURE_FACE.equals(key)) {
            // The putInt result becomes the return value, and returning false tells the preference
            // framework to keep the switch in its old state.
            result = android.provider.Settings.System.putInt(mContext.getContentResolver(),
                    "lg_face_glance_gesture_enabled", ((Boolean) value) ? 1 : 0);

            FaceUnlockUtil.sendLogWithoutLibrary(mContext,
                   "ugc_face_recognition_gesture", (Boolean) value);

        } else if (KEY_USE_SWIPE_UNLOCK_FACE.equals(key)) {
            result = android.provider.Settings.System.putInt(mContext.getContentResolver(),
                    "lg_face_swipe_unlock_enabled", ((Boolean) value) ? 1 : 0);

            FaceUnlockUtil.sendLogWithoutLibrary(mContext,
                    "ugc_face_recognition_swipeunlock", (Boolean) value);
        } else if (KEY_USE_LIVENESS_FACE.equals(key)) {
            result = android.provider.Settings.System.putInt(mContext.getContentResolver(),
                    "lg_face_glance_liveness_enabled", ((Boolean) value) ? 1 : 0);

            FaceUnlockUtil.sendLogWithoutLibrary(mContext,
                    "ugc_face_recognition_liveness", (Boolean) value);
        }

        // For a key that matches none of the switches, result stays true and the change is
        // accepted without being stored.
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in createPreference behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void removeFaceEnrollment() {
        // Enrollment data is deleted only from the positive button; the negative button just
        // cancels the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sp_face_unlock_setting_remove_face_dialog_message)
                .setPositiveButton(R.string.sp_face_unlock_setting_remove_face_dialog_delete_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // After the enrollment data is removed, the master flag is set to 0 so
                        // face unlock is not left on with no face data.
                        PreviewCameraController.removeFaceEnrollment(mContext);
                        android.provider.Settings.System.putInt(mContext.getContentResolver(),
                                "lg_face_glance_enabled", 0);

                        Toast.makeText(mContext, getResources().getString(
                                R.string.sp_face_unlock_setting_enrollment_data_deleted),
                                Toast.LENGTH_SHORT).show();
                        // finishAffinity closes this activity and the ones below it in the task
                        // that share its affinity; the lines after it still run, so the delete log
                        // is still sent.
                        finishAffinity();

                        FaceUnlockUtil.sendLogWithoutLibrary(mContext,
                               "ugc_face_recognition_delete", true);
                    }
                })
                .setNegativeButton(R.string.sp_face_unlock_setting_remove_face_dialog_cancel_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void improveFaceMatching() {
        // Below API 23 the camera permission is granted at install time, so the guide starts
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous, and its outcome arrives in
                // onRequestPermissionsResult under REQUEST_CAMERA_RESULT.
                requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA_RESULT);
            } else {
                startNextActivity(getEnrollmentGuideActivity(), REQUEST_FACE_ENROLLEMT_RESULT);
            }
        } else {
            startNextActivity(getEnrollmentGuideActivity(), REQUEST_FACE_ENROLLEMT_RESULT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult() requestCode:" + requestCode);
        if (requestCode == REQUEST_CAMERA_RESULT) {
            Log.d(TAG, "onRequestPermissionsResult() grantResults.length:" + grantResults.length
                    + " grantResults[0]:" + (grantResults.length > 0 ? String.valueOf(grantResults[0]) : "none"));
            // Proceeds only when there is exactly one result and it is a grant; an empty array or
            // a denial falls to the else branch, which shows the rationale and closes the screen.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startNextActivity(getEnrollmentGuideActivity(), REQUEST_FACE_ENROLLEMT_RESULT);
            } else {
                Log.d(TAG, "onRequestPermissionsResult() finish()");
                Toast.makeText(mContext, getResources().getString(
                        R.string.sp_face_unlock_permission_camera_rationale),
                        Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            // Any other request code is passed to the superclass and also finishes this screen.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            finish();
        }
    }

    /**
     * The class is launched for a result so that onActivityResult receives the given request code;
     * callers pass getEnrollmentGuideActivity().
     */
    protected void startNextActivity(Class curClass, int result) {
        Intent intent = new Intent(this, curClass);
        startActivityForResult(intent, result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult requestCode = " + requestCode + " / resultCode = " + resultCode);

        // Checked once before branching, so a confirmed credential only starts enrollment when no
        // face data is stored yet.
        boolean existsFaceData = LGFaceGlanceManager.existsFaceEnrollmentData(mContext);

        // Example: the user backs out of credential confirmation, so code 101 arrives with
        // RESULT_CANCELED, matches neither credential branch and reaches finish(); a cancelled new
        // password under 102 ends the same way.
        if (requestCode == REQUEST_FACE_ENROLLEMT_RESULT) {
            finishEnrollFace();
        } else if (requestCode == REQUEST_CONFIRM_DEVICE_CREDENTIALS
                && resultCode == RESULT_OK) {
            /* if there is face enroll data, do nothing */
            if (!existsFaceData) {
                startNextActivity(getEnrollmentGuideActivity(), REQUEST_FACE_ENROLLEMT_RESULT);
            }
        } else if (requestCode == REQUEST_SET_NEW_PASSWORD_RESULT
                && resultCode != RESULT_CANCELED) {
            /* if there is face enroll data, do nothing */
            if (!existsFaceData) {
                startNextActivity(getEnrollmentGuideActivity(), REQUEST_FACE_ENROLLEMT_RESULT);
            }
        } else {
            finish();
        }
    }

    /**
     * Runs when the enrollment guide flow returns: the settings screen stays open only if face
     * data now exists.
     */
    protected void finishEnrollFace() {
        if (!LGFaceGlanceManager.existsFaceEnrollmentData(mContext))
            finish();
    }

    /**
     * Hook that returns the guide class, so a subclass can override it to start a different
     * enrollment flow.
     */
    protected Class getEnrollmentGuideActivity() {
        return EnrollmentGuideActivity.class;
    }

    private void startConfirmDeviceCredential() {
        if (mKeyguardManager == null) {
            finish();
        }

        // Without a secure lock the user is sent to set a new one first; with one, they must
        // confirm it, and each path uses its own request code.
        if (!mKeyguardManager.isKeyguardSecure()) {
            Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
            // These extras go to the password setup screen exactly as given.
            intent.putExtra("minimum_quality", 36864);
            intent.putExtra("hide_disabled_prefs", true);
            intent.putExtra("disallow_fp_setting", true);
            intent.putExtra("biometric_type", "faceprint");
            startActivityForResult(intent, REQUEST_SET_NEW_PASSWORD_RESULT);
        } else {
            // Explicit component in the lock screen settings package, with fingerprint turned off
            // so only the credential itself is accepted.
            ComponentName cn = new ComponentName("com.lge.lockscreensettings",
                              "com.android.settings.password.ConfirmDeviceCredentialActivity");
            Intent intent = new Intent();
            intent.setComponent(cn);
            intent.putExtra("disable_fingerprint", true);
            startActivityForResult(intent, REQUEST_CONFIRM_DEVICE_CREDENTIALS);
        }
    }
}
