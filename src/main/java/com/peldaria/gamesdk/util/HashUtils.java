/*
 * Computes the MD5 digest of a string's UTF-8 bytes and writes the 16 digest bytes out as 32
 * lowercase hexadecimal characters.
 */
package com.peldaria.gamesdk.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 哈希工具类
 */
public class HashUtils {

    /**
     * 计算文本的 MD5
     *
     * @return 小写十六进制的 MD5，由 UTF-8 字节计算
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each signed byte prints as its unsigned value in two digits, e.g. byte -1 gives
                // "ff" and byte 10 gives "0a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5.
            throw new IllegalStateException(e);
        }
    }
}
