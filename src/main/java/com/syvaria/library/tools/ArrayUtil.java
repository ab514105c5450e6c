package com.syvaria.library.tools;

/** Array helpers. */
public class ArrayUtil {

    /** Index of the first element equal to item (null matches null), or -1. */
    public static int arrayIndexOf(Object[] array, Object item) {
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (LangUtil.equalsObject(array[i], item)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
