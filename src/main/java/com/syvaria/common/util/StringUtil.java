/*
 * Null-tolerant string helpers for comparison, parsing with fallback defaults, character-class
 * checks, joining, truncation, edge trimming, index-letter extraction and MD5 hex hashing. Every
 * method is static and standalone, and none keeps state. Most turn null or malformed input into a
 * default value instead of throwing.
 */
package com.syvaria.common.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Locale;

public class StringUtil {
    public static boolean isEmptyOrNull(String str) {
        return null == str || 0 == str.length();
    }

    /**
     * Locale.CHINA fixes locale-sensitive formatting, such as digits and separators, whatever the
     * device locale is.
     */
    public static String formatWithChinese(String format, Object... args) {
        return String.format(Locale.CHINA, format, args);
    }

    public static String getSafeString(String str) {
        if (str == null) {
            return "";
        }
        return str;
    }

    /**
     * The reference check returns true when both are null; after it, a single null can only mean
     * unequal.
     */
    public static boolean equals(String str1, String str2) {
        if (str1 == str2) {
            return true;
        }
        if ((str1 == null) || (str2 == null)) {
            return false;
        }
        return str1.equals(str2);
    }

    public static boolean equalsIgnoreCase(String str1, String str2) {
        if (str1 == str2) {
            return true;
        }
        if ((str1 == null) || (str2 == null)) {
            return false;
        }
        return str1.equalsIgnoreCase(str2);
    }

    /**
     * Any failure yields defValue, including null input, text such as "12a", or a value outside
     * the int range such as "3000000000".
     */
    public static int parseInt(String str, int defValue) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return defValue;
        }
    }

    public static long parseLong(String str, long defValue) {
        try {
            return Long.parseLong(str);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Double.parseDouble throws NullPointerException rather than NumberFormatException on null;
     * the broad catch covers both.
     */
    public static double parseDouble(String str, double defValue) {
        try {
            return Double.parseDouble(str);
        } catch (Exception e) {
            return defValue;
        }
    }

    public static boolean parseBoolean(String str, boolean defValue) {
        try {
            // Boolean.parseBoolean is true only for "true" in any case. So "yes" gives false
            // rather than defValue; only null or empty input falls back.
            return isEmptyOrNull(str) ? defValue : Boolean.parseBoolean(str);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * Only ASCII 0-9 pass, so "-1", "1.5" and "" return false. Length is unchecked, so true does
     * not mean parseInt will succeed.
     */
    public static boolean isNumber(String str) {
        try {
            if (!isEmptyOrNull(str)) {
                for (int i = 0; i < str.length(); i++) {
                    if (str.charAt(i) < '0' || str.charAt(i) > '9') {
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Only ASCII A-Z and a-z count; accented letters, digits and spaces make it false.
     */
    public static boolean isLetter(String str) {
        try {
            if (!isEmptyOrNull(str)) {
                for (int i = 0; i < str.length(); i++) {
                    char ch = str.charAt(i);
                    if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) {
                    } else {
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The separator goes in only once the builder is non-empty. So an element whose text is empty
     * adds no separator after it: ["", "a"] with "," gives "a". A null element appends "null".
     */
    public static <T> String collectionToString(Collection<T> coll, String separator) {
        String ret = "";
        if (coll != null && !coll.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (T t : coll) {
                if (sb.length() != 0) {
                    sb.append(separator);
                }
                sb.append(t);
            }
            ret = sb.toString();
        }
        return ret;
    }

    /**
     * Re-encodes str with oldCharset, then decodes those bytes as newCharset. An empty or null
     * oldCharset returns str unchanged; an unsupported charset name returns null.
     */
    public static String changeCharset(String str, String oldCharset, String newCharset) {
        String retStr = null;
        if (str == null) {
            return retStr;
        }
        if (oldCharset == null || oldCharset.length() == 0) {
            return str;
        }
        try {
            byte[] bs = str.getBytes(oldCharset);
            retStr = new String(bs, newCharset);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return retStr;
        }
        return retStr;
    }

    /**
     * A long input keeps length-1 source characters plus moreStr, so ("abcdef", 4, "...") gives
     * "abc...". When the source is longer, length must be at least 1 or substring throws.
     */
    public static String getSubString(String sourceStr, int length, String moreStr) {
        String str = null;

        if (sourceStr == null) {
            return str;
        }
        if (sourceStr.length() <= length) {
            return sourceStr;
        }
        str = sourceStr.substring(0, length - 1) + moreStr;
        return str;
    }

    /**
     * Returns the uppercased first character of the trimmed name when it is an ASCII letter,
     * otherwise "#": " bob" gives "B", "1a" gives "#" and "" gives "#".
     */
    public static String getLetter(String name) {
        String letter = "#";
        if (name == null || name.trim().length() == 0) {
            return letter;
        }
        name = name.trim();
        String leftLetter = name.substring(0, 1);
        // 获取ascii码
        int ascii = (int) leftLetter.charAt(0);
        if ((ascii >= 65 && ascii <= 90)) {
            // 大
            letter = leftLetter.toUpperCase();
        }
        if ((ascii >= 97 && ascii <= 122)) {
            // 小
            letter = leftLetter.toUpperCase();
        }
        return letter;
    }

    /*
     * @return text1 > text2 -> return > 0 text1 == text2 -> return == 0 text1 <
     * text2 -> return < 0
     */
    public static int compare(String text1, String text2) {
        // Null orders before any non-null string; the same reference or two nulls compare as 0.
        if (text1 == text2) {
            return 0;
        }
        if (text1 == null) {
            return -1;
        }
        if (text2 == null) {
            return 1;
        }
        return text1.compareTo(text2);
    }

    public static int compareIgnoreCase(String text1, String text2) {
        // Same null ordering as compare, then a case-insensitive comparison.
        if (text1 == text2) {
            return 0;
        }
        if (text1 == null) {
            return -1;
        }
        if (text2 == null) {
            return 1;
        }
        return text1.compareToIgnoreCase(text2);
    }

    /**
     * Strips at most one leading and one trailing occurrence of subStr: ("xxaxx", "x") gives
     * "xaxx", then "xax".
     */
    public static String trim(String orgStr, String subStr) {
        String ret = orgStr;
        if (orgStr == null) {
            return null;
        }
        if (orgStr.length() == 0) {
            return ret;
        }
        if (TextUtils.isEmpty(subStr)) {
            return ret;
        }
        if (orgStr.startsWith(subStr)) {
            ret = orgStr.substring(subStr.length());
        }
        // This tests ret, not orgStr, so ("ab", "ab") becomes "" after the leading strip and the
        // trailing strip is skipped.
        if (ret.endsWith(subStr)) {
            ret = ret.substring(0, ret.length() - subStr.length());
        }
        return ret;
    }

    /**
     * getBytes uses the platform default charset, so the hash depends on it for non-ASCII text. A
     * null s throws inside the try and returns null. The 16 digest bytes become 32 lowercase hex
     * characters.
     */
    public static final String MD5(String s) {
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            byte[] strTemp = s.getBytes();
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(strTemp);
            byte[] md = mdTemp.digest();
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The byte is sign-extended to int before the shift, so & 0xf keeps just the high
                // nibble: 0xAB (-85) gives 0xA, then 0xB, giving "ab".
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            return null;
        }
    }
}
