package com.syvaria.common.util;

public class BytesUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Two lowercase hex digits a byte, as StringUtil.MD5 writes them.
     */
    public static String bytesToString(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >>> 4) & 0xf];
            out[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
