/*
 * Wraps a native T9 matcher behind a Java object that holds an opaque native handle, and also
 * offers static Hanzi-to-Pinyin sort-key helpers. The constructor builds the handle from text. The
 * match methods pass that handle to their native counterparts. finalize releases the handle and
 * zeroes it, after which every match method returns false without reaching native code. The
 * sort-key helpers return an empty string for null or empty input and only call native code
 * otherwise; generalInit forwards the context and key string unchanged.
 */
package com.syvaria.family.jni;

import android.content.Context;

public class JniT9MatchingSource {


	public static void generalInit(Context context, String myKeys){
		jniGeneralInit(context, myKeys);
	}
	
	/**
	 * The handle returned for this text is kept in m_h and reused by every match call until
	 * finalize releases it.
	 */
	public JniT9MatchingSource(String text){
		m_h = jniT9MatchingSourceNew(text);
	}
	
	@Override
	public void finalize(){
		if(m_h != 0){
			jniT9MatchingSourceDelete(m_h);
			m_h = 0;
		}
	}
	
	public boolean match(String t9key){
		if(0 == m_h){
			return false;
		}
		return jniT9MatchingSourceMatch(m_h, t9key);
	}
	
	/**
	 * Both builders are handed to the native call together with the handle; the boolean result
	 * comes straight from native code.
	 */
	public boolean matchEx(String t9key, StringBuilder sbOut, StringBuilder sbMatchedBits){
		if(0 == m_h){
			return false;
		}
		return jniT9MatchingSourceMatchEx(m_h, t9key, sbOut, sbMatchedBits);
	}
	
	public boolean matchExWithLetter(String letter, StringBuilder sbOut, StringBuilder sbMatchedBits){
		if(0 == m_h){
			return false;
		}
		return jniT9MatchingSourceMatchExWithLetter(m_h, letter, sbOut, sbMatchedBits);
	}
	
	public static String getPinyinSortKeyOfHanziString(String src){
		// The guard covers both null and "" so native code never receives them; for example,
		// getPinyinSortKeyOfHanziString(null) returns "".
		if(null == src || 0 == src.length()){
			return "";
		}
		return jniGetPinyinSortKeyOfHanziString(src);
	}

	public static String getPinyinSortKeyOfHanziString2(String src, long dwFlags){
		if(null == src || 0 == src.length()){
			return "";
		}
		return jniGetPinyinSortKeyOfHanziString2(src, dwFlags);
	}

	public static String  getOnlyPinyinSortKeyOfHanziString(String src){
		if(null == src|| src.length()<= 0){
			return "";
		}
		return jniGetOnlyPinyingSorkKey(src);
	}

	public static String  getOnlyPinyinSortKeyOfHanziString2(String src, long dwFlags){
		if(null == src|| src.length()<= 0){
			return "";
		}
		return jniGetOnlyPinyingSorkKey2(src, dwFlags);
	}

	// native handle; 0 once released
	private long m_h;
	private static final long DEFAULT_FLAGS = 1;

	private  static native String jniGetPinyinSortKeyOfHanziString(String src);
	private  static native String jniGetPinyinSortKeyOfHanziString2(String src, long dwFlags);
	private static native String jniGetOnlyPinyingSorkKey(String src);
	private static native String jniGetOnlyPinyingSorkKey2(String src, long dwFlags);
	private native static void  jniGeneralInit(Context context, String myKeys);
	private native static long  jniT9MatchingSourceNew(String text);
	private native static void  jniT9MatchingSourceDelete(long h);
	private native static boolean  jniT9MatchingSourceMatch(long h, String t9key);
	private native static boolean  jniT9MatchingSourceMatchEx(long h, String t9key,StringBuilder sbOut, StringBuilder sbMatchedBits);
	private native static boolean  jniT9MatchingSourceMatchExWithLetter(long h, String letter,StringBuilder sbOut, StringBuilder sbMatchedBits);

}
