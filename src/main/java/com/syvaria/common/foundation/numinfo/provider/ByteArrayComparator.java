package com.syvaria.common.foundation.numinfo.provider;

import java.util.Comparator;

public class ByteArrayComparator implements Comparator<byte[]> {
    @Override
    public int compare(byte[] src, byte[] dest) {
        return doCompare(src, dest);
    }

    /**
     * Compares element by element; when one array is a prefix of the other,
     * the shorter one is smaller.
     * 
     * @return int using ascii compare
     */
    public static int doCompare(byte[] src, byte[] dest) {
        int compareValue = 0;

        // The same reference, including two nulls, gives 0; a null array sorts before any non-null
        // one, even an empty one.
        boolean objIsEqual = src == dest;
        if (objIsEqual) {
            compareValue = 0;
        } else if (null == src && null != dest) {
            compareValue = -1;
        } else if (null != src && null == dest) {
            compareValue = 1;
        } else {
            int srcLen = src.length;
            int destLen = dest.length;
            int sameLen = srcLen > destLen ? destLen : srcLen;

            for (int i = 0; i < sameLen; i++) {
                byte srcT = src[i];
                byte destT = dest[i];
                // Bytes are signed, so bytes of 0x80 and above order before 0x00..0x7F. The
                // difference always fits in an int.
                compareValue = srcT - destT;
                if (compareValue != 0) {
                    return compareValue;
                }
            }//for end.

            compareValue = src.length - dest.length;
        }//if...else...end.

        return compareValue;
    }//doCompare() end.
}
