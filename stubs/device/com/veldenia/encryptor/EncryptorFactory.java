/*
 * Stand-in for the recognition engine's platform encryptor factory (part of its native SDK,
 * which cannot be had here). The key of encryptor <name> is kept in <dir>/<name>.key, made on
 * first use.
 */
package com.veldenia.encryptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;

import javax.crypto.spec.SecretKeySpec;

public class EncryptorFactory {
    public static Encryptor makeEncryptorForPlatform(String name, File dir) throws IOException {
        File keyFile = new File(dir, name + ".key");
        byte[] key;
        if (keyFile.exists()) {
            key = Files.readAllBytes(keyFile.toPath());
        } else {
            key = new byte[16];
            new SecureRandom().nextBytes(key);
            Files.write(keyFile.toPath(), key);
        }
        return new Encryptor(new SecretKeySpec(key, "AES"));
    }
}
