/*
 * Stand-in for the recognition engine (its native library cannot be had here). It reads the model
 * version from the model folder, keeps templates by user, and looks at each frame itself: the Y
 * plane's mean gives the light, and a contrasted square in the frame's centre is taken as a face,
 * whose downsampled crop is the frame's template.
 */
package com.veldenia.smma;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class MultiRecognizer {
    static final int TEMPLATE_SIDE = 100;
    private static final int MIN_FACE_CONTRAST = 16;
    private static final int LOW_LIGHT = 40;
    private static final int HIGH_LIGHT = 220;

    protected final Map<String, List<byte[]>> mUsers = new LinkedHashMap<>();
    protected final FaceRecognizerState mFaceState = new FaceRecognizerState();
    protected String mModelVersion;
    private final Map<Integer, ImageDescriptor> mDescriptors = new HashMap<>();
    private boolean mStarted;

    /** The enrollment's templates are kept; the model folder gives the version from now on. */
    public void load(String[] modelPaths, byte[] enrollment) throws IOException {
        mModelVersion = new String(Files.readAllBytes(new File(modelPaths[0], "version").toPath())).trim();
        mUsers.clear();
        if (enrollment.length > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(enrollment));
            in.readUTF();
            for (int users = in.readInt(); users > 0; users--) {
                String user = in.readUTF();
                List<byte[]> templates = new ArrayList<>();
                for (int count = in.readInt(); count > 0; count--) {
                    byte[] template = new byte[in.readInt()];
                    in.readFully(template);
                    templates.add(template);
                }
                mUsers.put(user, templates);
            }
        }
    }

    /** This stand-in keeps no authentication state, so it has no use for the folder. */
    public void setAuthStatePath(String path) {
    }

    public void setModeDescriptor(int mode, ImageDescriptor descriptor) {
        mDescriptors.put(mode, descriptor);
    }

    public void start() {
        mStarted = true;
    }

    public void stop() {
        mStarted = false;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void delete() {
        mUsers.clear();
        mDescriptors.clear();
    }

    public FaceRecognizerState getFaceRecognizerState() {
        return mFaceState;
    }

    public abstract boolean isDone();

    protected abstract void onFace(byte[] template);

    /** The frame is a planar YUV 4:2:0 image; only its Y plane is read. */
    public void processData(int mode, long time, byte[] frame) {
        ImageDescriptor descriptor = mDescriptors.get(mode);
        if (descriptor == null) {
            throw new IllegalStateException("no image descriptor for mode " + mode);
        }
        // The frame is stored before rotation, so a quarter turn swaps its sides.
        boolean quarterTurn = descriptor.rotation % 180 != 0;
        int width = quarterTurn ? descriptor.height : descriptor.width;
        int height = quarterTurn ? descriptor.width : descriptor.height;

        long sum = 0;
        for (int i = 0; i < width * height; i++) {
            sum += frame[i] & 0xff;
        }
        long mean = sum / (width * height);
        mFaceState.lightStatus = mean < LOW_LIGHT ? FaceRecognizerState.LIGHT_LOW
                : mean > HIGH_LIGHT ? FaceRecognizerState.LIGHT_HIGH : FaceRecognizerState.LIGHT_OK;

        int step = Math.max(1, Math.min(width, height) / (2 * TEMPLATE_SIDE));
        int left = (width - step * TEMPLATE_SIDE) / 2;
        int top = (height - step * TEMPLATE_SIDE) / 2;
        byte[] template = new byte[TEMPLATE_SIDE * TEMPLATE_SIDE];
        long cropSum = 0;
        long cropSquares = 0;
        for (int y = 0; y < TEMPLATE_SIDE; y++) {
            for (int x = 0; x < TEMPLATE_SIDE; x++) {
                int value = frame[(top + y * step) * width + left + x * step] & 0xff;
                template[y * TEMPLATE_SIDE + x] = (byte) value;
                cropSum += value;
                cropSquares += value * value;
            }
        }
        int n = template.length;
        double deviation = Math.sqrt((double) cropSquares / n - Math.pow((double) cropSum / n, 2));
        if (deviation < MIN_FACE_CONTRAST) {
            mFaceState.faceStatus = FaceRecognizerState.FACE_NONE;
            return;
        }
        mFaceState.faceStatus = FaceRecognizerState.FACE_FOUND;
        onFace(template);
    }
}
