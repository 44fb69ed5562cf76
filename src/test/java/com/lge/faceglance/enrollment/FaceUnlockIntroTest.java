/*
 * Drives the face unlock intro screen under Robolectric and checks its text, the settings it
 * defaults and where it leads. On first run it fills only unset Settings.System switches and picks
 * its lock text from VendorResources.vendorBoolean. Next asks for the camera unless the permission
 * is already held. A grant opens FaceUnlockSetting and finishes, and a denial shows a rationale
 * toast and finishes. An enrollment file under files/enrollments sends the screen straight to
 * settings, and a file that appears while paused closes it on resume.
 */
package com.lge.faceglance.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.lge.faceglance.host.VendorResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FaceUnlockIntroTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunShowsIntroAndDefaultsOnlyUnsetSettings() {
        ContentResolver cr = app.getContentResolver();
        // Presetting the swipe switch shows that first run leaves existing values alone while it
        // sets the unset gesture switch to 1.
        Settings.System.putInt(cr, "lg_face_swipe_unlock_enabled", 1);

        FaceUnlockIntro intro = Robolectric.setupActivity(FaceUnlockIntro.class);

        assertEquals(View.GONE, intro.findViewById(R.id.cancel_button).getVisibility());
        assertEquals(app.getString(R.string.sp_face_recognition_guide_text_2), secureLockText(intro));
        assertEquals(1, Settings.System.getInt(cr, "lg_face_glance_gesture_enabled", -1));
        assertEquals(1, Settings.System.getInt(cr, "lg_face_swipe_unlock_enabled", -1));
    }

    @Test
    public void vendorBooleanOffChoosesTheTextWithoutKnockCode() {
        // With the flag off, the screen shows the other lock text and sets the unset swipe switch
        // to 0.
        VendorResources.vendorBoolean = false;

        FaceUnlockIntro intro = Robolectric.setupActivity(FaceUnlockIntro.class);

        assertEquals(app.getString(R.string.sp_face_recognition_guide_text_2_without_knockcode), secureLockText(intro));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "lg_face_swipe_unlock_enabled", -1));
    }

    @Test
    public void nextAsksForCameraAndGrantedOpensSettings() {
        FaceUnlockIntro intro = Robolectric.setupActivity(FaceUnlockIntro.class);
        intro.findViewById(R.id.next_button).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
        assertEquals(FaceUnlockIntro.REQUEST_CAMERA_RESULT, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The intro stays open while the permission request is pending.
        assertFalse(intro.isFinishing());

        // Robolectric does not answer permission requests, so the test feeds the result back
        // itself, using the recorded code and permissions.
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertOpened(FaceUnlockSetting.class, shadowOf(intro).getNextStartedActivity());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void deniedCameraShowsRationaleAndCloses() {
        FaceUnlockIntro intro = Robolectric.setupActivity(FaceUnlockIntro.class);
        intro.findViewById(R.id.next_button).performClick();

        intro.onRequestPermissionsResult(FaceUnlockIntro.REQUEST_CAMERA_RESULT,
                new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});

        assertEquals(app.getString(R.string.sp_face_unlock_permission_camera_rationale), ShadowToast.getTextOfLatestToast());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void nextWithCameraHeldOpensSettingsAtOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        FaceUnlockIntro intro = Robolectric.setupActivity(FaceUnlockIntro.class);

        intro.findViewById(R.id.next_button).performClick();

        assertOpened(FaceUnlockSetting.class, shadowOf(intro).getNextStartedActivity());
        // With the permission already held, settings open but the intro does not finish, unlike
        // the path through the granted callback.
        assertFalse(intro.isFinishing());
    }

    @Test
    public void enrolledFaceGoesStraightToSettingsAndResumeAfterEnrollmentCloses() throws Exception {
        ActivityController<FaceUnlockIntro> first = Robolectric.buildActivity(FaceUnlockIntro.class).setup();
        // Pausing first lets the enrollment file appear between pause and resume, so resume finds
        // a face that was not there at create.
        first.pause();
        writeEnrollmentFile();
        first.resume();
        assertTrue(first.get().isFinishing());

        // A second intro created with the file already in place opens settings and finishes during
        // create, with no resume needed.
        FaceUnlockIntro intro = Robolectric.buildActivity(FaceUnlockIntro.class).create().get();
        assertOpened(FaceUnlockSetting.class, shadowOf(intro).getNextStartedActivity());
        assertTrue(intro.isFinishing());
    }

    private void writeEnrollmentFile() throws Exception {
        // Only the file's existence matters, so an empty file counts as enrolled data.
        File enrollment = new File(app.getFilesDir(), "enrollments/LGFaceGlanceEnrollment");
        enrollment.getParentFile().mkdirs();
        assertTrue(enrollment.createNewFile());
    }

    private static void assertOpened(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static String secureLockText(FaceUnlockIntro intro) {
        return ((TextView) intro.findViewById(R.id.intro_text_face_set_secure_lock)).getText().toString();
    }
}
