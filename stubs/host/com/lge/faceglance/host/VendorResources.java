/*
 * Host stand-in for the vendor framework resources (package 0x02), which this host lacks: their
 * booleans answer vendorBoolean, true unless a run sets it. Every other resource is the real one.
 */
package com.lge.faceglance.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class VendorResources extends ShadowResources {
    private static final int VENDOR_PACKAGE = 0x02;

    public static boolean vendorBoolean = true;

    @RealObject
    private Resources mResources;

    @Implementation
    protected boolean getBoolean(int id) {
        if ((id >>> 24) == VENDOR_PACKAGE) {
            return vendorBoolean;
        }
        return reflector(ResourcesReflector.class, mResources).getBoolean(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }
}
