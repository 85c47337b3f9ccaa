/*
 * Turns text into a marked string of symbol characters and back. encrypt picks one of three
 * methods at random, hashes that method's passphrase into a secret, and draws an 8-byte nonce. It
 * then prefixes the UTF-8 text with a 4-byte checksum, XORs the result with a SHA-256 counter
 * keystream, and writes the method byte, nonce and ciphertext two symbols per byte between start
 * and end markers, with a method marker after the start. decrypt reverses these steps and returns
 * its input unchanged whenever anything fails.
 */
package com.alriren.sms;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

public class GhostCipher {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Sixteen symbols, one per nibble value 0 to 15; a symbol's index is the nibble it encodes, so
     * reordering them breaks decoding of earlier output.
     */
    private static final char[] SYMBOLS = {
            '☀', '☁', '☂', '☃', '☄', '★', '☆', '☇', '☈', '☉', '☊', '☋', '☌', '☍', '☎', '☏'
    };

    /**
     * A format test only. The shortest real output, for one byte of text, is 14 bytes, which is 28
     * symbols plus three markers, 31 chars, above the 20-char floor.
     */
    public static boolean isEncrypted(String text) {
        return text != null
                && text.length() > 20
                && text.startsWith(VISIBLE_START)
                && text.contains(VISIBLE_END);
    }

    public static String encrypt(String plain) {
        try {
            if (plain == null || plain.isEmpty()) return "";

            // method is 1, 2 or 3; it selects the secret and the marker and is mixed into both
            // checksum and keystream.
            int method = RANDOM.nextInt(3) + 1;
            byte[] secret = getSecret(method);
            // A fresh nonce per call makes the keystream differ even for the same text and method.
            byte[] nonce = new byte[8];
            RANDOM.nextBytes(nonce);

            byte[] plainBytes = plain.getBytes("UTF-8");
            byte[] check = checksum(secret, nonce, plainBytes, method);

            byte[] payload = new byte[check.length + plainBytes.length];
            System.arraycopy(check, 0, payload, 0, check.length);
            System.arraycopy(plainBytes, 0, payload, check.length, plainBytes.length);

            // The keystream covers checksum plus text, so "hi" gives a 6-byte payload and 6 key
            // bytes.
            byte[] key = keystream(secret, method, nonce, payload.length);
            byte[] encrypted = new byte[payload.length];
            for (int i = 0; i < payload.length; i++) {
                encrypted[i] = (byte) (payload[i] ^ key[i]);
            }

            // Layout: method byte, 8-byte nonce, then checksum + text XORed with the keystream
            byte[] output = new byte[1 + nonce.length + encrypted.length];
            output[0] = (byte) method;
            System.arraycopy(nonce, 0, output, 1, nonce.length);
            System.arraycopy(encrypted, 0, output, 1 + nonce.length, encrypted.length);

            return VISIBLE_START
                    + methodMark(method)
                    + encodeBytes(output)
                    + VISIBLE_END;
        } catch (Exception ignored) {
            // Any failure returns the plain text unmarked.
            return plain;
        }
    }

    public static String decrypt(String text) {
        try {
            if (!isEncrypted(text)) return text;

            int end = text.indexOf(VISIBLE_END);
            if (end <= 1) return text;

            // Skips the one-char start marker; the method marker is still inside and is stripped
            // next.
            String encoded = text.substring(1, end);
            String cleanEncoded = removeHiddenMarkers(encoded);
            String base = cleanEncoded.replace(VISIBLE_START, "");
            byte[] packed = decodeBytes(base);
            // 13 bytes is method, nonce and checksum with no text; anything shorter cannot hold
            // the layout.
            if (packed == null || packed.length < 13) return text;

            int method = packed[0] & 0xFF;
            // An out-of-range method byte is replaced by the marker found in the text.
            if (method < 1 || method > 3) {
                method = detectHiddenMethod(text);
            }
            byte[] nonce = Arrays.copyOfRange(packed, 1, 9);
            byte[] encrypted = Arrays.copyOfRange(packed, 9, packed.length);

            byte[] secret = getSecret(method);
            byte[] key = keystream(secret, method, nonce, encrypted.length);
            byte[] payload = new byte[encrypted.length];
            for (int i = 0; i < encrypted.length; i++) {
                payload[i] = (byte) (encrypted[i] ^ key[i]);
            }

            if (payload.length < 4) return text;

            byte[] check = Arrays.copyOfRange(payload, 0, 4);
            byte[] plainBytes = Arrays.copyOfRange(payload, 4, payload.length);
            byte[] expected = checksum(secret, nonce, plainBytes, method);
            // A mismatch from a wrong method, altered symbols or foreign input returns the input
            // unchanged instead of garbage.
            if (!Arrays.equals(check, expected)) return text;

            return new String(plainBytes, "UTF-8");
        } catch (Exception ignored) {
            return text;
        }
    }

    private static String methodMark(int method) {
        if (method == 2) return METHOD_2;
        if (method == 3) return METHOD_3;
        return METHOD_1;
    }

    /**
     * Marker priority is 3, then 2, then 1, and text with no marker defaults to 1.
     */
    private static int detectHiddenMethod(String text) {
        if (text.contains(METHOD_3)) return 3;
        if (text.contains(METHOD_2)) return 2;
        if (text.contains(METHOD_1)) return 1;
        return 1;
    }

    private static final String HIDDEN_SEPARATOR = "\u200B";
    private static final String METHOD_1 = "\u200C";
    private static final String METHOD_2 = "\u200D";
    private static final String METHOD_3 = "\u2060";
    private static final String VISIBLE_START = "\u27E6";
    private static final String VISIBLE_END = "\u27E7";

    private static String removeHiddenMarkers(String s) {
        s = s.replace(HIDDEN_SEPARATOR, "");
        s = s.replace(METHOD_1, "");
        s = s.replace(METHOD_2, "");
        s = s.replace(METHOD_3, "");
        return s;
    }

    /**
     * First 4 bytes of SHA-256 over secret, method byte, nonce and text; encrypt and decrypt must
     * feed them in this same order.
     */
    private static byte[] checksum(
            byte[] secret,
            byte[] nonce,
            byte[] plain,
            int method
    ) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(secret);
        digest.update((byte) method);
        digest.update(nonce);
        digest.update(plain);
        return Arrays.copyOf(digest.digest(), 4);
    }

    /**
     * Each method hashes a fixed passphrase into a 32-byte key; any value other than 1 or 2 uses
     * the third.
     */
    private static byte[] getSecret(int method) throws Exception {
        String passphrase;
        switch (method) {
            case 1:
                passphrase = "NINE99::GHOST::X99::αβγδεζηθ::∆∆∆::8831::K3RN3L-GARBAGE";
                break;
            case 2:
                passphrase = "GHOST99::PHANTOM::2299::λμνξπρστ::∇∇∇::XOR-NOISE::9931";
                break;
            default:
                passphrase = "CIPHER99::SHADOW::7711::ϕχψω::◊◊◊::NULL-VOID::9931-GHOST";
                break;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return digest.digest(passphrase.getBytes("UTF-8"));
    }

    /**
     * Joins 32-byte SHA-256 blocks of secret, method, nonce and counter, then truncates: a length
     * of 40 takes blocks 0 and 1 (64 bytes) and cuts to 40.
     */
    private static byte[] keystream(
            byte[] secret,
            int method,
            byte[] nonce,
            int length
    ) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int counter = 0;

        while (out.size() < length) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(secret);
            digest.update((byte) method);
            digest.update(nonce);
            digest.update(intToBytes(counter));
            out.write(digest.digest());
            counter++;
        }

        return Arrays.copyOf(out.toByteArray(), length);
    }

    /**
     * Big-endian, so 1 becomes 00 00 00 01.
     */
    private static byte[] intToBytes(int value) {
        return new byte[] {
                (byte) (value >> 24),
                (byte) (value >> 16),
                (byte) (value >> 8),
                (byte) value
        };
    }

    /**
     * High nibble first: byte 0x2F becomes SYMBOLS[2] then SYMBOLS[15]; the 0x0F masks keep
     * negative bytes in range.
     */
    private static String encodeBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            int hi = (b >> 4) & 0x0F;
            int lo = b & 0x0F;
            sb.append(SYMBOLS[hi]).append(SYMBOLS[lo]);
        }
        return sb.toString();
    }

    /**
     * Odd length or any char outside SYMBOLS gives null, which decrypt treats as not encrypted.
     */
    private static byte[] decodeBytes(String s) {
        if (s == null || s.length() % 2 != 0) return null;
        char[] chars = s.toCharArray();
        byte[] out = new byte[chars.length / 2];
        for (int i = 0; i < chars.length; i += 2) {
            int hi = symbolIndex(chars[i]);
            int lo = symbolIndex(chars[i + 1]);
            if (hi < 0 || lo < 0) return null;
            out[i / 2] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    private static int symbolIndex(char c) {
        for (int i = 0; i < SYMBOLS.length; i++) {
            if (SYMBOLS[i] == c) return i;
        }
        return -1;
    }
}
