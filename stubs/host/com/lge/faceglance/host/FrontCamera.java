/*
 * Host stand-in for the device's front camera, which Robolectric lacks: install() adds a front
 * camera with 960x720 YUV_420_888 and preview outputs, and puts a scene before it. Once a repeating
 * request runs, a frame of that scene is posted to each of the request's surfaces every 33 ms,
 * until the capture session closes; FramePlanes gives the frames their planes.
 */
package com.lge.faceglance.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.Arrays;
import java.util.Collection;

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
public class FrontCamera extends ShadowCameraCaptureSessionImpl {
    public static final int WIDTH = 960;
    public static final int HEIGHT = 720;
    private static final long FRAME_INTERVAL_MS = 33;

    /** The Y plane of what stands before the camera. */
    static volatile byte[] scene;

    private Handler mHandler;
    private Runnable mRepeating;

    public static void install(Context context, byte[] luma) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(WIDTH, HEIGHT))
                .addOutputSize(ImageFormat.PRIVATE, new Size(WIDTH, HEIGHT))
                .build());
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("1", characteristics);
        show(luma);
    }

    /** Puts another scene before the installed camera. */
    public static void show(byte[] luma) {
        scene = luma;
    }

    /** A plain grey scene: nothing before the camera. */
    public static byte[] blankScene() {
        byte[] luma = new byte[WIDTH * HEIGHT];
        Arrays.fill(luma, (byte) 110);
        return luma;
    }

    /** A grey scene with a patterned oval, a face, in its centre. */
    public static byte[] faceScene() {
        byte[] luma = blankScene();
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                double dx = (x - WIDTH / 2) / 240.0;
                double dy = (y - HEIGHT / 2) / 300.0;
                if (dx * dx + dy * dy <= 1) {
                    luma[y * WIDTH + x] = (byte) (((x / 12 + y / 12) & 1) == 0 ? 200 : 60);
                }
            }
        }
        return luma;
    }

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) throws CameraAccessException {
        stopRepeating();
        final Collection<Surface> targets = request.getTargets();
        mHandler = handler;
        mRepeating = new Runnable() {
            @Override
            public void run() {
                for (Surface surface : targets) {
                    Canvas canvas = surface.lockCanvas(null);
                    surface.unlockCanvasAndPost(canvas);
                }
                mHandler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        };
        mHandler.post(mRepeating);
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation
    @Override
    protected void close() {
        stopRepeating();
        super.close();
    }

    private void stopRepeating() {
        if (mRepeating != null) {
            mHandler.removeCallbacks(mRepeating);
            mRepeating = null;
        }
    }
}
