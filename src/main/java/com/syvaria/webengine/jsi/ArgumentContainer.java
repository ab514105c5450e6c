/*
 * Stores arrays of typed arguments in one process-wide map and hands back a sequential long id, so
 * later code can read each value or type by id and position. A single lock guards both id
 * generation and map access. The singleton uses double-checked locking on a volatile field.
 * Entries stay until clearArgs empties the map, and ids keep counting up afterwards.
 */
package com.syvaria.webengine.jsi;

import java.util.HashMap;

public class ArgumentContainer {
	public static class Argument {
		public Class<?> type;
		public Object value;
	}

	private static final Object sInstanceLocker = new Object();
	private static volatile ArgumentContainer sInstance = null;

	public static ArgumentContainer getInstance() {
		if (sInstance == null) {
			synchronized (sInstanceLocker) {
				if (sInstance == null) {
					sInstance = new ArgumentContainer();
				}
			}
		}
		return sInstance;
	}

	private long mSeedId = 0;
	private Object mLocker = new Object();
	private HashMap<Long, Argument[]> mArguments = new HashMap<Long, Argument[]>();

	private ArgumentContainer() {

	}

	public long saveArg(Argument arg) {
		synchronized (mLocker) {
			long argId = mSeedId;
			mSeedId++;
			// A single argument is wrapped in a one-element array, so it reads back at index 0.
			mArguments.put(argId, new Argument[] { arg });
			return argId;
		}
	}

	public long saveArgs(Argument[] args) {
		synchronized (mLocker) {
			long argId = mSeedId;
			mSeedId++;
			mArguments.put(argId, args);
			return argId;
		}
	}

	public Object getArgValueAt(long argId, int index) {
		synchronized (mLocker) {
			Argument[] argArray = mArguments.get(argId);
			// An unknown id or an out-of-range index yields null, and so does a stored null value.
			if (null != argArray && index >= 0 && argArray.length > index) {
				return argArray[index].value;
			} else {
				return null;
			}
		}
	}

	public Object getArgTypeAt(long argId, int index) {
		synchronized (mLocker) {
			Argument[] argArray = mArguments.get(argId);
			if (null != argArray && index >= 0 && argArray.length > index) {
				return argArray[index].type;
			} else {
				return null;
			}
		}
	}

	public void clearArgs() {
		synchronized (mLocker) {
			mArguments.clear();
		}
	}

}
