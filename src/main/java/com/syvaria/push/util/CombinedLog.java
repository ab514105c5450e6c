/*
 * Writes tagged messages to the Android log at error level for both debug and error calls; error
 * appends the throwable's message after an underscore, so t must be non-null.
 */
package com.syvaria.push.util;

import android.util.Log;

import com.syvaria.library.log.JLogger;

public class CombinedLog {
	private  String mTag;
	private JLogger jjlog;
	private static final boolean USE_JLOGGER = false;

	public CombinedLog(String tag) {
		mTag = tag;
		jjlog = JLogger.getLogger(tag);
	}
	
	public void debug(String msg){
		Log.e(mTag, msg);
	}
	
	public void error(String msg,Throwable t){
		Log.e(mTag, msg+"_"+t.getMessage());
	}
}
