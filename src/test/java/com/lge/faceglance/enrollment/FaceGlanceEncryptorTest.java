/*
 * Tests a chunked encryptor that seals byte arrays into a blob under a key that createKey must
 * make first. With no key, both encrypt and decrypt return null. The layout test walks a blob by
 * hand: a count byte, then for each chunk a two-byte little-endian IV length, the IV, four-byte
 * little-endian plain and cipher lengths, and the ciphertext. Other tests cover the count limit,
 * key lifetime across instances and damaged blobs.
 */
package com.lge.faceglance.enrollment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FaceGlanceEncryptorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final FaceGlanceEncryptor encryptor = new FaceGlanceEncryptor(app, "LGFaceGlanceEnrollment");

    @Test
    public void encryptThenDecryptReturnsTheInputAtAnyLength() {
        encryptor.createKey();
        // Empty, a few bytes, six chunks, so that a second batch of decrypting threads runs, and
        // 200 chunks, a count byte with its top bit set.
        int chunk = FaceGlanceEncryptor.SPLITED_DATA_SIZE;
        // Seeding Random with the length makes each buffer's bytes repeatable from run to run.
        for (int length : new int[] {0, 5, 5 * chunk + 123, 200 * chunk}) {
            byte[] data = new byte[length];
            new Random(length).nextBytes(data);

            assertArrayEquals(data, encryptor.decrypt(encryptor.encrypt(data)));
        }
    }

    @Test
    public void blobLayoutIsCountThenPerChunkIvLengthsAndCiphertext() {
        encryptor.createKey();
        byte[] data = new byte[FaceGlanceEncryptor.SPLITED_DATA_SIZE + 10];

        byte[] blob = encryptor.encrypt(data);

        assertEquals(2, blob[0]);
        int pos = 1;
        int[] plainLengths = {FaceGlanceEncryptor.SPLITED_DATA_SIZE, 10};
        for (int plainLength : plainLengths) {
            // Masking each byte with 0xff stops bytes above 127 from sign-extending when the low
            // and high bytes are combined.
            int ivLength = (blob[pos] & 0xff) | (blob[pos + 1] & 0xff) << 8;
            pos += 2 + ivLength;
            assertEquals(plainLength, littleEndianInt(blob, pos));
            int cipherLength = littleEndianInt(blob, pos + 4);
            // Each chunk's ciphertext is expected to be 16 bytes longer than its plaintext, so 10
            // plain bytes give 26.
            assertEquals(plainLength + 16, cipherLength);
            pos += 8 + cipherLength;
        }
        // The walk must end exactly at the blob's end, so nothing trails the last chunk, and empty
        // input gives only the count byte.
        assertEquals(blob.length, pos);
        assertEquals(1, encryptor.encrypt(new byte[0]).length);
    }

    @Test
    public void moreChunksThanTheCountByteHoldsAreRefused() {
        encryptor.createKey();

        // 256 chunks is one more than an unsigned byte can count (255), so encrypt must return
        // null instead of a blob.
        assertNull(encryptor.encrypt(new byte[256 * FaceGlanceEncryptor.SPLITED_DATA_SIZE]));
    }

    @Test
    public void keysFollowCreateAndDelete() {
        assertFalse(encryptor.hasKey());
        encryptor.createKey();
        assertTrue(encryptor.hasKey());
        byte[] sealed = encryptor.encrypt(new byte[] {1, 2, 3});

        // A second createKey keeps the key, so earlier data still decrypts.
        new FaceGlanceEncryptor(app, "LGFaceGlanceEnrollment").createKey();
        assertArrayEquals(new byte[] {1, 2, 3}, encryptor.decrypt(sealed));

        // Deleting a different alias must leave this key in place.
        encryptor.deleteKey("other");
        assertTrue(encryptor.hasKey());
        encryptor.deleteKey();
        assertFalse(encryptor.hasKey());
        assertNull(encryptor.decrypt(sealed));
        assertNull(encryptor.encrypt(new byte[] {1}));
    }

    @Test
    public void tamperedOrTruncatedBlobDecryptsToNull() {
        encryptor.createKey();
        byte[] blob = encryptor.encrypt(new byte[100]);

        byte[] tampered = blob.clone();
        tampered[tampered.length - 1] ^= 1;
        assertNull(encryptor.decrypt(tampered));
        // Dropping the last 20 bytes leaves the stored lengths pointing past the data, and decrypt
        // must return null rather than throw.
        assertNull(encryptor.decrypt(java.util.Arrays.copyOf(blob, blob.length - 20)));
    }

    private static int littleEndianInt(byte[] data, int pos) {
        return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | (data[pos + 3] & 0xff) << 24;
    }
}
