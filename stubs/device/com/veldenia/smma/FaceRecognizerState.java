/*
 * Stand-in for the recognition engine's face state (part of its native SDK, which cannot be had
 * here). The engine updates it on every frame it processes.
 */
package com.veldenia.smma;

public class FaceRecognizerState {
    public static final int FACE_NONE = 0;
    public static final int FACE_FOUND = 1;
    public static final int LIGHT_OK = 0;
    public static final int LIGHT_LOW = 1;
    public static final int LIGHT_HIGH = 2;

    long numEnrollments;
    int faceStatus = FACE_NONE;
    int lightStatus = LIGHT_OK;

    public long getNumEnrollments() {
        return numEnrollments;
    }

    public int getFaceStatus() {
        return faceStatus;
    }

    public String getFaceStatusString() {
        return faceStatus == FACE_NONE ? "FACE_NONE" : "FACE_FOUND";
    }

    public int getLightStatus() {
        return lightStatus;
    }
}
