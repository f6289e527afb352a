/*
 * Turns bytes into uppercase hexadecimal text and computes MD5 digests in that form. md5Text turns
 * the text into bytes, md5Bytes hashes them, and toHexString joins the two-character pairs that
 * toHexPair produces. The class also holds public static mutable settings that any code can read
 * or change.
 */
package com.lorritor;

import java.security.MessageDigest;

import lombok.SneakyThrows;

public class HashUtil
{
    public static String sdkToken = "";
    public static String sdkSecret = "";
    public static String sdkBody = "";
    public static String sdkVersion = "1";
    public static boolean debugEnabled = false;

    /**
     * byte转换成两位十六进制字符串
     */
    public static String toHexPair(byte b)
    {
        String[] hexDigits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        // Masking after the shift is needed because bytes are signed: for b = -1 (0xFF), b >> 4 is
        // -1, and & 0x0f turns it into 15, so the pair is "FF".
        String s = hexDigits[(b >> 4) & 0x0f];
        s += hexDigits[b & 0x0f];
        return s;
    }
    /**
     * bytes转换成十六进制字符串
     */
    public static String toHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer("");
        for(int i = 0; i < bytes.length; i++)
        {
            sb.append(toHexPair(bytes[i]));
        }
        return sb.toString();
    }
    /**
     * 二进制bytes转换成MD5字符串
     */
    @SneakyThrows
    public static String md5Bytes(byte[] bytes)
    {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(bytes);
        // The 16-byte MD5 digest becomes a 32-character string.
        return toHexString(md5.digest());
    }
    /**
     * 文本转换成MD5字符串
     */
    public static String md5Text(String text)
    {
        // Null or empty text gives null, not the hash of an empty input.
        if(text == null || text.isEmpty())
            return null;
        return md5Bytes(text.getBytes());
    }

}
