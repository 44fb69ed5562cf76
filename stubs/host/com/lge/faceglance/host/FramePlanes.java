/*
 * Host stand-in for the planes of an ImageReader's images, which Robolectric cannot make: a
 * YUV_420_888 image gets the Y plane of the scene before FrontCamera and neutral chroma planes,
 * each packed, with a pixel stride of 1.
 */
package com.lge.faceglance.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.Arrays;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class FramePlanes extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject
    private Object mImage;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Constructor<?> newPlane = planeClass.getDeclaredConstructor(mImage.getClass(), int.class, int.class,
                ByteBuffer.class);
        newPlane.setAccessible(true);
        int width = getWidth();
        byte[] chroma = new byte[width / 2 * getHeight() / 2];
        Arrays.fill(chroma, (byte) 128);
        Object planes = Array.newInstance(planeClass, numPlanes);
        for (int i = 0; i < numPlanes; i++) {
            ByteBuffer data = ByteBuffer.wrap(i == 0 ? FrontCamera.scene : chroma);
            Array.set(planes, i, newPlane.newInstance(mImage, i == 0 ? width : width / 2, 1, data));
        }
        return planes;
    }
}
