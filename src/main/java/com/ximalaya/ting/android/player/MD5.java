/*
 * Hashes a string's UTF-8 bytes with MD5 and renders the 16-byte digest as 32 lower-case hex
 * digits.
 */
package com.ximalaya.ting.android.player;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest as a lower-case hex string.
 */
public class MD5 {

    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Each byte gives its high nibble, then its low one, and masking with 0xF drops
                // sign extension, so byte -1 gives "ff" and byte 10 gives "0a": always two digits
                // per byte.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked so that callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
