/*
 * Encrypts and decrypts byte arrays with an AES key kept in the Android KeyStore under one alias.
 * The data is cut into 64 KiB chunks, and each chunk is sealed with AES/GCM under its own IV. The
 * results are packed into one length-prefixed blob, and decrypt parses the same layout. Call
 * createKey before encrypt or decrypt so the alias holds a key. Decryption runs the chunks on
 * worker threads, up to four at a time; they share mKeyStore, and encrypt and decrypt reuse the
 * key stored under mAlias.
 */
package com.lge.faceglance.enrollment;

import android.content.Context;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class FaceGlanceEncryptor {
    public static final String TAG = "FaceGlanceEncryptor";
    /**
     * Plaintext chunk size in bytes. Every chunk but the last is exactly this long, and decrypt
     * never needs this value because each chunk's length is written into the blob.
     */
    public static final int SPLITED_DATA_SIZE = 64 * 1024;

    private Context mContext;
    private KeyStore mKeyStore;
    private String mAlias;
    private String mLogHead;
    /**
     * Raw list of alias strings, refilled by refreshKeys; in this class it is read only to log the
     * aliases.
     */
    private ArrayList mKeyAliases;

    /**
     * Decrypts one chunk on its own thread. After join, getData returns the plaintext, or null if
     * anything threw.
     */
    private class DecryptingThread extends Thread {
        private int mIdx;
        private byte[] mIv;
        private byte[] mData;
        private int mOriginalDataLength;

        public DecryptingThread(int idx, byte[] data, byte[] iv, int originalDataLength) {
            mIdx = idx;
            mIv = iv;
            mData = data;
            mOriginalDataLength = originalDataLength;
        }

        /**
         * Only the key lookup and cipher init are held under the shared lock; the stream
         * decryption itself runs outside it, so chunks in one batch decrypt in parallel.
         */
        @Override
        public void run() {
            try {
                Cipher c;

                // synchronized to share the keystore
                synchronized (mKeyStore) {
                    KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)mKeyStore.getEntry(mAlias, null);
                    SecretKey secretKey = secretKeyEntry.getSecretKey();
                    GCMParameterSpec spec = new GCMParameterSpec(128, mIv);
                    c = Cipher.getInstance("AES/GCM/NoPadding");
                    c.init(Cipher.DECRYPT_MODE, secretKey, spec);
                }

                Log.w(TAG, mLogHead + "start thread #" + mIdx);

                // The buffer is sized from the plaintext length stored in the blob, not from the
                // ciphertext, which is longer by the GCM tag.
                byte[] decryptedData = new byte[mOriginalDataLength];

                ByteArrayInputStream bais = new ByteArrayInputStream(mData);
                CipherInputStream cis = new CipherInputStream(bais, c);

                int count = cis.read(decryptedData);

                cis.close();
                bais.close();

                // mData is reused to hold the output, so getData returns ciphertext until run has
                // finished; callers must join first.
                mData = decryptedData;

                Log.w(TAG, mLogHead + "end thread #" + mIdx + ", count=" + count);

            } catch (Exception e) {
                // A null result makes decrypt fail as a whole: the caller's read of its length
                // throws, and that exception is caught there.
                mData = null;

                Log.e(TAG, mLogHead + "DecryptingThread error", e);
            }
        }

        public byte[] getData() {
            return mData;
        }
    }

    /**
     * If loading the KeyStore fails, mKeyStore stays null; every other method checks for that and
     * then returns null or false, or does nothing.
     */
    public FaceGlanceEncryptor(Context context, String alias, String logHead) {
        mContext = context;
        mAlias = alias;
        mLogHead = logHead;

        mKeyAliases = new ArrayList();

        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
        } catch (Exception e) {
            Log.w(TAG, mLogHead + "FaceGlanceEncryptor construct error", e);
        }
    }

    public FaceGlanceEncryptor(Context context, String alias) {
        this(context, alias, "");
    }

    /**
     * Clears the alias cache first, so after a failed enumeration the list holds only the aliases
     * read before the error.
     */
    public void refreshKeys() {
        if (mKeyStore == null) {
            Log.w(TAG, mLogHead + "refreshKeys error (KeyStore is null)");
            return;
        }

        mKeyAliases.clear();

        try {
            Enumeration<String> aliases = mKeyStore.aliases();
            while (aliases.hasMoreElements()) {
                mKeyAliases.add(aliases.nextElement());
            }

        } catch (Exception e) {
            Log.w(TAG, mLogHead + "refreshKeys error", e);
        }

        Log.w(TAG, mLogHead + "KEYSTORE ALIAS LIST (size: " + mKeyAliases.size() + ")");
        for (int i = 0; i < mKeyAliases.size(); i++) {
            Log.w(TAG, mLogHead + "#" + i + " " + mKeyAliases.get(i));
        }
    }

    /**
     * Does nothing if the alias already exists, so an existing key, and any data sealed with it,
     * is kept across calls.
     */
    public void createKey() {
        if (mKeyStore == null) {
            Log.w(TAG, mLogHead + "createKey error (KeyStore is null)");
            return;
        }

        try {
            if (mKeyStore.containsAlias(mAlias) == false) {
                long stime = SystemClock.uptimeMillis();

                // Set the alias of the entry in Android KeyStore where the key will appear
                // and the constrains (purposes) in the constructor of the Builder
                Calendar calendar = Calendar.getInstance();
                // The key and its certificate stay valid for 99 years from the moment of creation.
                calendar.add(Calendar.YEAR, 99);

                // GCM with no padding must match the "AES/GCM/NoPadding" transformation used in
                // encrypt and decrypt, or cipher init is rejected. No user authentication is
                // required, so the key is usable without an unlock.
                KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(mAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setUserAuthenticationRequired(false)
                        .setCertificateNotAfter(calendar.getTime())
                        .setKeyValidityEnd(calendar.getTime())
                        .build();

                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                keyGenerator.init(keyGenParameterSpec);
                keyGenerator.generateKey();

                long etime = SystemClock.uptimeMillis();

                Log.w(TAG, mLogHead + "Key is created (elapsed time: " + (etime - stime) + "ms)");

            } else {
                Log.w(TAG, mLogHead + "Key is already exists");
            }

        } catch (Exception e) {
            Log.w(TAG, mLogHead + "createKey error", e);
        }

        // Runs on every path, including when the key already exists or generation threw, so the
        // alias log always reflects the store's state.
        refreshKeys();
    }

    public boolean hasKey() {
        return hasKey(mAlias);
    }

    /**
     * A KeyStore error is logged and reported as false, the same as an absent alias.
     */
    public boolean hasKey(String alias) {
        if (mKeyStore == null) {
            Log.w(TAG, mLogHead + "hasKey error (KeyStore is null)");
            return false;
        }

        try {
            return mKeyStore.containsAlias(alias);

        } catch (Exception e) {
            Log.w(TAG, mLogHead + "hasKey error", e);
        }

        return false;
    }

    public void deleteKey() {
        deleteKey(mAlias);
    }

    /**
     * A missing alias is logged, not treated as an error; deleting an alias twice is harmless.
     */
    public void deleteKey(String alias) {
        if (mKeyStore == null) {
            Log.w(TAG, mLogHead + "deleteKey error (KeyStore is null)");
            return;
        }

        try {
            if (mKeyStore.containsAlias(alias)) {
                mKeyStore.deleteEntry(alias);

                Log.w(TAG, mLogHead + "***** Key is deleted (alias: " + alias + ") *****");

            } else {
                Log.w(TAG, mLogHead + "Key is not deleted (alias: " + alias + " doesn't exist)");
            }

        } catch (Exception e) {
            Log.w(TAG, mLogHead + "deleteKey error", e);
        }
    }

    /**
     * Returns null if the KeyStore is missing, the key is absent, the data needs more than 255
     * chunks, or anything throws, including a null input. Empty input gives a one-byte blob
     * holding a chunk count of 0.
     */
    public byte[] encrypt(byte[] decryptedData) {
        if (mKeyStore == null) {
            Log.w(TAG, mLogHead + "encrypt error (KeyStore is null)");
            return null;
        }

        try {
            long stime = SystemClock.uptimeMillis();

            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)mKeyStore.getEntry(mAlias, null);
            SecretKey secretKey = secretKeyEntry.getSecretKey();

            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");

            // 1. split data

            int numOfSplitedData = decryptedData.length / SPLITED_DATA_SIZE;
            // Example: 150000 bytes gives 150000 / 65536 = 2 full chunks and a remainder of 18928,
            // so there are 3 chunks of 65536, 65536 and 18928 bytes.
            int lastLengthOfSplitedData = decryptedData.length % SPLITED_DATA_SIZE;

            if (lastLengthOfSplitedData > 0) {
                numOfSplitedData++;
            }
            // The count is stored in a single byte, so more than 255 chunks cannot be written.
            if (numOfSplitedData > 0xff) {
                throw new IllegalArgumentException("too many chunks: " + numOfSplitedData);
            }

            int[] splitedDataSize = new int[numOfSplitedData];
            for (int i = 0; i < numOfSplitedData; i++) {
                splitedDataSize[i] = SPLITED_DATA_SIZE;
            }

            // Only a non-zero remainder shortens the last chunk; an exact multiple leaves every
            // entry at SPLITED_DATA_SIZE.
            if (lastLengthOfSplitedData > 0) {
                splitedDataSize[numOfSplitedData - 1] = lastLengthOfSplitedData;
            }

            // 2. encrypt & save iv
            byte[][] ivForSplitedData = new byte[numOfSplitedData][];
            byte[][] splitedData = new byte[numOfSplitedData][];
            for (int i = 0; i < numOfSplitedData; i++) {
                int startIdx = i * SPLITED_DATA_SIZE;

                byte[] inputData = new byte[splitedDataSize[i]];
                System.arraycopy(decryptedData, startIdx, inputData, 0, splitedDataSize[i]);

                // Each init in encrypt mode without an IV has the keystore cipher make a fresh IV,
                // so no two chunks share one. The IV is read right after and stored, because
                // decrypt needs it.
                c.init(Cipher.ENCRYPT_MODE, secretKey);

                ivForSplitedData[i] = c.getIV();
                splitedData[i] = c.doFinal(inputData);
            }

            // 3. generate result data

            int totalLength = 1;
            // The header is one count byte. Each chunk then adds a 2-byte IV length, its IV, 4
            // bytes of plaintext length, 4 bytes of ciphertext length and the ciphertext, which
            // GCM makes longer than the plaintext by the tag.
            for (int i = 0; i < numOfSplitedData; i++) {
                totalLength += 2 + ivForSplitedData[i].length + 8 + splitedData[i].length;
            }

            Log.w(TAG, mLogHead + "FACE GLANCE ENCRYPT INFO");
            Log.w(TAG, mLogHead + "# of split data: " + numOfSplitedData);
            for (int i = 0; i < numOfSplitedData; i++) {
                Log.w(TAG, mLogHead + "#" + i + " iv: " + ivForSplitedData[i].length + ", in: " + splitedDataSize[i] + " / out: " + splitedData[i].length);
            }

            byte[] data = new byte[totalLength];

            int pos = 0;

            // The chunk count is stored in a single byte.
            data[pos++] = (byte) ((numOfSplitedData) & 0x000000ff);

            for (int i = 0; i < numOfSplitedData; i++) {
                int ivLength = ivForSplitedData[i].length;

                // The IV length goes in 2 bytes, low byte first; both 4-byte lengths that follow
                // use the same little-endian order.
                data[pos++] = (byte) ((ivLength) & 0x000000ff);
                data[pos++] = (byte) ((ivLength >> 8) & 0x000000ff);

                System.arraycopy(ivForSplitedData[i], 0, data, pos, ivForSplitedData[i].length);
                pos += ivForSplitedData[i].length;

                int originalDataLength = splitedDataSize[i];

                data[pos++] = (byte) ((originalDataLength) & 0x000000ff);
                data[pos++] = (byte) ((originalDataLength >> 8) & 0x000000ff);
                data[pos++] = (byte) ((originalDataLength >> 16) & 0x000000ff);
                data[pos++] = (byte) ((originalDataLength >> 24) & 0x000000ff);

                int dataLength = splitedData[i].length;

                data[pos++] = (byte) ((dataLength) & 0x000000ff);
                data[pos++] = (byte) ((dataLength >> 8) & 0x000000ff);
                data[pos++] = (byte) ((dataLength >> 16) & 0x000000ff);
                data[pos++] = (byte) ((dataLength >> 24) & 0x000000ff);

                System.arraycopy(splitedData[i], 0, data, pos, splitedData[i].length);
                pos += splitedData[i].length;
            }

            long etime = SystemClock.uptimeMillis();

            Log.w(TAG, mLogHead + "ENCRYPT RESULT - in: " + decryptedData.length + " / out: " + data.length + " / elapsed: " + (etime - stime) + "ms");

            return data;

        } catch (Exception e) {
            Log.w(TAG, mLogHead + "encrypt error", e);
        }

        return null;
    }

    /**
     * Reverses encrypt's layout: it reads the count byte, then for each chunk the IV length, the
     * IV, the plaintext length, the ciphertext length and the ciphertext. It returns null if the
     * KeyStore is missing or if parsing, decryption or a join throws. A blob whose count byte is 0
     * yields an empty array.
     */
    public byte[] decrypt(byte[] encryptedData) {
        if (mKeyStore == null) {
            Log.w(TAG, mLogHead + "decrypt error (KeyStore is null)");
            return null;
        }

        try {
            long stime = SystemClock.uptimeMillis();

            // split and set iv (generate splited data)
            int pos = 0;

            Log.w(TAG, mLogHead + "FACE GLANCE DECRYPT INFO");

            int numOfSplitedData = (encryptedData[pos++] & 0xff);

            int[] encryptedDataLength = new int[numOfSplitedData];
            int[] decryptedDataLength = new int[numOfSplitedData];
            byte[][] ivForSplitedData = new byte[numOfSplitedData][];
            byte[][] splitedData = new byte[numOfSplitedData][];

            Log.w(TAG, mLogHead + "# of split data: " + numOfSplitedData);

            int totalEncryptedDataLength = 0;
            int totalDecryptedDataLength = 0;

            // Parsing runs strictly in order, advancing pos by each field, so a wrong length in
            // one chunk shifts every field after it.
            for (int i = 0; i < numOfSplitedData; i++) {
                int ivLength = (encryptedData[pos++] & 0xff);
                ivLength |= ((encryptedData[pos++] & 0xff) << 8);
                ivForSplitedData[i] = new byte[ivLength];
                System.arraycopy(encryptedData, pos, ivForSplitedData[i], 0, ivLength);
                pos += ivLength;

                int originalDataLength = (encryptedData[pos++] & 0xff);
                originalDataLength |= ((encryptedData[pos++] & 0xff) << 8);
                originalDataLength |= ((encryptedData[pos++] & 0xff) << 16);
                originalDataLength |= ((encryptedData[pos++] & 0xff) << 24);
                decryptedDataLength[i] = originalDataLength;

                int dataLength = (encryptedData[pos++] & 0xff);
                dataLength |= ((encryptedData[pos++] & 0xff) << 8);
                dataLength |= ((encryptedData[pos++] & 0xff) << 16);
                dataLength |= ((encryptedData[pos++] & 0xff) << 24);
                encryptedDataLength[i] = dataLength;

                totalEncryptedDataLength += dataLength;

                splitedData[i] = new byte[dataLength];
                System.arraycopy(encryptedData, pos, splitedData[i], 0, dataLength);
                pos += dataLength;
            }

            // decrypt data using multi threads

            for (int i = 0; i < numOfSplitedData; ) {
                // Chunks go in batches of at most four threads. For 6 chunks, the first batch is
                // #0 to #3 and the second is #4 to #5.
                int endIdx = i + 4;
                if (endIdx > numOfSplitedData) { endIdx = numOfSplitedData; }

                int startIdx = i;
                i = endIdx;

                DecryptingThread[] threadPool = new DecryptingThread[endIdx - startIdx];

                Log.w(TAG, mLogHead + "num of decryption threads: " + threadPool.length + " (#" + startIdx + " ~ #" + (endIdx - 1) + ")");

                for (int j = startIdx; j < endIdx; j++) {
                    DecryptingThread thread = new DecryptingThread(j, splitedData[j], ivForSplitedData[j], decryptedDataLength[j]);
                    thread.start();

                    threadPool[j - startIdx] = thread;
                }

                for (int j = startIdx; j < endIdx; j++) {
                    threadPool[j - startIdx].join();

                    // Joining in index order puts each plaintext back at its own index, so the
                    // output order does not depend on which thread ends first.
                    splitedData[j] = threadPool[j - startIdx].getData();
                    totalDecryptedDataLength += splitedData[j].length;

                    Log.w(TAG, mLogHead + "#" + j + " iv: " + ivForSplitedData[j].length + ", in: " + encryptedDataLength[j] + " / out: " + splitedData[j].length);
                }
            }

            // The output size is the sum of the lengths the threads produced, and the chunks are
            // joined in their original order.
            byte[] decryptedData = new byte[totalDecryptedDataLength];

            int dpos = 0;
            for (int i = 0; i < numOfSplitedData; i++) {
                System.arraycopy(splitedData[i], 0, decryptedData, dpos, splitedData[i].length);
                dpos += splitedData[i].length;
            }

            long etime = SystemClock.uptimeMillis();

            Log.w(TAG, mLogHead + "DECRYPT RESULT -  in: " + totalEncryptedDataLength + " / out: " + totalDecryptedDataLength + " / elapsed: " + (etime - stime) + "ms");

            return decryptedData;

        } catch (Exception e) {
            Log.w(TAG, mLogHead + "decrypt error", e);
        }

        return null;
    }
}
