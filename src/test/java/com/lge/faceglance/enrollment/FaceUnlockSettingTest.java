/*
 * Tests the face unlock settings screen. On start it asks for the device credential (request 101)
 * when the keyguard is secure, or for a new lock (102) when it is not. The enrollment guide uses
 * request 100. Results come back through onActivityResult: a cancel, or a guide result with no
 * enrollment file, closes the screen. Three switch preferences write Settings.System values and
 * start a logging service with the feature name and value. face_improve asks for the camera before
 * the guide, and face_delete removes enrollment data after a confirmation dialog. The enrollment
 * file's presence stands for enrolled face data.
 */
package com.lge.faceglance.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.SwitchPreference;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FaceUnlockSettingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both writeEnrollmentFile and the delete tests use this path, and those tests check the file
     * and its enrollments folder.
     */
    private final File enrollment = new File(app.getFilesDir(), "enrollments/LGFaceGlanceEnrollment");

    @Test
    public void secureLockAsksForTheCredential() {
        // Making the keyguard secure selects the credential check (101) instead of the new-lock
        // request (102) that the next test gets.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        FaceUnlockSetting setting = Robolectric.setupActivity(FaceUnlockSetting.class);

        ShadowActivity.IntentForResult request = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(101, request.requestCode);
        assertEquals("com.lge.lockscreensettings", request.intent.getComponent().getPackageName());
        assertEquals("com.android.settings.password.ConfirmDeviceCredentialActivity",
                request.intent.getComponent().getClassName());
        assertTrue(request.intent.getBooleanExtra("disable_fingerprint", false));
    }

    @Test
    public void noSecureLockAsksToSetOne() {
        FaceUnlockSetting setting = Robolectric.setupActivity(FaceUnlockSetting.class);

        ShadowActivity.IntentForResult request = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(102, request.requestCode);
        assertEquals("android.app.action.SET_NEW_PASSWORD", request.intent.getAction());
        assertEquals(36864, request.intent.getIntExtra("minimum_quality", 0));
        assertTrue(request.intent.getBooleanExtra("hide_disabled_prefs", false));
        assertTrue(request.intent.getBooleanExtra("disallow_fp_setting", false));
        assertEquals("faceprint", request.intent.getStringExtra("biometric_type"));
    }

    @Test
    public void confirmedCredentialWithoutFaceDataStartsTheEnrollmentGuide() {
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        FaceUnlockSetting setting = Robolectric.setupActivity(FaceUnlockSetting.class);
        ShadowActivity.IntentForResult credential = shadowOf(setting).getNextStartedActivityForResult();

        // Returning RESULT_OK for the credential request leads on to the enrollment guide, because
        // no enrollment file exists yet.
        shadowOf(setting).receiveResult(credential.intent, Activity.RESULT_OK, null);

        assertGuideStarted(setting);
        assertFalse(setting.isFinishing());
    }

    @Test
    public void resultsCloseTheScreenWhenCancelledOrWhenEnrollmentLeftNoFace() throws Exception {
        // With no secure lock, the first start sends request 102, and cancelling that request
        // closes the screen.
        FaceUnlockSetting cancelled = Robolectric.setupActivity(FaceUnlockSetting.class);
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());

        FaceUnlockSetting noFace = Robolectric.setupActivity(FaceUnlockSetting.class);
        // A guide result of RESULT_OK with no enrollment file still closes the screen.
        noFace.onActivityResult(100, Activity.RESULT_OK, null);
        assertTrue(noFace.isFinishing());

        writeEnrollmentFile();
        FaceUnlockSetting enrolled = Robolectric.setupActivity(FaceUnlockSetting.class);
        // The loop drains every pending started-for-result intent and requires each one to be
        // request 102, so this result must start neither the guide nor the credential check.
        enrolled.onActivityResult(102, Activity.RESULT_FIRST_USER, null);
        for (ShadowActivity.IntentForResult started; (started = shadowOf(enrolled).getNextStartedActivityForResult()) != null; ) {
            assertEquals(102, started.requestCode);
        }
        // Once the file exists, the same guide result keeps the screen open.
        enrolled.onActivityResult(100, Activity.RESULT_OK, null);
        assertFalse(enrolled.isFinishing());
    }

    @Test
    public void switchesWriteTheirSettingsAndLogTheChange() {
        FaceUnlockSetting setting = Robolectric.setupActivity(FaceUnlockSetting.class);
        // Each row holds a preference key, the Settings.System name it writes and the feature name
        // expected in the logging intent.
        String[][] switches = {
                {"face_use_gesture", "lg_face_glance_gesture_enabled", "SystemUI_FaceUnlock_Gesture"},
                {"face_use_swipe_unlock", "lg_face_swipe_unlock_enabled", "SystemUI_FaceUnlock_SwipeUnlock"},
                {"face_use_liveness", "lg_face_glance_liveness_enabled", "SystemUI_FaceUnlock_Liveness"},
        };
        for (String[] toggle : switches) {
            SwitchPreference preference = (SwitchPreference) setting.findPreference(toggle[0]);
            // Each switch starts unchecked here, so the first click must give 1 and the second 0,
            // in the setting, in the checked state and in the logged extend_integer.
            for (int expected : new int[] {1, 0}) {
                preference.performClick(setting.getPreferenceScreen());

                assertEquals(toggle[0], expected, Settings.System.getInt(app.getContentResolver(), toggle[1], -1));
                assertEquals(expected == 1, preference.isChecked());
                // getNextStartedService takes one started service from the queue, so each click
                // must have started its own logging intent.
                Intent log = shadowOf(app).getNextStartedService();
                assertEquals("com.lge.mlt", log.getPackage());
                assertEquals(toggle[2], log.getStringExtra("feature_name"));
                assertEquals(expected, log.getIntExtra("extend_integer", -1));
            }
        }
    }

    @Test
    public void improveAsksForCameraThenStartsTheGuideOrCloses() {
        FaceUnlockSetting granted = Robolectric.setupActivity(FaceUnlockSetting.class);
        click(granted, "face_improve");
        // No camera permission is granted in this test, so the click must request it under
        // REQUEST_CAMERA_RESULT.
        assertEquals(FaceUnlockSetting.REQUEST_CAMERA_RESULT, shadowOf(granted).getLastRequestedPermission().requestCode);
        granted.onRequestPermissionsResult(FaceUnlockSetting.REQUEST_CAMERA_RESULT,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertGuideStarted(granted);

        FaceUnlockSetting denied = Robolectric.setupActivity(FaceUnlockSetting.class);
        click(denied, "face_improve");
        denied.onRequestPermissionsResult(FaceUnlockSetting.REQUEST_CAMERA_RESULT,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.sp_face_unlock_permission_camera_rationale), ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());
    }

    @Test
    public void deleteConfirmedRemovesFaceDataAndClosesTheTask() throws Exception {
        writeEnrollmentFile();
        // The enabled flag is preset to 1 so the test can see deletion reset it to 0.
        Settings.System.putInt(app.getContentResolver(), "lg_face_glance_enabled", 1);
        FaceUnlockSetting setting = Robolectric.setupActivity(FaceUnlockSetting.class);

        click(setting, "face_delete");
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertFalse(enrollment.exists());
        // Deletion must also remove the enrollments folder, not just the file.
        assertFalse(enrollment.getParentFile().exists());
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "lg_face_glance_enabled", -1));
        assertEquals(app.getString(R.string.sp_face_unlock_setting_enrollment_data_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(setting.isFinishing());
        // The delete is logged through a started service with its own feature name.
        assertEquals("SystemUI_FaceUnlock_Delete", shadowOf(app).getNextStartedService().getStringExtra("feature_name"));
    }

    @Test
    public void deleteCancelledKeepsFaceData() throws Exception {
        writeEnrollmentFile();
        FaceUnlockSetting setting = Robolectric.setupActivity(FaceUnlockSetting.class);

        click(setting, "face_delete");
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(enrollment.exists());
        assertFalse(setting.isFinishing());
    }

    @Test
    public void upArrowActsAsBack() {
        FaceUnlockSetting setting = Robolectric.setupActivity(FaceUnlockSetting.class);

        // android.R.id.home is the up arrow's item id, and handling it must return true and finish
        // the screen as back does.
        assertTrue(setting.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(setting.isFinishing());
    }

    private static void click(FaceUnlockSetting setting, String key) {
        setting.findPreference(key).performClick(setting.getPreferenceScreen());
    }

    private static void pressDialogButton(int which) {
        // Takes the latest dialog Robolectric recorded, which here is the delete confirmation.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        // Idling the main looper runs any work the button click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertGuideStarted(FaceUnlockSetting setting) {
        // Takes the next started-for-result intent off the queue, so each expected guide start
        // needs one call.
        ShadowActivity.IntentForResult guide = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(100, guide.requestCode);
        assertEquals(EnrollmentGuideActivity.class.getName(), guide.intent.getComponent().getClassName());
    }

    private void writeEnrollmentFile() throws Exception {
        enrollment.getParentFile().mkdirs();
        assertTrue(enrollment.createNewFile());
    }
}
