/*
 * Stand-in for the device's feature table (the firmware supplies the real one). Each flag is a
 * plain string, "false" by default; they are not final, so a run can choose a device variant.
 */
package com.lge.config;

public class Features {
    public static String LGE_FEATURE_FACE_GLANCE_ARCSOFT = "false";
    public static String LGE_FEATURE_FACE_GLANCE_LAOP = "false";
}
