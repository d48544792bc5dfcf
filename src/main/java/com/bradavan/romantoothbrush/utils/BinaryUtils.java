/*
 * Converts between byte arrays and uppercase hex text, splits a byte into its two 4-bit halves,
 * and strips the colons from a MAC string.
 */
package com.bradavan.romantoothbrush.utils;

public class BinaryUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * byte[] 转大写十六进制字符串
     */
    public static String bytesToHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask turns negative bytes into 0 to 255, e.g. (byte) 0xF3 is -13, becomes 243,
            // and prints as "F3".
            int v = bytes[i] & 0xFF;
            chars[i * 2] = HEX[v >>> 4];
            chars[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(chars);
    }

    /**
     * 十六进制字符串转 byte[]，每两个字符一个字节
     */
    public static byte[] hexStringToBytes(String hex) {
        // An odd trailing character is dropped: "ABC" gives the single byte 0xAB.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Base-16 parsing also accepts lowercase; any non-hex pair throws
            // NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 一个字节拆成两个 4 位：[0] 高 4 位，[1] 低 4 位
     */
    public static byte[] decompose(byte b) {
        // >> copies the sign bit, and the mask clears it: (byte) 0xA5 gives {0x0A, 0x05}.
        return new byte[]{(byte) ((b >> 4) & 0x0F), (byte) (b & 0x0F)};
    }

    /**
     * "AA:BB:CC:DD:EE:FF" -> "AABBCCDDEEFF"
     */
    public static String getMac(String mac) {
        return mac.replace(":", "");
    }
}
