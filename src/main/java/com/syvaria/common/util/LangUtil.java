package com.syvaria.common.util;

import java.util.Arrays;

public class LangUtil {
    public static int compareLong(long lhs, long rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    /**
     * Null-safe: two nulls are equal.
     */
    public static boolean equalsObject(Object lhs, Object rhs) {
        return lhs == null ? rhs == null : lhs.equals(rhs);
    }

    public static int hashMultiObjects(Object... objects) {
        return Arrays.hashCode(objects);
    }

    /**
     * Does nothing; a place for a breakpoint.
     */
    public static void noop() {
    }
}
