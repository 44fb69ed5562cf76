/*
 * Stand-in for the recognition engine's session parameters (part of its native SDK, which cannot
 * be had here): the model folders, the stored enrollment and how frames of FACE_MODE look. They
 * make and load the recognizer, and round-trip through JSON.
 */
package com.veldenia.smma.param;

import android.content.Context;
import android.util.Base64;

import com.veldenia.smma.ImageDescriptor;
import com.veldenia.smma.MultiRecognizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public abstract class SmmaParams<T extends MultiRecognizer> {
    public static final int FACE_MODE = 2;

    protected String[] mModelPaths;
    protected byte[] mEnrollment = new byte[0];
    protected ImageDescriptor mDescriptor;

    /** The model defaults to the one the app copies into its files folder. */
    public SmmaParams(Context context) {
        mModelPaths = new String[] {new File(context.getFilesDir(), "smma/model/face-pnn").getPath()};
    }

    public void setModelPaths(String[] modelPaths) {
        mModelPaths = modelPaths;
    }

    public void setEnrollment(byte[] enrollment) {
        mEnrollment = enrollment;
    }

    public void setImageDescriptor(ImageDescriptor descriptor) {
        mDescriptor = descriptor;
    }

    protected abstract T newRecognizer();

    public T createRecognizer() throws IOException {
        T recognizer = newRecognizer();
        recognizer.load(mModelPaths, mEnrollment);
        if (mDescriptor != null) {
            recognizer.setModeDescriptor(FACE_MODE, mDescriptor);
        }
        return recognizer;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("modelPaths", new JSONArray(mModelPaths));
        json.put("enrollment", Base64.encodeToString(mEnrollment, Base64.NO_WRAP));
        if (mDescriptor != null) {
            json.put("descriptor", new JSONArray(new Object[] {mDescriptor.width, mDescriptor.height,
                    mDescriptor.rotation, mDescriptor.mirrored, mDescriptor.format}));
        }
        return json;
    }

    public void fromJSON(JSONObject json) throws JSONException {
        JSONArray paths = json.getJSONArray("modelPaths");
        mModelPaths = new String[paths.length()];
        for (int i = 0; i < paths.length(); i++) {
            mModelPaths[i] = paths.getString(i);
        }
        mEnrollment = Base64.decode(json.getString("enrollment"), Base64.NO_WRAP);
        JSONArray descriptor = json.optJSONArray("descriptor");
        mDescriptor = descriptor == null ? null : new ImageDescriptor(descriptor.getInt(0),
                descriptor.getInt(1), descriptor.getInt(2), descriptor.getBoolean(3), descriptor.getInt(4));
    }
}
