/*
 * Hashes a byte array with MD5 and returns it as 32 lowercase hex digits.
 */
package com.garvelix.youqubao.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
    /**
     * Lowercase hex MD5 of the bytes, e.g. "123456" gives "e10adc3949ba59abbe56e057f20f883e".
     */
    public static String getMD5(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking turns a negative byte such as -16 into 240, which prints as "f0". %02x
                // pads 5 to "05", keeping every byte two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide MD5, so this unchecked wrapper spares callers a try
            // block.
            throw new IllegalStateException(e);
        }
    }
}
