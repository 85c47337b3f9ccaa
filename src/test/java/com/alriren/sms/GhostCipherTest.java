/*
 * Checks that GhostCipher round-trips text, including mixed scripts and emoji, with a fresh nonce
 * per call, and that plain, altered or cut text is returned unchanged.
 */
package com.alriren.sms;

import static org.junit.Assert.*;

import org.junit.Test;

public class GhostCipherTest {

    @Test
    public void encryptedTextDecryptsToTheOriginal() {
        for (String plain : new String[]{"Meet at 6", "Zahlung über 50 € — ok? ✓ 你好 👋", "x"}) {
            String cipher = GhostCipher.encrypt(plain);
            assertNotEquals(plain, cipher);
            assertTrue(GhostCipher.isEncrypted(cipher));
            assertFalse(cipher.contains(plain));
            assertEquals(plain, GhostCipher.decrypt(cipher));
        }
        assertNotEquals("a fresh nonce each time", GhostCipher.encrypt("same"), GhostCipher.encrypt("same"));
        // Empty input gives empty output.
        assertEquals("", GhostCipher.encrypt(""));
    }

    @Test
    public void plainOrAlteredTextComesBackUnchanged() {
        assertFalse(GhostCipher.isEncrypted("just a normal message that is long"));
        assertEquals("just a normal message", GhostCipher.decrypt("just a normal message"));
        assertNull(GhostCipher.decrypt(null));

        String cipher = GhostCipher.encrypt("Transfer K500 to Bob");
        int middle = cipher.length() / 2;
        char swapped = cipher.charAt(middle) == '☀' ? '☁' : '☀';
        String altered = cipher.substring(0, middle) + swapped + cipher.substring(middle + 1);
        // Changing one character makes decrypt return the input as given.
        assertEquals(altered, GhostCipher.decrypt(altered));
        // Dropping two characters near the end is likewise left as is.
        String cut = cipher.substring(0, cipher.length() - 3) + cipher.substring(cipher.length() - 1);
        assertEquals(cut, GhostCipher.decrypt(cut));
    }
}
