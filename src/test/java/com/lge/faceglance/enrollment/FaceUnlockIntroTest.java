package com.lge.faceglance.enrollment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lge.faceglance.host.VendorResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FaceUnlockIntroTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunShowsIntroAndDefaultsOnlyUnsetSettings() {
        ContentResolver cr = app.getContentResolver();
        Settings.System.putInt(cr, "lg_face_swipe_unlock_enabled", 1);

        FaceUnlockIntro intro = Robolectric.setupActivity(FaceUnlockIntro.class);

        assertEquals(View.GONE, intro.findViewById(R.id.cancel_button).getVisibility());
        assertEquals(app.getString(R.string.sp_face_recognition_guide_text_2),
                ((TextView) intro.findViewById(R.id.intro_text_face_set_secure_lock)).getText().toString());
        assertEquals(1, Settings.System.getInt(cr, "lg_face_glance_gesture_enabled", -1));
        assertEquals(1, Settings.System.getInt(cr, "lg_face_swipe_unlock_enabled", -1));
    }
}
