/*
 * Wraps reflection lookups and calls so that failures come back as null. The class, method and
 * invoke helpers delegate to the common ReflectUtil and absorb only its runtime exceptions, while
 * both field readers catch every exception. A null result therefore cannot tell a failure from a
 * real null value.
 */
package com.syvaria.library.tools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reflection that gives null instead of throwing, over com.syvaria.common.util.ReflectUtil. */
public class ReflectUtil {

    public static Class<?> classForName(String className) {
        try {
            return com.syvaria.common.util.ReflectUtil.safeClassForName(className);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            return com.syvaria.common.util.ReflectUtil.safeGetMethod(cls, name, parameterTypes);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static Object invokeMethod(Object receiver, Method method, Object[] args) {
        try {
            return com.syvaria.common.util.ReflectUtil.safeInvoke(receiver, method, args);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static Object getFieldValue(Object receiver, Field field) {
        try {
            // A static field takes a null receiver; access and argument errors both end as null.
            return field.get(receiver);
        } catch (Exception e) {
            return null;
        }
    }

    /** The value of the public static field fieldName of cls, or null. */
    public static Object getFieldValueEasy(Class<?> cls, String fieldName) {
        try {
            // Only the class name is passed on, so the field is looked up by class name and field
            // name.
            return com.syvaria.common.util.ReflectUtil.getStaticProperty(cls.getName(), fieldName);
        } catch (Exception e) {
            return null;
        }
    }
}
