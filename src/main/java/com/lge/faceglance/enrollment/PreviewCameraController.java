/*
 * Runs the front camera preview and the face enrollment. Frames from an ImageReader are packed on
 * a background thread into a one-slot shared buffer. A FaceEnrollTask passes each buffered frame
 * to a MultiEnroller until enrollment is done, then encrypts the result and writes it under the
 * app's files directory. Enroller calls and enrollment file access are serialized by mEnrollerLock
 * within the process and by an EnrollFileLock on disk. Progress and failures go to the guide view
 * as numbered messages on its UI handler. The camera session must be configured before
 * startFaceEnrollmant can start the task, and closing the camera marks the buffer finished, which
 * ends the task's loop.
 */
package com.lge.faceglance.enrollment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lge.config.Features;
import com.lge.os.PropertyUtils;
import com.veldenia.encryptor.Encryptor;
import com.veldenia.encryptor.EncryptorFactory;
import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.ImageDescriptor;
import com.veldenia.smma.MultiEnroller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * ProgressGuideView 및 사용자가 등록하고자 하는 얼굴에 대한 Preview 수행하는 클래스
 * 그리고, 실제적으로 등록작업 수행하는 클래스이기 한다
 * */

public class PreviewCameraController implements TextureView.SurfaceTextureListener {
    private static final String TAG = "FaceGlanceEnrollment";

    //for image logging
    private static final boolean ENABLE_EVENT_LOGGING = false;
    /**
     * These are the fixed size of the ImageReader frames that are enrolled. The enroller's
     * ImageDescriptor receives them in the opposite order, height first, together with a
     * 270-degree rotation.
     */
    public static final int PREVIEW_WIDTH = 960;
    public static final int PREVIEW_HEIGHT = 720;
    /**
     * Only the width limit is read, in chooseOptimalSize, where preview sizes wider than this are
     * skipped unless they match the view exactly.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;
    /**
     * adjustEnrollmentTime sleeps for whatever part of this interval has not yet passed since the
     * previous loop iteration. For example, 120 ms since the last frame gives a 250 ms sleep.
     */
    private static final long ENROLLMENT_TIME_THRESHOLD = 370; // mSec
    /**
     * Once this many enrollments exist, the loop stops throttling and processes frames as fast as
     * they arrive.
     */
    private static final int MAX_ENROLLMENT_COUNT = 20;

    private static final String ENROLLMENT_IMAGE_BASE_DIR = Environment.getExternalStorageDirectory().toString() + "/faceprint_log/";
    private static final String ENROLLMENT_IMAGE_MAIN_DIR = "/face_enrollment_main/";
    private static final String ENROLLMENT_IMAGE_SUB_DIR = "/face_enrollment_sub/";
    private static final String RECOGNITION_IMAGE_DIR = "/face_recognition/";
    private static final String ENROLLMENT_IMAGE_FILE = "enrollment_image_";
    /**
     * The current user is set to one of these two ids. The sub id is used whenever an enrollment
     * file already exists, and it is also the id that deleteUser removes while loading when a
     * second face is detected.
     */
    private static final String USER_ID_MAIN = "user_main";
    private static final String USER_ID_SUB = "user_sub";
    private boolean mIsMainUserForLogging = true;

    private Context mContext;
    private Handler mHandler; // for normal handler
    private Handler mUiHandler; // for handler for receive message from other thread
    private Handler mBackgroundHandler; // for background thread

    private Activity mActivity;

    private ProgressGuideView mGuideView;
    private FrameLayout mPreviewLayout;
    /**
     * loadEnroller creates this lazily. The task deletes it and sets it to null when it ends, so
     * every enrollment run loads a fresh instance from disk.
     */
    private MultiEnroller mEnroller;
    /**
     * Every enroller call and every EnrollFileLock section takes this monitor first, so the file
     * lock is always nested inside it. It is reentrant, which lets loadEnroller call deleteUser
     * while holding it.
     */
    private final Object mEnrollerLock = new Object();
    private FaceEnrollTask mEnrollTask;

    /**
     * mAbsPath is the canonical files directory. The other paths and both model path arrays are
     * built from it in initEnroller, and they stay null if that step throws.
     */
    private String mAbsPath;
    private String mEnrollPath;
    private String mAuthStatePath;
    private String[] mModelPaths;
    private String[] mLegacyModelPaths;
    /**
     * A one-slot handoff between threads. The camera thread fills data only while locked is false
     * and then sets it. The task reads data only while locked is true and then clears it.
     * finished, set by closeCamera, makes both sides stop.
     */
    private final PreviewImage mPreviewImage = new PreviewImage();
    /**
     * Makes startGuideAnimation run only once, on the first frame that arrives.
     */
    private boolean mPreviewImageArrived;
    /**
     * Stops onSurfaceTextureAvailable from posting a second open. It is set on the background
     * thread after openCamera returns, not at the time of posting.
     */
    private boolean mOpeningCamera;
    /**
     * This becomes true only after onConfigured has started the repeating request, and
     * startFaceEnrollmant refuses to run until it does.
     */
    private boolean mIsCameraSessionReady=false;
    /**
     * Comes from the file-size check in isUserSubEnrolled. When true, loadEnroller removes the sub
     * user before a new enrollment starts.
     */
    private boolean mIs2ndFaceEnrolled=false;
    /**
     * Set by finish(). Once it is set, any openCamera that was posted but not yet run returns
     * without opening.
     */
    private boolean mFinished = false;

    private HandlerThread mBackgroundThread;
    private TextureView mTextureView;
    /**
     * Built from the first frame and then reused. checkDataSize reallocates its buffers only when
     * a frame's geometry differs.
     */
    private ImageConverter mImageConverter;

    /**
     * finished and locked are only touched while holding this object's monitor. data is written by
     * the camera thread only while unlocked and read by the task only while locked, so it is never
     * used by both sides at once.
     */
    private class PreviewImage {
        public byte[] data;
        public boolean locked = false;
        public boolean finished = false;
    }

    /**
     * Packs an Image's planes into one contiguous array, with row padding and pixel stride
     * removed. For YUV_420_888, getBitsPerPixel gives 12, so a 960x720 frame needs 960*720*12/8 =
     * 1,036,800 bytes.
     */
    public class ImageConverter {

        /**
         * The returned array is this field itself, overwritten by every conversion, so callers
         * must copy it before the next frame.
         */
        private byte[] mData;
        /**
         * Scratch space for one row on the strided path. It is sized to the largest row stride of
         * any plane, so a full row always fits.
         */
        private byte[] mRowData;

        public ImageConverter(Image image) {
            mData = new byte[image.getWidth() * image.getHeight() * ImageFormat.getBitsPerPixel(image.getFormat()) / 8];
            mRowData = new byte[getMaxRowSize(image)];
        }

        /**
         * Reallocates only when the required length changes, so frames of a steady size reuse the
         * same arrays. A null image is ignored.
         */
        private void checkDataSize(Image image) { //check
            if (image == null) return;
            int dataLength = image.getWidth() * image.getHeight() * ImageFormat.getBitsPerPixel(image.getFormat()) / 8;
            if (mData == null || mData.length != dataLength) {
                mData = new byte[dataLength];
            }

            int rawDataLength = getMaxRowSize(image);
            if (mRowData == null || mRowData.length != rawDataLength) {
                mRowData = new byte[rawDataLength];
            }
        }

        /**
         * Scans every plane because chroma planes can have a different row stride from the Y
         * plane.
         */
        int getMaxRowSize(Image image) {
            Image.Plane[] planes = image.getPlanes();
            int maxRowSize = planes[0].getRowStride();
            for (int i = 0; i < planes.length; i++) {
                if (maxRowSize < planes[i].getRowStride()) {
                    maxRowSize = planes[i].getRowStride();
                }
            }
            return maxRowSize;
        }

        public byte[] getBuffer() {
            return mData;
        }

        /**
         * Produces a planar layout: Y, then the second plane, then the third, in getPlanes order.
         * Each chroma plane is half width and half height. At 960x720, Y ends at offset 691,200,
         * the next plane at 864,000 and the last at 1,036,800, which is exactly mData.length.
         */
        public byte[] getDataFromImage(Image image) {
            checkDataSize(image);
            int format = image.getFormat();
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane[] planes = image.getPlanes();

            // Read image data
            int offset = 0;
            // Any other format throws a RuntimeException before mData is touched.
            if (format == ImageFormat.YUV_420_888 || format == ImageFormat.RAW_SENSOR || format == ImageFormat.RAW10) {
                for (int i = 0; i < planes.length; i++) {
                    int w = i == 0 ? width : width / 2;
                    int h = i == 0 ? height : height / 2;
                    offset = copyPlane(planes[i], format, w, h, offset);
                }
            } else {
                throw new RuntimeException("Unsupported image format: " + format);
            }
            return mData;
        }

        /**
         * Writes the Y plane, then V and U samples alternating in V-first order as in NV21. Both
         * chroma copies start from the same offset, with the U copy shifted by one sample.
         */
        public byte[] getInterleavedDataFromImage(Image image) {
            checkDataSize(image);
            int format = image.getFormat();
            int width = image.getWidth();
            int height = image.getHeight();
            // Integer division gives 1 for YUV_420_888, since 12 / 8 = 1. That makes the
            // interleave step 2 bytes.
            int bytesPerPixel = ImageFormat.getBitsPerPixel(format) / 8;
            Image.Plane[] planes = image.getPlanes();

            // Read image data
            int offset = 0;
            if (format == ImageFormat.YUV_420_888 || format == ImageFormat.RAW_SENSOR || format == ImageFormat.RAW10) {
                Image.Plane yPlane = planes[0];
                Image.Plane uPlane = planes[1];
                Image.Plane vPlane = planes[2];
                offset = copyPlane(yPlane, format, width, height, offset);
                // V and U samples are interleaved after the Y plane
                copyPlaneInterleaved(vPlane, format, width / 2, height / 2, offset);
                copyPlaneInterleaved(uPlane, format, width / 2, height / 2, offset + bytesPerPixel);
            } else {
                throw new RuntimeException("Unsupported image format: " + format);
            }
            return mData;
        }

        /**
         * Copies one plane's w by h samples into mData starting at offset, and returns the offset
         * just past what it wrote. The result is how the planar layout chains the planes together.
         */
        int copyPlane(Image.Plane plane, int format, int w, int h, int offset) {
            ByteBuffer buffer = plane.getBuffer();
            buffer.rewind();

            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            int bytesPerPixel = ImageFormat.getBitsPerPixel(format) / 8;
            for (int row = 0; row < h; row++) {
                // Fast path for packed rows: a bulk copy of exactly w samples, followed by a jump
                // over the row padding.
                if (pixelStride == bytesPerPixel) {
                    int length = w * bytesPerPixel;
                    buffer.get(mData, offset, length);

                    // Skip padding at end of row
                    if (row < h - 1) {
                        buffer.position(buffer.position() + rowStride - length);
                    }
                    offset += length;
                } else {
                    // Slow path: reads the whole row into mRowData, but never more than remains.
                    // The last row can be shorter than rowStride.
                    int readSize = rowStride;
                    int maxReadSize = buffer.remaining();
                    if (maxReadSize < rowStride) {
                        readSize = maxReadSize;
                    }
                    buffer.get(mRowData, 0, readSize);

                    // Keeps every pixelStride-th byte. For a chroma plane with pixelStride 2 and w
                    // = 480, that is bytes 0, 2, and so on up to 958.
                    if (pixelStride >= 1) {
                        for (int col = 0; col < w; col++) {
                            mData[offset++] = mRowData[col * pixelStride];
                        }
                    } else {
                        // local contiguous pixel strides
                        int length = ImageFormat.getBitsPerPixel(format) * w / 8;
                        System.arraycopy(mRowData, 0, mData, offset, length);
                        offset += length;
                    }
                }
            }
            return offset;
        }

        /**
         * Places each sample of this plane into every other slot of mData, one step of 2 *
         * bytesPerPixel at a time. The other chroma plane fills the gaps when started one sample
         * later.
         */
        int copyPlaneInterleaved(Image.Plane plane, int format, int w, int h, int offset) {
            ByteBuffer buffer = plane.getBuffer();
            buffer.rewind();

            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            int bytesPerPixel = ImageFormat.getBitsPerPixel(format) / 8;
            for (int row = 0; row < h; row++) {
                // As in copyPlane, the read is clamped so the shorter last row does not underflow
                // the buffer.
                int readSize = rowStride;
                int maxReadSize = buffer.remaining();
                if (maxReadSize < rowStride) {
                    readSize = maxReadSize;
                }
                buffer.get(mRowData, 0, readSize);

                if (pixelStride >= 1) {  // at least skip every other value
                    for (int col = 0; col < w; col++) {
                        mData[offset] = mRowData[col * pixelStride];
                        offset += bytesPerPixel * 2;
                    }
                } else {
                    throw new RuntimeException("Unsupported pixel stride");
                }
            }
            return offset;
        }
    }

    private ImageReader mImageReader;
    private Size mPreviewSize;
    private String mCameraId;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CaptureRequest mPreviewRequest;
    private CameraCaptureSession mCaptureSession;
    private CameraDevice mCameraDevice;
    /**
     * These callbacks run on mBackgroundHandler, because openCamera passes that handler. Each one
     * returns the semaphore permit that openCamera took.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Log.i(TAG, "onOpened");
            mCameraDevice = cameraDevice;
            // The permit is returned before the session is built, so closeCamera can acquire it
            // even while configuration is still in progress.
            mCameraOpenCloseLock.release();

            // closeCamera gave up waiting for this open, so the device is closed now.
            synchronized (mPreviewImage) {
                if (mPreviewImage.finished) {
                    closeCamera();
                    return;
                }
            }
            createCameraPreviewSession();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Log.i(TAG, "onDisconnected");
            // On disconnect, the session and device are torn down here. Message 4 is the same code
            // openCamera sends when no camera is found.
            mCameraOpenCloseLock.release();

            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }

            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }

            sendUiMessage(ProgressGuideView.HANDLE_MSG_ENROLLMENT_CAMERA_ERROR, 0);
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Log.i(TAG, "onError");
            // Handled the same way as a disconnect: free the permit, close the session, close the
            // device, then report message 4.
            mCameraOpenCloseLock.release();

            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }

            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }

            sendUiMessage(ProgressGuideView.HANDLE_MSG_ENROLLMENT_CAMERA_ERROR, 0);
        }
    };

    /**
     * Has a single permit. openCamera acquires it with a 2.5 s timeout, and the state callback
     * releases it. closeCamera holds it while tearing down and returns it in its finally block if
     * its wait got it.
     */
    private final Semaphore mCameraOpenCloseLock = new Semaphore(1);
    /**
     * Runs on the background thread, because the reader was given mBackgroundHandler.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener
            = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            copyImageDataToBuffer(reader);
        }

    };

    /**
     * Order matters here. initEnroller copies the model assets first. The background thread must
     * exist before anything is posted to it. The camera opens now if the surface is ready, or
     * later from onSurfaceTextureAvailable. Native library loading comes last.
     */
    public PreviewCameraController(Context context, Activity activity, ProgressGuideView guideView, TextureView textureView, FrameLayout layout) {
        mContext = context;
        mActivity = activity;
        mGuideView = guideView;
        mPreviewLayout = layout;
        mTextureView = textureView;
        mPreviewImageArrived = false;
        mOpeningCamera = false;
        mFinished = false;

        mHandler = new Handler();
        initEnroller();
        startBackgroundThread();

        // A surface that is already available will not trigger onSurfaceTextureAvailable for this
        // listener, so the open is posted directly.
        if (mTextureView.isAvailable()) {
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    openCamera(mTextureView.getWidth(), mTextureView.getHeight());
                    mOpeningCamera = true;
                }
            });
        }
        mTextureView.setSurfaceTextureListener(this);
        mUiHandler = mGuideView.getUiHandler();

        try {
            // Set only when the property lookup returns something other than "0" and the feature
            // flag equals "true", ignoring case. Otherwise the library is loaded by name.
            boolean opSupported = false;
            if (!PropertyUtils.getInstance().get(
                    2766, "0" /*"0" is default value*/)
                    .equals("0") && "true".equalsIgnoreCase(Features.LGE_FEATURE_FACE_GLANCE_LAOP)) {
                opSupported = true;
            }

            if (opSupported) {
                // load LAOP library
                String appLibPathDir =
                        mContext.getPackageManager()
                                .getApplicationInfo(mContext.getPackageName(), 0).nativeLibraryDir;
                File appLibPathDirFile = new File(appLibPathDir);
                File[] libPathFiles = appLibPathDirFile.listFiles();

                // Sorts the native library directory by name, ignoring case, and loads the last
                // entry, which is the name that sorts highest.
                Arrays.sort(libPathFiles, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    }
                });

                if (libPathFiles.length > 0) {
                    String libPath = libPathFiles[libPathFiles.length - 1].getAbsolutePath();
                    Log.d(TAG, "this device support LAOP for face enrollment (" + libPath + ")");
                    // System.load needs an absolute path, which is why the full file path is taken
                    // here rather than a library name.
                    System.load(libPath);
                } else {
                    Log.e(TAG, "this device support LAOP for face enrollment but library doesn't exist");
                }
            } else {
                Log.d(TAG, "this device doesn't support LAOP for face enrollment");
                System.loadLibrary("smma");
            }
        } catch (UnsatisfiedLinkError ule) {
            Log.e(TAG, "UnsatisfiedLinkError...", ule);
        } catch (Exception e) {
            Log.e(TAG, "load library error", e);
        }
    }

    /**
     * Runs on mHandler. One fifth of the screen height is kept free for the guide. The preview
     * gets the full screen width, and its height is scaled by the preview ratio with width and
     * height swapped.
     */
    public void resetLayout() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                DisplayMetrics metrics = new DisplayMetrics();
                mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Example with a 1080x2160 screen and a 960x720 preview: guideMargin is 432 and
                // the usable height is 1728. The scaled height is 1080*960/720 = 1440,
                // marginBottom is 288, and bottomMargin is 720.
                final int guideMargin = (metrics.heightPixels / 5);

                float screenWidth = metrics.widthPixels;
                float screenHeight = metrics.heightPixels - guideMargin;
                float w = 1;
                float h = 1;
                // Before a preview size is chosen, w and h stay at 1, which gives a square preview
                // as wide as the screen.
                if (mPreviewSize != null) {
                    w = mPreviewSize.getHeight() * 1.f;
                    h = mPreviewSize.getWidth() * 1.f;
                }

                int marginBottom = (int) (screenHeight - screenWidth * h / w);
                // A preview taller than the usable height would give a negative margin, so it is
                // clamped to zero and the preview overlaps the guide area.
                marginBottom = Math.max(marginBottom, 0);
                int scaledWidth = (int) screenWidth;
                int scaledHeight = (int) (scaledWidth * h / w);

                FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(scaledWidth, scaledHeight);
                previewParams.bottomMargin = (marginBottom + guideMargin);
                previewParams.gravity = Gravity.BOTTOM;
                mPreviewLayout.setLayoutParams(previewParams);
                mPreviewLayout.requestLayout();
                mGuideView.requestLayout();
            }
        });
    }

    /**
     * Taking mEnrollerLock means this waits for any enroller step in progress. closeCamera then
     * marks the buffer finished, so the task leaves its loop at its next check.
     */
    public void finish() {
        synchronized (mEnrollerLock) {
            Log.d(TAG, "finishing camera controller");
            mFinished = true;
            closeCamera();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, final int width, final int height) {
        // Opening is posted to the background thread so that openCamera and its state callbacks
        // all run on the same thread.
        if (!mOpeningCamera) {
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    openCamera(width, height);
                    mOpeningCamera = true;
                }
            });
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * The close is posted before the thread is stopped. quitSafely still runs messages already
     * queued, and join waits for them, so the camera is closed before this returns true and the
     * SurfaceTexture is released.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        Log.d(TAG, "onSurfaceTextureDestroyed()");
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                closeCamera();
            }
        });
        stopBackgroundThread();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Creates the smma, enrollments and auth_state directories and copies the asset tree "smma"
     * into the files directory, all under the file lock. Failures are logged and the lock is
     * released in the finally block.
     */
    private void copyFaceModel() {
        EnrollFileLock enrollFileLock = null;
        try {
            enrollFileLock = new EnrollFileLock(mAbsPath + "/EnrollmentFileLock");
            enrollFileLock.lock();

            File smma = new File(mContext.getFilesDir(), "smma");
            if (!smma.exists()) {
                smma.mkdirs();
            }

            File enrollments = new File(mContext.getFilesDir(), "enrollments");
            if (!enrollments.exists()) {
                enrollments.mkdirs();
            }

            File auth_state = new File(mContext.getFilesDir(), "auth_state");
            if (!auth_state.exists()) {
                auth_state.mkdirs();
            }

            copyAllAssets(mContext.getAssets(), "smma");  // model Copy

            // Releasing and nulling here lets the finally block skip a second release on the
            // normal path.
            enrollFileLock.release();
            enrollFileLock = null;

        } catch (Exception e) {
            Log.e(TAG, "copyFaceModel() error", e);
        } finally {
            if (enrollFileLock != null) {
                enrollFileLock.release();
            }
        }
    }

    /**
     * Walks the asset tree recursively. list() returns an empty array for a file, so that path is
     * copied as a file. A directory is created under the files directory before its children are
     * copied. For example, "smma/model/face-pnn/x" ends up at files/smma/model/face-pnn/x.
     */
    private void copyAllAssets(AssetManager assetManager, String path) throws Exception {
        String[] list = assetManager.list(path);

        if (list.length == 0) {
            copyAsset(assetManager, path);
        } else {
            String destPath = mContext.getFilesDir().getCanonicalPath() + File.separator + path;
            File destDir = new File(destPath);
            if (!destDir.exists()) {
                destDir.mkdir();
            }

            for (String filename : list) {
                copyAllAssets(assetManager, path + File.separator + filename);
            }
        }
    }

    /**
     * Overwrites any existing file at the same relative path, copying in 1024-byte chunks. On an
     * exception, both streams are closed and the exception is not rethrown to the caller.
     */
    private void copyAsset(AssetManager assetManager, String filename) throws Exception {
        InputStream in = null;
        OutputStream out = null;
        try {
            String destPath = mContext.getFilesDir().getCanonicalPath() + File.separator + filename;

            in = assetManager.open(filename);
            out = new FileOutputStream(destPath);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

            in.close();
            in = null;
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "[copyAsset] copy failed: " + filename, e);
            if (in != null) {
                try {
                    in.close();
                } catch (Exception re) {
                    Log.e(TAG, "[copyAsset] error occurs", re);
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (Exception re) {
                    Log.e(TAG, "[copyAsset] error occurs", re);
                }
            }
        }
    }

    // load and decrypt the enrollment data and initialize the enroller
    private boolean loadEnroller() {
        // The older secure_face file is preferred when both files exist and is decrypted with the
        // platform Encryptor. The other file uses FaceGlanceEncryptor. When neither file exists,
        // an empty enrollment is loaded instead.
        synchronized (mEnrollerLock) {
            Log.d(TAG, "loadEnroller()");
            EnrollFileLock enrollFileLock = null;
            try {
                enrollFileLock = new EnrollFileLock(mAbsPath + "/EnrollmentFileLock");
                enrollFileLock.lock();

                byte[] inputBuffer = null;
                byte[] enrollment = null;

                File oldEnrollData = new File(mEnrollPath, "secure_face");
                File enrollData = new File(mEnrollPath, "LGFaceGlanceEnrollment");

                if (!oldEnrollData.exists() && !enrollData.exists()) {
                    enrollment = new byte[0];
                    Log.i(TAG, "make new empty enrollment file");
                } else {
                    try {
                        InputStream is = null;
                        try {
                            if (oldEnrollData.exists()) {
                                Log.w(TAG, "[loadEnroller] enrollment data is found (Sensory Encryptor version)");
                                is = new FileInputStream(oldEnrollData);
                            } else {
                                Log.w(TAG, "[loadEnroller] enrollment data is found (LG Encryptor version)");
                                is = new FileInputStream(enrollData);
                            }

                            // available() serves as the file size. At 10,000,000 bytes or more,
                            // inputBuffer stays null, enrollment stays null, and the method ends
                            // up returning false at the "enrollment data is null" branch.
                            final int fileSize = is.available();
                            if (fileSize < 10000000) {
                                inputBuffer = new byte[fileSize];
                                int numRead = is.read(inputBuffer);
                                is.close();
                                is = null;
                                Log.w(TAG, "[loadEnroller] reading enrollment data finished: " + numRead);
                            } else {
                                Log.e(TAG, "[loadEnroller] face enrollment data is too big: " + fileSize, new Exception());
                            }


                            if (inputBuffer != null) {
                                if (oldEnrollData.exists()) {
                                    Encryptor encryptor = EncryptorFactory.makeEncryptorForPlatform("enrollments", new File(mAbsPath));
                                    enrollment = encryptor.decrypt(inputBuffer);
                                } else {
                                    FaceGlanceEncryptor encryptor = new FaceGlanceEncryptor(mContext, "LGFaceGlanceEnrollment");
                                    enrollment = encryptor.decrypt(inputBuffer);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "[loadEnroller] input file close exception", e);
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "makeEnroller() : " + e.toString());
                        return false;
                    }
                }

                // The file lock is released before the enroller is built. deleteUser takes the
                // lock again on its own if it needs to rewrite the file.
                enrollFileLock.release();
                enrollFileLock = null;

                if (enrollment != null) {
                    mEnroller = new MultiEnroller();
                    String[] versions = mEnroller.getEnrollmentModelVersions(enrollment);
                    if (versions != null && versions.length > 0)
                        Log.d(TAG, "face enrollment data version: " + versions[0]);
                    else if (versions != null)
                        Log.d(TAG, "face enrollment data is empty: " + versions.length);
                    else
                        Log.d(TAG, "face enrollment data version is unknown");

                    // An empty version list, or version "1.10.5" or "1.9.0", loads the face-pnn
                    // model. A null list or any other version falls back to face-pnn_legacy.
                    if (versions != null &&
                            (versions.length == 0 || (versions.length > 0 &&
                                    (versions[0].equals("1.10.5") || versions[0].equals("1.9.0"))))) {
                        mEnroller.load(mModelPaths, enrollment); // V1.10.5
                        Log.d(TAG, "face enrollment is initialized as last version 1.10.5");
                    } else {
                        mEnroller.load(mLegacyModelPaths, enrollment);
                        Log.d(TAG, "face enrollment is initialized as legacy version");
                    }

                    mEnroller.setAuthStatePath(mAuthStatePath);
                    // Mode 2 is the mode the task passes to processData. The frame is described as
                    // PREVIEW_HEIGHT by PREVIEW_WIDTH with a 270-degree rotation.
                    mEnroller.setModeDescriptor(2,
                            new ImageDescriptor(PREVIEW_HEIGHT, PREVIEW_WIDTH, 270 /*for front cam*/, false, 10));
                    if (mIs2ndFaceEnrolled) //if guest face is enrolled, delete guest face
                    {
                        // Once a second face is found, the load succeeds only if removing the sub
                        // user and rewriting the file succeed.
                        if (deleteUser(USER_ID_SUB) == true) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                } else {
                    Log.w(TAG, "enrollment data is null");
                    return false;
                }
            } catch (Exception e) {
                Log.e(TAG, "makeEnroller() : " + e.toString());
                return false;
            } finally {
                if (enrollFileLock != null) {
                    enrollFileLock.release();
                }
            }
        }

        return true;
    }

    /**
     * The order matters. The sub check must run before loadEnroller, which uses its result to
     * remove the sub user. setCurrentUser then picks main or sub based on whether an enrollment
     * file exists.
     */
    private boolean initSmma() {
        mIs2ndFaceEnrolled = isUserSubEnrolled(); //true if cloneface is already enrolled
        boolean result = true;

        if (mEnroller == null) {
            result = loadEnroller();
        }

        setCurrentUser();

        return result;
    }

    /**
     * Paths are derived from the canonical files directory, and then the model assets are copied.
     * An exception is logged, and the paths keep whatever values they had.
     */
    private void initEnroller() {
        synchronized (mEnrollerLock) {
            try {
                // check if data directory is exist
                // if not,create

                mAbsPath = mContext.getFilesDir().getCanonicalPath();
                mEnrollPath = mAbsPath + "/enrollments";
                mAuthStatePath = mAbsPath + "/auth_state";
                mModelPaths = new String[]{
                        mAbsPath + "/smma/model/face-pnn",
                };

                mLegacyModelPaths = new String[]{
                        mAbsPath + "/smma/model/face-pnn_legacy",
                };


                copyFaceModel();  //copy Model
            } catch (Exception e) {
                Log.e(TAG, "PreviewCameraController Exception", e);
            }
        }
    }

    //2. 2nd face enrollment check
    public boolean isUserSubEnrolled() {
        // Decides purely on file size: a file larger than 300,000 bytes is taken to hold a sub
        // user. For example, a 250,000-byte file gives false. The secure_face file is checked
        // first, and any exception gives false.
        synchronized (mEnrollerLock) {
            EnrollFileLock enrollFileLock = null;
            try {
                enrollFileLock = new EnrollFileLock(mAbsPath + "/EnrollmentFileLock");
                enrollFileLock.lock();

                File oldEnrollData = new File(mEnrollPath, "secure_face");
                File enrollData = new File(mEnrollPath, "LGFaceGlanceEnrollment");
                if (!oldEnrollData.exists()) {
                    if (!enrollData.exists()) {
                        Log.d(TAG, "user_sub is not enrolled (no enrollment file)");
                        return false;
                    } else {
                        if (enrollData.length() > 300000) {
                            Log.d(TAG, "user_sub is enrolled (LG Encryptor version)");
                            return true;
                        } else {
                            Log.d(TAG, "user_sub is not enrolled (LG Encryptor version)");
                            return false;
                        }
                    }
                } else {
                    if (oldEnrollData.length() > 300000) {
                        Log.d(TAG, "user_sub is enrolled (Sensory Encryptor version)");
                        return true;
                    } else {
                        Log.d(TAG, "user_sub is not enrolled (Sensory Encryptor version)");
                        return false;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "isUserSubEnrolled error", e);
                return false;
            } finally {
                if (enrollFileLock != null) {
                    enrollFileLock.release();
                    enrollFileLock = null;
                }
            }
        }
    }

    /**
     * With no enrollment file, this enrollment belongs to the main user. If either file exists, it
     * goes to the sub user, so a second enrollment run adds the sub face next to the main one.
     */
    private void setCurrentUser() {
        synchronized (mEnrollerLock) {
            EnrollFileLock enrollFileLock = null;
            try {
                enrollFileLock = new EnrollFileLock(mAbsPath + "/EnrollmentFileLock");
                enrollFileLock.lock();

                File oldEnrollData = new File(mContext.getFilesDir(), "enrollments/secure_face");
                File enrollData = new File(mContext.getFilesDir(), "enrollments/LGFaceGlanceEnrollment");

                if (!oldEnrollData.exists() && !enrollData.exists()) {
                    mEnroller.setCurrUser(USER_ID_MAIN);
                    Log.d(TAG, "Enroll data with Main ID");

                } else {
                    mEnroller.setCurrUser(USER_ID_SUB);
                    Log.d(TAG, "Enroll data with Sub ID");
                }

                enrollFileLock.release();
                enrollFileLock = null;
            } catch (Exception e) {
                Log.d(TAG, "setCurrentUser error", e);
            } finally {
                if (enrollFileLock != null) {
                    enrollFileLock.release();
                }
            }
        }
    }

    //3. delete sub user
    private boolean deleteUser(String userid) {
        synchronized (mEnrollerLock) {
            Log.d(TAG, "deleteUser() " + userid);
            EnrollFileLock enrollFileLock = null;
            try {
                enrollFileLock = new EnrollFileLock(mAbsPath + "/EnrollmentFileLock");
                enrollFileLock.lock();

                File oldEnrollData = new File(mEnrollPath, "secure_face");
                File enrollData = new File(mEnrollPath, "LGFaceGlanceEnrollment");

                String curUsers[] = mEnroller.getUsers();

                for (int j = 0; j < curUsers.length; j++) {
                    if (userid.equalsIgnoreCase(curUsers[j])) {
                        mEnroller.unEnrollUser(userid);
                        Log.d(TAG, "Removes the enrollment for the SUB ID");

                        byte[] enrollment = mEnroller.getEnrollment();
                        OutputStream out = null;
                        boolean doFinish = false;

                        try {
                            if (oldEnrollData.exists()) {
                                Log.d(TAG, "[deleteUser] delete previous enrollment file (Sensory Encryptor version)");
                                oldEnrollData.delete();
                            }
                            if (enrollData.exists()) {
                                enrollData.delete();
                            }

                            FaceGlanceEncryptor encryptor = new FaceGlanceEncryptor(mContext, "LGFaceGlanceEnrollment");
                            encryptor.createKey();
                            byte[] outputBuffer = encryptor.encrypt(enrollment);
                            if (outputBuffer != null) {
                                out = new FileOutputStream(enrollData);
                                // Output is capped at 10,000,000 bytes, the same limit
                                // loadEnroller accepts when it reads the file back.
                                out.write(outputBuffer, 0, Math.min(outputBuffer.length, 10000000));
                                out.flush();
                                out.close();
                                out = null;
                                Log.w(TAG, "[deleteUser] output enrollment data is finished (LG Encryptor version)");
                            } else {
                                Log.e(TAG, "[deleteUser] encrypted data is null (LG Encryptor version)");
                                doFinish = true;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "[deleteUser] output file close exception", e);
                            doFinish = true;
                        } finally {
                            if (out != null) {
                                out.close();
                            }

                            // Returning from inside the finally block, so the lock is released
                            // here. The outer finally calls release again, which does nothing
                            // because both fields are already null.
                            if (doFinish) {
                                enrollFileLock.release();
                                return false;
                            }
                        }
                    }

                    // The method returns true unless encryption produced null, the write failed
                    // or an outer exception occurred.
                    Log.d(TAG, "user length : " + mEnroller.getUsers().length);
                }

                enrollFileLock.release();
                enrollFileLock = null;
            } catch (Exception e) {
                Log.e(TAG, "deleteUser error ", e);
                return false;
            } finally {
                if (enrollFileLock != null) {
                    enrollFileLock.release();
                }
            }
            return true;
        }
    }

    //4. delete all user
    public static void removeFaceEnrollmentFiles(Context context) {
        File oldEnrollData = new File(context.getFilesDir(), "enrollments/secure_face");
        if (oldEnrollData.exists()) {
            Log.d(TAG, "removeFaceEnrollment delete enrollData (Sensory Encryptor version)");
        }

        File enrollData = new File(context.getFilesDir(), "enrollments/LGFaceGlanceEnrollment");
        if (enrollData.exists()) {
            Log.d(TAG, "removeFaceEnrollment delete enrollData (LG Encryptor version)");
        }

        File enrollKey1 = new File(context.getFilesDir(), "enrollments.key");
        if (enrollKey1.exists()) {
            enrollKey1.delete();
        }

        File enrollKey2 = new File(context.getFilesDir(), "enrollments2.key");
        if (enrollKey2.exists()) {
            enrollKey2.delete();
        }

        deleteDirectoryInternal(new File(context.getFilesDir(), "enrollments"));
        deleteDirectoryInternal(new File(context.getFilesDir(), "enrollments2"));
        deleteDirectoryInternal(new File(context.getFilesDir(), "recognitions"));


        FaceGlanceEncryptor encryptor = new FaceGlanceEncryptor(context, "LGFaceGlanceEnrollment");
        encryptor.deleteKey("enrollments");
        encryptor.deleteKey("enrollments2");
    }

    //5. delete all user & key
    public static void removeFaceEnrollment(Context context) {
        // remove enrollment data file
        removeFaceEnrollmentFiles(context);

        // remove enrollment key file
        FaceGlanceEncryptor encryptor = new FaceGlanceEncryptor(context, "LGFaceGlanceEnrollment");
        // On top of everything removeFaceEnrollmentFiles deletes, the no-argument deleteKey is
        // also called on the encryptor.
        encryptor.deleteKey();
    }

    private void writeFaceEnrollmentLog(int enrollmentCount) {
    }

    // file lock guarding access to the enrollment files across processes
    public class EnrollFileLock {
        /**
         * mLock and mChannel are non-null only between a successful lock() and release().
         */
        private File mLockFile;
        private FileLock mLock;
        private FileChannel mChannel;

        /**
         * Only creates the lock file if it is missing. The file's contents are never used, only
         * its lock.
         */
        public EnrollFileLock(String path) {
            try {
                mLockFile = new File(path);
                if (!mLockFile.exists()) {
                    mLockFile.createNewFile();
                }

                mLock = null;
                mChannel = null;
            } catch (Exception e) {
                Log.d(TAG, "EnrollFileLock construct error", e);
            }
        }

        public void lock() {
            try {
                // The file is opened in "rw" mode because FileChannel.lock takes an exclusive
                // lock, which requires a writable channel.
                mChannel = new RandomAccessFile(mLockFile, "rw").getChannel();
            } catch (Exception e) {
                Log.e(TAG, "EnrollFileLock lock error", e);
                return;
            }

            try {
                // Blocks until the whole file can be locked. If this fails, the channel is closed
                // and mLock stays null, so a later release() does nothing.
                mLock = mChannel.lock();
                Log.d(TAG, "enroll file locked: " + mLockFile.getPath());
            } catch (Exception e) {
                Log.e(TAG, "EnrollFileLock lock error", e);

                try {
                    mChannel.close();
                    mChannel = null;
                } catch (Exception e2) {
                    Log.e(TAG, "EnrollFileLock lock error", e2);
                }
            }
        }

        /**
         * Releases the lock before closing the channel, and nulls each field. Calling it a second
         * time therefore does nothing.
         */
        public void release() {
            try {
                if (mLock != null) {
                    mLock.release();
                    mLock = null;
                    Log.d(TAG, "enroll file released: " + mLockFile.getPath());
                }
            } catch (Exception e) {
                Log.e(TAG, "EnrollFileLock release error", e);
            }

            try {
                if (mChannel != null) {
                    mChannel.close();
                    mChannel = null;
                }
            } catch (Exception e) {
                Log.e(TAG, "EnrollFileLock release error", e);
            }
        }
    }

    /**
     * Owns the enroller for one run: load, start, feed frames, save when done, then stop and
     * delete. It communicates with the camera thread only through mPreviewImage.
     */
    private class FaceEnrollTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... params) {
            // If loading fails, the task ends before starting the enroller or reading any frames.
            if (!initSmma()) {
                return null;
            }

            Log.d(TAG, "FaceEnrollTask doInBackground start");
            // Starts at 0, so the first diff is the whole current clock value and never causes a
            // throttling sleep.
            long tempEnrollmentTime = 0;
            int noFaceCount = 0;
            int enrollmentCount = 0;
            // Once 10 frames report FACE_NONE without a new enrollment in between, each further
            // such frame sends message 2 with the face and light status.
            int maxNoFaceCount = 10;
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
            FaceGlanceEncryptor encryptor = null; // LG Encryptor
            FaceRecognizerState faceState = null;

            // The encryptor key is created and the enroller started while holding both locks. The
            // same encryptor encrypts the final enrollment later.
            synchronized (mEnrollerLock) {
                EnrollFileLock enrollFileLock = null;
                try {
                    enrollFileLock = new EnrollFileLock(mAbsPath + "/EnrollmentFileLock");
                    enrollFileLock.lock();

                    encryptor = new FaceGlanceEncryptor(mContext, "LGFaceGlanceEnrollment");
                    encryptor.createKey();

                    // This state object is read after each processData call to get the new
                    // enrollment count and face status.
                    faceState = mEnroller.getFaceRecognizerState();
                    mEnroller.start();
                } catch (Exception e) {
                    Log.e(TAG, "enroller start error", e);
                    faceState = null;
                } finally {
                    if (enrollFileLock != null) {
                        enrollFileLock.release();
                    }
                }
            }
            // A failed start leaves faceState null, and the task goes straight to the cleanup.
            while (faceState != null) {
                boolean isReadyData;
                synchronized (mPreviewImage) {
                    // finished is checked before locked, so closing the camera stops the loop even
                    // when a frame is still waiting.
                    if (mPreviewImage.finished) break; // camera closed
                    if (mPreviewImage.locked) {
                        isReadyData = true;
                    } else {
                        Log.d(TAG, "data not ready");
                        isReadyData = false;
                    }
                }

                // wait until a preview image has been copied
                if (!isReadyData) {
                    // Polls every 50 ms until the camera thread hands over a frame.
                    SystemClock.sleep(50);
                    continue;
                }
                Log.d(TAG, "data enrolling");

                boolean isEnrolled = true;
                synchronized (mEnrollerLock) {
                    isEnrolled = mEnroller.isEnrollmentDone();
                }

                if (!isEnrolled) {

                    Log.d(TAG, "mGuideView.getProgress() : " + mGuideView.getProgress() +
                            " mGuideView.calculateProgress(faceState.getNumEnrollments())" + mGuideView.calculateProgress((int) faceState.getNumEnrollments()));
                    // UI Enroll Progress
                    // from face enroll guide
                    if (mGuideView.getProgress() == mGuideView.calculateProgress((int) faceState.getNumEnrollments())) {

                        long currTime = SystemClock.uptimeMillis();
                        synchronized (mEnrollerLock) {
                            // data is read outside the mPreviewImage monitor. This works because
                            // the camera thread does not write it while locked is true.
                            mEnroller.processData(2, currTime, mPreviewImage.data);
                        }
                        int currentErollmentCount = (int) faceState.getNumEnrollments();
                        Log.d(TAG, "currentErollmentCount : " + currentErollmentCount + " enrollmentCount : " + enrollmentCount);

                        // Message 1 carries the new count and is sent only when the count has
                        // grown. A new enrollment also resets the no-face counter.
                        if (currentErollmentCount > enrollmentCount) {
                            noFaceCount = 0;
                            enrollmentCount = currentErollmentCount;
                            sendUiMessage(ProgressGuideView.HANDLE_MSG_ENROLLMENT_COUNT, currentErollmentCount);
                            writeFaceEnrollmentLog(currentErollmentCount);
                        }

                        // in case of face none, update UI status
                        if (faceState.getFaceStatusString().equals("FACE_NONE")) {
                            noFaceCount++;
                            // Capped at 100 so it cannot grow without limit during a long run with
                            // no face.
                            noFaceCount = Math.min(noFaceCount, 100);
                            Log.d(TAG, "no face... (" + "noFaceCount=" + noFaceCount + ", max=" + maxNoFaceCount +
                                    ")");
                            if (noFaceCount >= maxNoFaceCount) {
                                sendUiMessage(ProgressGuideView.HANDLE_MSG_ENROLLMENT_STATUS,
                                        faceState.getFaceStatus(),
                                        faceState.getLightStatus());
                            }
                        }
                    }

                    // keep a minimum interval between enrollment frames
                    long currEnrollmentTime = System.currentTimeMillis();
                    long diff = currEnrollmentTime - tempEnrollmentTime;
                    Log.d(TAG, "currEnrollmentTime : " + currEnrollmentTime + " pastEnrollmentTime : " + tempEnrollmentTime);

                    // The timestamp is taken before any sleep, so the next diff includes the sleep
                    // time.
                    tempEnrollmentTime = currEnrollmentTime;
                    adjustEnrollmentTime(diff, enrollmentCount);

                    // unlock preview image
                    synchronized (mPreviewImage) {
                        // Clearing locked lets the camera thread copy the next frame. Frames that
                        // arrived while this one was being processed have already been dropped.
                        mPreviewImage.locked = false;
                        Log.d(TAG, "data enrolled and unlocked");
                    }
                } else {
                    Log.d(TAG, "enrollment done");
                    boolean saved = false;
                    try {
                        // 1. Stop enroller -> enrollment done
                        synchronized (mEnrollerLock) {
                            // After stop, the enroller's enrollment is final. Both this step and
                            // the save below hold mEnrollerLock.
                            mEnroller.stop();
                        }

                        // 2. Get Enrollment
                        synchronized (mEnrollerLock) {
                            EnrollFileLock enrollFileLock = null;
                            OutputStream out = null;
                            try {
                                enrollFileLock = new EnrollFileLock(mAbsPath + "/EnrollmentFileLock");
                                enrollFileLock.lock();

                                byte[] enrollment = mEnroller.getEnrollment();
                                // Thrown to the catch below, so the save counts as failed and the
                                // enroller is still deleted at the end of the method.
                                if (enrollment == null) {
                                    throw new IllegalStateException("decrypted data is null");
                                }

                                //3. encrypt enrollment
                                byte[] outputBuffer = encryptor.encrypt(enrollment); // LG Encryptor Encrypt
                                if (outputBuffer == null) {
                                    throw new IllegalStateException("encrypted data is null");
                                }

                                //4. delete previous enrollment file (Sensory Encryptor version)and LG Encryptor version
                                removeFaceEnrollmentFiles(mContext);

                                //5. write encrypted data
                                File enrollmentsDir = new File(mContext.getFilesDir(), "enrollments");
                                // Needed because removeFaceEnrollmentFiles just deleted this
                                // directory along with its contents.
                                if (!enrollmentsDir.exists()) {
                                    enrollmentsDir.mkdirs();
                                }

                                File outputFile = new File(mEnrollPath, "LGFaceGlanceEnrollment");

                                out = new FileOutputStream(outputFile);
                                // Uses the same 10,000,000-byte cap as deleteUser and as the size
                                // check in loadEnroller.
                                out.write(outputBuffer, 0, Math.min(outputBuffer.length, 10000000));
                                out.flush();
                                out.close();
                                out = null;
                                saved = true;
                                Log.w(TAG, "[FaceEnrollTask] output enrollment file is finished (LG Encryptor version)");
                            } catch (Exception e) {
                                Log.e(TAG, "[FaceEnrollTask] output file close exception", e);
                            } finally {
                                if (out != null) {
                                    out.close();
                                }
                                if (enrollFileLock != null) {
                                    enrollFileLock.release();
                                }
                            }
                            Log.d(TAG, "enrollment saved");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "enrollment error", e);
                    }

                    // The complete message only follows a save that wrote the file; a failed save
                    // ends the screen with the camera error message instead.
                    sendUiMessage(saved ? ProgressGuideView.HANDLE_MSG_ENROLLMENT_COMPLETE
                            : ProgressGuideView.HANDLE_MSG_ENROLLMENT_CAMERA_ERROR, 0);
                    break;
                }
            }

            // after "break", stop enroller and delete!
            synchronized (mEnrollerLock) {
                // Reached when the camera closes, after the done path and after a failed start. The
                // done path has already stopped the enroller, so stop is called only if it is still
                // started.
                if (mEnroller.isStarted()) {
                    mEnroller.stop();
                }
                mEnroller.delete();
                mEnroller = null;
            }

            Log.d(TAG, "FaceEnrollTask doInBackground stop");
            return null;
        }

        @Override
        public void onProgressUpdate(Void... item) {
        }
    }

    /**
     * No sleep happens until 2 enrollments exist, and none once there are 20. Between those
     * counts, a gap shorter than 370 ms is filled with sleep. For example, a 300 ms gap gives a 70
     * ms sleep.
     */
    private void adjustEnrollmentTime(long diff, int enrollmentCount) {
        // keep enrollment frames at least ENROLLMENT_TIME_THRESHOLD apart
        if (enrollmentCount < 2) {
            return;
        }

        if (diff < ENROLLMENT_TIME_THRESHOLD && enrollmentCount < MAX_ENROLLMENT_COUNT) {
            SystemClock.sleep(ENROLLMENT_TIME_THRESHOLD - diff);
            Log.d(TAG, "Threshold : + " + ENROLLMENT_TIME_THRESHOLD + " sleep() sleeptime : " + (ENROLLMENT_TIME_THRESHOLD - diff));
        }

        Log.d(TAG, "EnrollmentTime diff : " + diff);
    }

    /**
     * Codes used in this class: 1 carries an enrollment count, 2 carries face and light status, 3
     * follows the save, and 4 follows a camera failure, the lack of a front camera or a failed
     * save.
     */
    private void sendUiMessage(int what, int arg) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg;
        mUiHandler.sendMessage(msg);
    }

    private void sendUiMessage(int what, int arg1, int arg2) {
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        mUiHandler.sendMessage(msg);
    }

    /**
     * Runs on the background thread. acquireLatestImage drops older frames, and every path that
     * acquires an image closes it. With maxImages at 2, an image left open would block later
     * acquires.
     */
    private void copyImageDataToBuffer(ImageReader reader) {
        if (!mPreviewImageArrived) {
            mGuideView.startGuideAnimation();
            mPreviewImageArrived = true;
        }

        Image image = reader.acquireLatestImage();
        if (image != null) {
            synchronized (mPreviewImage) {
                // The frame is dropped while the task still holds the previous one, or after the
                // camera has been closed.
                if (mPreviewImage.locked || mPreviewImage.finished) {
                    image.close();
                    return;
                }
            }
            if (mImageConverter == null) {
                mImageConverter = new ImageConverter(image);
            }

            // The converter's buffer is reused for every frame, so the data is copied into the
            // slot's own array. That array is resized only when the frame length changes.
            byte[] data = mImageConverter.getDataFromImage(image);
            if (mPreviewImage.data == null || mPreviewImage.data.length != data.length) {
                mPreviewImage.data = new byte[data.length];
            }

            System.arraycopy(data, 0, mPreviewImage.data, 0, data.length);

            synchronized (mPreviewImage) {
                // locked is set last, after the copy is complete, so the task never sees a partly
                // written frame.
                mPreviewImage.locked = true;
                Log.d(TAG, "copy data and locked");
            }

            image.close();
        }
    }

    /**
     * Each call starts a new task, but only after the capture session has been configured. Before
     * that, a toast is shown and nothing else happens.
     */
    public void startFaceEnrollmant() {
        Log.d(TAG, "startFaceEnrollmant()");

        if (mIsCameraSessionReady) {
            mEnrollTask = new FaceEnrollTask();
            mEnrollTask.execute();
        } else {
            Toast.makeText(mContext, "Camera is not opened", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Picks the first camera whose facing is front or unreported and that has a stream
     * configuration map. The preview size is chosen for the view's size. If no camera qualifies,
     * mCameraId stays null and openCamera reports message 4.
     */
    private void setUpCameraOutputs(int width, int height) {
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics
                        = manager.getCameraCharacteristics(cameraId);

                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing != CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }

                StreamConfigurationMap map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }

                mPreviewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class),
                        width, height);

                mCameraId = cameraId;
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "setUpCameraOutputs error", e);
        }

    }

    /**
     * An exact match wins even if it is wider than MAX_PREVIEW_WIDTH. Otherwise the nearest size
     * by squared distance wins. If every size is too wide, sizes[0] is returned.
     */
    private Size chooseOptimalSize(Size[] sizes, int width, int height) {
        // Pick an exact match, otherwise the closest size not wider than MAX_PREVIEW_WIDTH
        Size bestSize = sizes[0];
        long choosed_w = -1;
        long choosed_h = -1;
        for (Size option : sizes) {
            if (width == option.getWidth() && height == option.getHeight()) {
                bestSize = option;
                break;
            }
            if (option.getWidth() > MAX_PREVIEW_WIDTH) {
                continue;
            }
            // Example for a 1080x1440 target: 1920x1080 scores 840² + 360² = 835,200, while
            // 1440x1080 scores 360² + 360² = 259,200 and is chosen.
            if (choosed_w == -1 ||
                    checkDistance(width, height, option.getWidth(), option.getHeight())
                            < checkDistance(width, height, (int) choosed_w, (int) choosed_h)) {

                choosed_w = option.getWidth();
                choosed_h = option.getHeight();
                bestSize = option;
            }
        }
        return bestSize;
    }

    /**
     * Computed in long so that squaring large dimension differences cannot overflow an int.
     */
    private long checkDistance(int w_src, int h_src, int w_dst, int h_dst) {
        long diff_w = w_src - w_dst;
        long diff_h = h_src - h_dst;

        return (diff_w * diff_w) + (diff_h * diff_h);
    }

    /**
     * Runs on the background thread. The permit taken here is returned by the state callback. The
     * ImageReader must exist before the camera opens, because onOpened builds the session with its
     * surface.
     */
    private void openCamera(final int width, final int height) {
        Log.d(TAG, "openCamera()");
        // Before Android M, the camera permission is granted at install time, so the runtime check
        // only applies from M onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && mActivity.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "open camera failed because of no permission...");
            mActivity.finish();
            return;
        }

        if (mFinished) {
            Log.e(TAG, "cannot open camera since EnrollmentActivity already finished");
            return;
        }

        // mPreviewSize is used only to lay out the preview view. The enrolled frames always come
        // from the fixed 960x720 ImageReader.
        setUpCameraOutputs(width, height);
        if (mCameraId == null) {
            sendUiMessage(ProgressGuideView.HANDLE_MSG_ENROLLMENT_CAMERA_ERROR, 0);
            return;
        }

        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                Log.e(TAG, "time out waiting to lock camera opening...");
                mActivity.finish();
                return;
            }

            mImageReader = ImageReader.newInstance(PREVIEW_WIDTH, PREVIEW_HEIGHT,
                    ImageFormat.YUV_420_888, 2);
            mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);

            manager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
        } catch (Exception e) {
            Log.e(TAG, "open camera failed...", e);
        }
    }

    /**
     * Marks the frame slot finished first, so the task and the frame listener stop before
     * teardown. It then closes the session, the device and the reader while holding the camera
     * permit.
     */
    private void closeCamera() {
        Log.d(TAG, "closeCamera()");
        boolean locked = false;
        try {
            // This happens before the permit wait, so the task is told to stop even if the wait
            // below times out.
            synchronized (mPreviewImage) {
                mPreviewImage.finished = true;
            }
            if (mEnrollTask != null && mEnrollTask.isCancelled()) {
                mEnrollTask.cancel(false);
            }
            mEnrollTask = null;

            locked = mCameraOpenCloseLock.tryAcquire(1000, TimeUnit.MILLISECONDS);
            if (!locked) {
                Log.e(TAG, "closeCamera() CameraLock acquire error");
                return;
            }
            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            if (mCameraDevice != null) {
                mCameraDevice.close();
                mCameraDevice = null;
            }
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Interrupted while trying to lock camera closing...", e);
        } finally {
            if (locked) {
                mCameraOpenCloseLock.release();
            }
        }
    }

    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        // The handler is tied to this thread's looper. Camera callbacks, frame delivery and
        // opening all run on it in order.
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (mBackgroundThread == null) return;
        // quitSafely lets messages already posted, such as the posted closeCamera, finish first.
        // join then waits for the thread to exit before the handler is dropped.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (Exception e) {
            Log.e(TAG, "stop background thread error...", e);
        }
    }

    /**
     * Called from onOpened on the background thread. The same repeating request feeds both the
     * preview surface and the ImageReader, so every frame shown is also offered for enrollment.
     */
    private void createCameraPreviewSession() {
        Log.d(TAG, "createCameraPreviewSession()");
        try {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            if (texture == null) {
                Log.e(TAG, "create camera preview session error because of null SurfaceTexture...");
                mActivity.finish();
                return;
            }

            // Any earlier session is closed first, so only one session feeds the ImageReader at a
            // time.
            if (mCaptureSession != null) {
                mCaptureSession.close();
                mCaptureSession = null;
            }
            Surface surface = new Surface(texture);

            mPreviewRequestBuilder
                    = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(surface);
            mPreviewRequestBuilder.addTarget(mImageReader.getSurface());

            // Here, we create a CameraCaptureSession for camera preview.
            mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                            Log.i(TAG, "onConfigured: " + cameraCaptureSession);
                            // resetLayout posts its work to mHandler, because this callback runs
                            // on the background thread. It is called even when the camera has
                            // already closed.
                            resetLayout();
                            // The camera may have been closed while the session was still being
                            // configured. In that case the session is not kept and the ready flag
                            // stays false.
                            if (mCameraDevice == null) {
                                return;
                            }

                            mCaptureSession = cameraCaptureSession;
                            try {
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE,
                                        CameraMetadata.CONTROL_MODE_AUTO);

                                mPreviewRequest = mPreviewRequestBuilder.build();
                                // No capture callback is needed, because frames are consumed
                                // through the ImageReader listener.
                                mCaptureSession.setRepeatingRequest(mPreviewRequest,
                                        null, mBackgroundHandler);

                                // Set only after the repeating request has started, so
                                // startFaceEnrollmant cannot begin before frames are flowing.
                                mIsCameraSessionReady =true;
                            } catch (Exception e) {
                                Log.e(TAG, "camera capture session configuration error...", e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(
                                CameraCaptureSession cameraCaptureSession) {
                            Log.e(TAG, "camera capture session configuration failed...");
                        }
                    }, null
            );

        } catch (Exception e) {
            Log.e(TAG, "create camera preview session error...", e);
        }
    }

    private boolean deleteDirectory(File path) {
        return deleteDirectoryInternal(path);
    }

    /**
     * Deletes recursively, depth first: children, then the path itself. A missing path returns
     * false. Failures deleting children are ignored, and the result is that of the final delete
     * only. A plain file path is simply deleted.
     */
    private static boolean deleteDirectoryInternal(File path) {
        if (!path.exists()) {
            return false;
        }

        File[] files = path.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectoryInternal(file);

                    Log.d(TAG, "deleteDirectoryInternal - delete in dir: " + file.getPath());
                    file.delete();
                } else {
                    Log.d(TAG, "deleteDirectoryInternal - delete in file: " + file.getPath());
                    file.delete();
                }
            }
        }

        if (path.isDirectory()) {
            Log.d(TAG, "deleteDirectoryInternal - delete dir: " + path.getPath());
            return path.delete();
        } else {
            Log.d(TAG, "deleteDirectoryInternal - delete file: " + path.getPath());
            return path.delete();
        }
    }
}
