/*
 * Wraps one SharedPreferences file opened in private mode, offering typed reads that tolerate type
 * mismatches and writes of one key at a time. Each getter returns the caller's default when the
 * key is absent, and also when the key holds another type, because the ClassCastException raised
 * on a mismatch is swallowed. Each put opens its own editor and commits synchronously, so the
 * write is on disk when the call returns but blocks the calling thread; the commit result is
 * ignored.
 */
package com.syvaria.home.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefOperater {

	private SharedPreferences mSharedPref = null;
	
	public PrefOperater(Context context, String prefFile) {
		mSharedPref = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
	}
	

	public String getString(String name, String defValue) {
		try {
			defValue = mSharedPref.getString(name, defValue);
		}
		catch(ClassCastException cce) {
			;
		}
		return defValue;
	}

	public int getInt(String name, int defValue) {
		try {
			defValue = mSharedPref.getInt(name, defValue);
		}
		catch(ClassCastException cce) {
			;
		}
		return defValue;
	}

	public long getLong(String name, long defValue) {
		try {
			defValue = mSharedPref.getLong(name, defValue);
		}
		catch(ClassCastException cce) {
			;
		}
		return defValue;
	}

	public boolean getBoolean(String name, boolean defValue) {
		try {
			defValue = mSharedPref.getBoolean(name, defValue);
		}
		catch(ClassCastException cce) {
			;
		}
		return defValue;
	}

	public float getFloat(String name, float defValue) {
		try {
			defValue = mSharedPref.getFloat(name, defValue);
		}
		catch(ClassCastException cce) {
			;
		}
		return defValue;
	}

	public void putString(String name, String value) {
		mSharedPref.edit().putString(name, value).commit();
	}

	public void putInt(String name, int value) {
		mSharedPref.edit().putInt(name, value).commit();
	}

	public void putLong(String name, long value) {
		mSharedPref.edit().putLong(name, value).commit();
	}

	public void putBoolean(String name, boolean value) {
		mSharedPref.edit().putBoolean(name, value).commit();
	}

	public void putFloat(String name, float value) {
		mSharedPref.edit().putFloat(name, value).commit();
	}
	
	/**
	 * True whenever the key exists, even if its stored type differs from the one a getter expects.
	 */
	public boolean hasContains(String name) {
		return mSharedPref.contains(name);
	}
}
