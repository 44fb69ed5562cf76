/*
 * Stand-in for the recognition engine's enrollment parameters (part of its native SDK, which
 * cannot be had here): the common parameters and the user whose face is enrolled.
 */
package com.veldenia.smma.param;

import android.content.Context;

import com.veldenia.smma.MultiEnroller;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;

public class EnrollParams extends SmmaParams<MultiEnroller> {
    private String mUser = "user_main";

    public EnrollParams(Context context) {
        super(context);
    }

    @Override
    protected MultiEnroller newRecognizer() {
        return new MultiEnroller();
    }

    @Override
    public MultiEnroller createRecognizer() throws IOException {
        MultiEnroller enroller = super.createRecognizer();
        enroller.setCurrUser(mUser);
        return enroller;
    }

    /** Loads the stored enrollment with the current model and returns it as that model writes it. */
    public byte[] regenerate() {
        try {
            MultiEnroller enroller = createRecognizer();
            byte[] enrollment = enroller.getEnrollment();
            enroller.delete();
            return enrollment;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return super.toJSON().put("user", mUser);
    }

    @Override
    public void fromJSON(JSONObject json) throws JSONException {
        super.fromJSON(json);
        mUser = json.optString("user", mUser);
    }
}
