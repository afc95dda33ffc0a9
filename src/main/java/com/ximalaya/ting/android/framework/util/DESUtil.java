package com.ximalaya.ting.android.framework.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) over UTF-8 text; the cipher text is returned as upper-case hex, so it
 * can go into a URL as it is. The key's first 8 bytes are used.
 */
public class DESUtil {

    public static String desEncrypt(String data, String key) throws Exception {
        // DESKeySpec throws when the key has fewer than 8 bytes in UTF-8.
        DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF-8"));
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // ECB takes no IV, so the random source doesn't change the output: the same data and key
        // always give the same hex.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new SecureRandom());
        byte[] out = cipher.doFinal(data.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder(out.length * 2);
        for (byte b : out) {
            // Two hex digits per byte, so byte -1 becomes "FF". 8 bytes of input pad to 16 bytes,
            // which is 32 characters.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
