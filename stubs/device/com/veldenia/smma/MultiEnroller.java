/*
 * Stand-in for the recognition engine's enroller (its native library cannot be had here): every
 * frame with a face adds one template to the current user until that user has twenty. The
 * enrollment is the model version, then each user with its templates.
 */
package com.veldenia.smma;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultiEnroller extends MultiRecognizer {
    public static final int ENROLLMENTS_PER_USER = 20;

    private String mCurrUser;

    public void setCurrUser(String user) {
        mCurrUser = user;
        mFaceState.numEnrollments = templatesOf(user).size();
    }

    public String[] getUsers() {
        return mUsers.keySet().toArray(new String[0]);
    }

    public void unEnrollUser(String user) {
        mUsers.remove(user);
    }

    public boolean isEnrollmentDone() {
        return templatesOf(mCurrUser).size() >= ENROLLMENTS_PER_USER;
    }

    @Override
    public boolean isDone() {
        return isEnrollmentDone();
    }

    @Override
    protected void onFace(byte[] template) {
        if (isEnrollmentDone()) {
            return;
        }
        List<byte[]> templates = mUsers.computeIfAbsent(mCurrUser, user -> new ArrayList<>());
        templates.add(template);
        mFaceState.numEnrollments = templates.size();
    }

    public byte[] getEnrollment() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(mModelVersion);
            out.writeInt(mUsers.size());
            for (Map.Entry<String, List<byte[]>> user : mUsers.entrySet()) {
                out.writeUTF(user.getKey());
                out.writeInt(user.getValue().size());
                for (byte[] template : user.getValue()) {
                    out.writeInt(template.length);
                    out.write(template);
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** Empty bytes hold no version; bytes that are no enrollment give null. */
    public String[] getEnrollmentModelVersions(byte[] enrollment) {
        if (enrollment.length == 0) {
            return new String[0];
        }
        try {
            return new String[] {new DataInputStream(new ByteArrayInputStream(enrollment)).readUTF()};
        } catch (IOException e) {
            return null;
        }
    }

    private List<byte[]> templatesOf(String user) {
        List<byte[]> templates = mUsers.get(user);
        return templates == null ? new ArrayList<>() : templates;
    }
}
