/*
 * An IAsr whose isInited and isSupport both return false and whose begin, end and destroy do
 * nothing, so begin never calls its callback.
 */
package com.syvaria.common.foundation.asr;

public class MiuiH2Asr implements IAsr {

	@Override
	public boolean isInited() {
		return false;
	}

	@Override
	public void begin(IAsrCallback callback) {
	}

	@Override
	public void end() {
	}

	@Override
	public void destroy() {
	}

	@Override
	public boolean isSupport() {
		return false;
	}
}
