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
        String s = hexDigits[(b >> 4) & 0x0f];
        s += hexDigits[b & 0x0f];
        return s;
    }
    /**
     * bytes转换成十六进制字符串
     */
    public static String toHexString(byte[] tmp) {
        StringBuffer sb = new StringBuffer("");
        for(int i = 0; i < tmp.length; i++)
        {
            sb.append(toHexPair(tmp[i]));
        }
        return sb.toString();
    }
    /**
     * 二进制bytes转换成MD5字符串
     */
    @SneakyThrows
    public static String md5Bytes(byte[] bytes)
    {
        MessageDigest bmd5 = MessageDigest.getInstance("MD5");
        bmd5.update(bytes);
        byte[] tmp = bmd5.digest();
        return toHexString(tmp);
    }
    /**
     * 文本转换成MD5字符串
     */
    public static String md5Text(String text)
    {
        if(text == null || text.isEmpty())
            return null;
        return md5Bytes(text.getBytes());
    }

}
