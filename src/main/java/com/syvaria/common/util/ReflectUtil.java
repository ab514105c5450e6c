/*
 * Thin helpers over Java reflection for loading classes, finding and calling methods and
 * constructors, reading fields, and finding nested classes by name. The safe* methods log checked
 * reflection exceptions and rethrow them wrapped in RuntimeException, while the other helpers
 * declare throws Exception and let failures reach the caller. The helpers taking argv and cary go
 * on only when the two arrays have equal length or either is null; otherwise they return null
 * without looking the member up.
 */
package com.syvaria.common.util;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtil {
	// //////////////////////////////////////////////////////////////////////////
	// Refelect Class 反射类工具
	// //////////////////////////////////////////////////////////////////////////

	public static Class<?> safeClassForName(String className) {

		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// Reflect Method 反射方法工具
	// //////////////////////////////////////////////////////////////////////////

	public static Method safeGetMethod(Class<?> cls, String name,
			Class<?>... parameterTypes) {
		try {
			return cls.getMethod(name, parameterTypes);
		} catch (SecurityException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * An exception thrown inside the invoked method arrives wrapped twice, first in
	 * InvocationTargetException and then in RuntimeException.
	 */
	public static Object safeInvoke(Object object, Method method,
			Object... args) {
		try {
			return method.invoke(object, args);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public static Object getProperty(Object obj, String field) throws Exception  {
		Class<?> clazz = obj.getClass();
		// getField finds public fields only, inherited ones included, and throws
		// NoSuchFieldException rather than returning null.
		Field f = clazz.getField(field);
		return (f==null)?null:f.get(obj);
	}
	
	public static Object getStaticProperty(String classPath, String field) throws Exception {
		Class<?> clazz = Class.forName(classPath);
		Field f = clazz.getField(field);
		// For a static field the receiver argument is ignored, so passing the Class object works
		// the same as null.
		return (f==null)?null:f.get(clazz);
	}
	
	public static Object getDeclaredStaticProperty(String classPath, String field) throws Exception {
		Class<?> clazz = Class.forName(classPath);
		// getDeclaredField reaches private fields but only those declared on this class itself,
		// not inherited ones; setAccessible lifts the access check.
		Field f = clazz.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}
	
	public static Object getStaticProperty(String outClassPath, String inClassName, String field) throws Exception {
		Class<?> clazz = getInnerClass(outClassPath, inClassName);
		Field f = clazz.getField(field);
		return (f==null)?null:f.get(clazz);
	}

	public static Object invokeMethod(Object obj, String method, Object[] argv, Class<?>[] cary) throws Exception {
		Object ret = null;
		Class<?> clazz = obj.getClass();
		if(argv==null || cary==null || argv.length==cary.length) {
			Method m;
			// getDeclaredMethod on the runtime class finds private methods but not ones declared
			// only in a superclass; setAccessible allows calling private ones.
			m = clazz.getDeclaredMethod(method, cary);
			if(m!=null) {
				m.setAccessible(true);
				ret = m.invoke(obj, argv);
			}
		}
		return ret;
	}
	
	public static Object invokeStaticMethod(String classPath, String method, Object[] argv, Class<?>[] cary) throws Exception {
		Object ret = null;
		Class<?> clazz = Class.forName(classPath);
		if(argv==null || cary==null || argv.length==cary.length) {
			// getMethod is used here, so only public methods, inherited ones included, are found.
			Method m = clazz.getMethod(method, cary);
			if(m!=null) {
				ret = m.invoke(null, argv);
			}
		}
		return ret;
	}
	
	public static Object newInstance(String classPath, Object[] argv, Class<?>[] cary) throws Exception {
		Object ret = null;
		Class<?> clazz = Class.forName(classPath);
		if(argv==null || cary==null || argv.length==cary.length) {
			// getConstructor finds public constructors only; a null cary is treated as an empty
			// array and selects the no-argument constructor.
			Constructor<?> con = clazz.getConstructor(cary);
			if(con!=null) {
				ret = con.newInstance(argv);
			}
		}
		return ret;
	}
	
	public static Object newInstance(String outName, String inName, Object[] argv, Class<?>[] cary) throws Exception {
		Object ret = null;
		Class<?> clazz = getInnerClass(outName, inName);
		if(argv==null || cary==null || argv.length==cary.length) {
			Constructor<?> con = clazz.getConstructor(cary);
			if(con!=null) {
				ret = con.newInstance(argv);
			}
		}
		return ret;
	}
	
	public static Class<?> getInnerClass(String outPath, String inName) throws Exception {
		Class<?> clazz = Class.forName(outPath);
		Class<?>[] inArray = clazz.getDeclaredClasses();
		// A class with no nested classes, or with no nested class of that name, gives null rather
		// than an exception.
		if(inArray==null || inArray.length==0) {
			return null;
		}
		Class<?> inClass = null;
		for(int i=0; i<inArray.length; i++) {
			Class<?> c = inArray[i];
			// Nested classes are named Outer$Inner, e.g. outer a.B with inner C gives a.B$C, so
			// inName must be the simple name only.
			if(c!=null && c.getName().equals(outPath + "$" + inName)) {
				inClass = c;
				break;
			}
		}
		if(inClass==null) {
			return null;
		}
		return inClass;
	}

	public static boolean isInstance(Object obj, Class<?> cls) {
		return cls.isInstance(obj);
	}
	
	public static Object getByArray(Object array, int index) {
		// Array.get wraps primitive elements, e.g. an int[] element comes back as an Integer.
		return Array.get(array, index);
	}

}
