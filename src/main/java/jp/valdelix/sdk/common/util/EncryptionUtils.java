/*
 * Hashes text with SHA-256 and encrypts or decrypts stored values with AES-GCM, using a key
 * derived from the SHA-256 of a key string. Encryption puts a fresh random IV in front of the
 * cipher text and base64-encodes both; decryption splits them apart again and returns null on any
 * failure.
 */
package jp.valdelix.sdk.common.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing and encryption of the values the SDK stores.
 */
public class EncryptionUtils {

    /**
     * GCM appends its authentication tag to the cipher text, so no padding is used and a changed
     * byte makes decryption throw.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * @return lower-case hex SHA-256 of text, or null when it can't be hashed.
     */
    public static String sha256(String text) {
        return Utils.getHashSHA256(text);
    }

    /**
     * AES-128 with a key taken from the SHA-256 of key; the result is base64 of IV and cipher text.
     * @return the encrypted text, or null for null input.
     */
    public static String encryptAES128(String key, String text) {
        if (key == null || text == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV per call means the same text encrypts differently each time, so
            // stored values can't be matched by comparing cipher text.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
            byte[] enc = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The layout is IV, then cipher text with its 16-byte tag: a 5-byte text gives 12 + 5
            // + 16 = 33 bytes, which is 44 base64 characters.
            byte[] out = new byte[IV_LENGTH + enc.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(enc, 0, out, IV_LENGTH, enc.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
            return null;
        }
    }

    /**
     * @return the decrypted text, or null when text can't be decrypted with key.
     */
    public static String decryptAES128(String key, String text) {
        if (key == null || text == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 12 bytes are read as the IV and the rest as cipher text and tag; a wrong
            // key, changed data or input shorter than 12 bytes throws, and the method gives null.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtils.debug("decryptAES128 failed: " + e);
            return null;
        }
    }

    private static SecretKeySpec secretKey(String key) {
        // Only the first 16 bytes of the digest are used, which makes a 128-bit AES key.
        return new SecretKeySpec(Utils.getHashByteSHA256(key), 0, 16, "AES");
    }
}
