/*
 * Stand-in for the device's face glance system service. Enrollment data exists while the app's
 * enrollment file does, in either its current or its older name.
 */
package com.lge.systemservice.core;

import android.content.Context;

import java.io.File;

public class LGFaceGlanceManager {
    public static boolean existsFaceEnrollmentData(Context context) {
        File enrollments = new File(context.getFilesDir(), "enrollments");
        return new File(enrollments, "LGFaceGlanceEnrollment").exists()
                || new File(enrollments, "secure_face").exists();
    }
}
