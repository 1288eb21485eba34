/*
 * Wraps streams in AES/GCM encryption or decryption, using a key and nonce that are built lazily
 * from values kept in the application's key-value store. ensureSpecs fills the cached static specs
 * on first use, and getOrCreateStoredSecret reads the stored hex strings or creates and saves
 * them. newCipher then initialises a fresh Cipher for each wrapped stream. When a cipher cannot be
 * built, the given stream is returned unwrapped and the error is logged.
 */
package com.ralrerix.android.share;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.storage.KeyValueStore;
import com.ralrerix.android.utils.logging.MstrLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherStreams {

    private static String algorithm = "AES";
    private static String transformation = "AES/GCM/NoPadding";
    private static int keySizeBits = 128;
    private static int ivLength = 16;
    private static int gcmIvLength = 12;

    private static IvParameterSpec ivSpec;
    private static SecretKeySpec keySpec;

    public static GCMParameterSpec gcmSpec;

    /**
     * A newly created value is a hex string of exactly length characters. length random bytes give
     * 2×length hex digits, of which the first length are kept; for example, 16 bytes give 32
     * digits and 16 are kept. A stored value is cut to at most length characters. When there is no
     * store, the new value is not saved.
     */
    private static synchronized String getOrCreateStoredSecret(String key, int length) {

        KeyValueStore store = MstrApplication.getInstance().getServerConnection();

        String secret = store != null ? store.getValue(key) : null;
        if (secret == null) {
            SecureRandom generator = new SecureRandom();
            byte[] b = new byte[length];
            generator.nextBytes(b);
            secret = okio.ByteString.of(b, 0, length).hex().substring(0, length);

            if (store != null) {
                store.putValue(key, secret);
            }
        } else {
            secret = secret.substring(0, Math.min(length, secret.length()));
        }
        return secret;
    }

    private static void ensureSpecs() {
        if (ivSpec == null) {
            synchronized (CipherStreams.class) {
                if (ivSpec == null) {
                    // The IV spec is built first, so a new cipher_init_vector entry is created 16
                    // characters long. Its ASCII hex characters become the 16 IV bytes.
                    String iv = getOrCreateStoredSecret("cipher_init_vector", ivLength);
                    ivSpec = new IvParameterSpec(iv.getBytes());
                }
            }
        }
        if (gcmSpec == null) {
            synchronized (CipherStreams.class) {
                if (gcmSpec == null) {
                    // Reads the same stored entry as the IV and keeps its first 12 characters as
                    // the GCM nonce. The tag length is ivLength*8, which is 128 bits.
                    String giv = getOrCreateStoredSecret("cipher_init_vector", gcmIvLength);
                    gcmSpec = new GCMParameterSpec(ivLength * 8, giv.getBytes());
                }
            }
        }
        if (keySpec == null) {
            synchronized (CipherStreams.class) {
                if (keySpec == null) {
                    String key = getOrCreateStoredSecret("cipher_key", keySizeBits/4);
                    // A 32-character value is hex-decoded to 16 bytes, giving a 128-bit key. A
                    // shorter stored value is used as its raw string bytes instead.
                    keySpec = new SecretKeySpec(key.length() == keySizeBits/4 ? okio.ByteString.decodeHex(key).toByteArray() : key.getBytes(), algorithm);
                }
            }
        }
    }

    private static Cipher newCipher(boolean encrypt) throws
            NoSuchPaddingException,
            NoSuchAlgorithmException,
            InvalidAlgorithmParameterException,
            InvalidKeyException {
        ensureSpecs();

        Cipher c = Cipher.getInstance(transformation);
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keySpec,
                transformation.contains("GCM") ? gcmSpec : ivSpec);
        return c;
    }

    public static OutputStream encryptStream(OutputStream outputStream) {
        try {
            // The wrapper must be closed for the cipher's final block and GCM tag to be written to
            // the underlying stream.
            return new CipherOutputStream(outputStream, newCipher(true));
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
            return outputStream;
        }
    }

    public static InputStream decryptStream(InputStream inputStream) {
        try {
            return new CipherInputStream(inputStream, newCipher(false));
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
            return inputStream;
        }
    }
}
