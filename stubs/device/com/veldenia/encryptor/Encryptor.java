/*
 * Stand-in for the recognition engine's platform encryptor: AES-GCM, the blob being the 12-byte
 * IV followed by the ciphertext and its tag.
 */
package com.veldenia.encryptor;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class Encryptor {
    private static final int IV_LENGTH = 12;

    private final SecretKey mKey;

    Encryptor(SecretKey key) {
        mKey = key;
    }

    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, mKey, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(data);
        byte[] blob = new byte[IV_LENGTH + sealed.length];
        System.arraycopy(iv, 0, blob, 0, IV_LENGTH);
        System.arraycopy(sealed, 0, blob, IV_LENGTH, sealed.length);
        return blob;
    }

    public byte[] decrypt(byte[] blob) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(128, blob, 0, IV_LENGTH));
        return cipher.doFinal(blob, IV_LENGTH, blob.length - IV_LENGTH);
    }
}
