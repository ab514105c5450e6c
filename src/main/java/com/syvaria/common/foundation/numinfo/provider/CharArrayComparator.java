/*
 * Orders char arrays, and strings under the same rule, lexicographically by UTF-16 code unit. A
 * null value sorts before any non-null value, and a shorter prefix sorts before its extension.
 * LoadNum sorts its parsed numbers through the static char[] overload before compacting them.
 */
package com.syvaria.common.foundation.numinfo.provider;

import java.util.Comparator;

public class CharArrayComparator implements Comparator<char[]>
{

    @Override
    public int compare(char[] src, char[] dest)
    {
        return doCompare(src, dest);
    }

    /**
     * Compares element by element; when one array is a prefix of the other,
     * the shorter one is smaller.
     * 
     * @return int using ascii compare
     */

    public static int doCompare(char[] src, char[] dest)
    {
        int compareValue = 0;

        boolean objIsEqual = src == dest;
        if (objIsEqual)
        {
            compareValue = 0;
        }
        else if (null == src && null != dest)
        {
            compareValue = -1;
        }
        else if (null != src && null == dest)
        {
            compareValue = 1;
        }
        else
        {
            int srcLen = src.length;
            int destLen = dest.length;
            // Only the shared length is compared element by element; e.g. "135" against "13"
            // checks two chars, finds them equal, and falls to the length difference 3 - 2 = 1.
            int sameLen = srcLen > destLen ? destLen : srcLen;

            for (int i = 0; i < sameLen; i++)
            {
                char srcT = src[i];
                char destT = dest[i];
                // The result is the raw code-unit difference, not just -1 or 1: '3' against '5'
                // returns -2, so callers should test only its sign.
                compareValue = srcT - destT;
                if (compareValue != 0)
                {
                    return compareValue;
                }
            }// for end.

            compareValue = src.length - dest.length;
        }// if...else...end.

        return compareValue;
    }// doCompare() end.

    /**
     * Applies the same rule to String values through charAt, so a String and its toCharArray()
     * order identically.
     */
    public static int doCompare(String src, String dest)
    {
        int compareValue = 0;

        boolean objIsEqual = src == dest;
        if (objIsEqual)
        {
            compareValue = 0;
        }
        else if (null == src && null != dest)
        {
            compareValue = -1;
        }
        else if (null != src && null == dest)
        {
            compareValue = 1;
        }
        else
        {
            int srcLen = src.length();
            int destLen = dest.length();
            int sameLen = srcLen > destLen ? destLen : srcLen;

            for (int i = 0; i < sameLen; i++)
            {
                char srcT = src.charAt(i);
                char destT = dest.charAt(i);
                compareValue = srcT - destT;
                if (compareValue != 0)
                {
                    return compareValue;
                }
            }// for end.

            compareValue = src.length() - dest.length();
        }// if...else...end.

        return compareValue;
    }// doCompare() end.

}
