/*
 * Tests that AES text encryption round-trips only with the same key, that malformed or null input
 * gives null instead of throwing, and that SHA-256 is returned as lowercase hex.
 */
package jp.valdelix.sdk.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilsTest {
    @Test
    public void aesRoundTripsWithItsKeyOnly() {
        String text = "{\"agreement\":\"true\",\"名前\":\"値\"}";
        String enc = EncryptionUtils.encryptAES128("key0519", text);
        assertNotEquals(text, enc);
        assertEquals(text, EncryptionUtils.decryptAES128("key0519", enc));
        // A wrong key gives null rather than garbled text.
        assertNull(EncryptionUtils.decryptAES128("other-key", enc));
    }

    @Test
    public void badInputGivesNull() {
        String enc = EncryptionUtils.encryptAES128("key0519", "true");
        // Dropping the last four characters breaks the ciphertext, which also gives null.
        assertNull(EncryptionUtils.decryptAES128("key0519", enc.substring(0, enc.length() - 4)));
        assertNull(EncryptionUtils.decryptAES128("key0519", "not base64 !"));
        assertNull(EncryptionUtils.decryptAES128("key0519", ""));
        assertNull(EncryptionUtils.decryptAES128("key0519", null));
        assertNull(EncryptionUtils.encryptAES128("key0519", null));
    }

    @Test
    public void sha256IsLowerCaseHex() {
        // The well-known SHA-256 digest of "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", EncryptionUtils.sha256("abc"));
    }
}
