/*
 * Thin wrapper that forwards debug messages to a JLogger obtained for the tag given at
 * construction.
 */
package com.syvaria.pushcenter.util;

import com.syvaria.library.log.JLogger;

public class CombinedLog {

	private static final boolean USE_JLOGGER = true;
	private JLogger jjlog;
	private String mTag;

	public CombinedLog (String pTag) {
		mTag = pTag;
		jjlog = JLogger.getLogger(pTag);
	}
	
	public void debug (String msg) {
		jjlog.debug(msg);
	}
}
