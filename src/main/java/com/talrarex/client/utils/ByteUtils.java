/*
 * Reads len bytes from off as an unsigned big-endian integer; for example, {0x01, 0x02} gives 258.
 */
package com.talrarex.client.utils;

public class ByteUtils {
    private final static char[] mChars = "0123456789ABCDEF".toCharArray();
    public static int bytesToInt(byte[] bs, int off, int len) {
        int end = off + len;
        int ret = 0;
        for (int i = off; i < end; i++) {
            ret += (bs[i] & 0xFF) << (8 * (--len));
        }
        return ret;
    }
}
