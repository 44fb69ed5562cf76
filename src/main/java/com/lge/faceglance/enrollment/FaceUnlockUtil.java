/*
 * Turns a face unlock log name into an app-log intent and starts the logging service for the
 * current user. Only the six known names are sent; the three toggle names also carry the new value
 * as 1 or 0, and the rest ignore value.
 */
package com.lge.faceglance.enrollment;

import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

public class FaceUnlockUtil {
    /* For MLT Log */
    private static final int INVALID_INT = -1000;

    public static void sendLogWithoutLibrary(Context context, String name, boolean value) {
        if (context == null) {
            return;
        }

        String featureName;
        int extend_integer = INVALID_INT;

        if ("ugc_face_recognition_enroll".equals(name)) {
            featureName = "SystemUI_FaceUnlock_Enroll";
        } else if ("ugc_face_recognition_improve".equals(name)) {
            featureName = "SystemUI_FaceUnlock_Improve";
        } else if ("ugc_face_recognition_delete".equals(name)) {
            featureName = "SystemUI_FaceUnlock_Delete";
        } else if ("ugc_face_recognition_gesture".equals(name)) {
            featureName = "SystemUI_FaceUnlock_Gesture";
            extend_integer = value ? 1 : 0;
        } else if ("ugc_face_recognition_swipeunlock".equals(name)) {
            featureName = "SystemUI_FaceUnlock_SwipeUnlock";
            extend_integer = value ? 1 : 0;
        } else if ("ugc_face_recognition_liveness".equals(name)) {
            featureName = "SystemUI_FaceUnlock_Liveness";
            extend_integer = value ? 1 : 0;
        } else {
            /* return if invalid log name */
            return;
        }

        Intent i = new Intent("com.lge.mlt.service.intent.action.APPEND_USER_LOG");
        i.setPackage("com.lge.mlt");
        i.putExtra("pkg_name", "com.android.systemui");
        i.putExtra("app_name", "SystemUI");
        i.putExtra("feature_name", featureName);

        // Enroll, improve and delete keep the sentinel, so their intents carry no extend_integer
        // extra.
        if (extend_integer != INVALID_INT) {
            i.putExtra("extend_integer", extend_integer);
        }

        // Sent to the current user, not the user this code runs as.
        context.startServiceAsUser(i, UserHandle.CURRENT);
    }
}
